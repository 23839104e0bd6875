/**
 * A track interval effect read from a tagged stream. Fields absent from the stream keep their
 * defaults: sliceInterval 1, skyColor -1, looping false.
 */
public final class SpriteData {

    public MeshData model;
    public MeshData model2;
    /**
     * Model tags 6 to 9 load from index 1 of these paths only. Each resource name is the path
     * followed by the decimal model index, so index 5 gives the path plus "5".
     */
    public static final String[] resourcePaths = { "/o3d", "/o2d", "/oGe" };
    public boolean useDefaultGround;
    public int[] indexesA;
    public int[] indexesB;
    public int color;
    public int color2;
    public int[] colors2;
    public boolean solidColor;
    /**
     * readBody() keeps this within 1..15 after all tags are read, so copies made by copyFrom()
     * carry a value in that range.
     */
    public int sliceInterval = 1;
    public int skyColor = -1;
    public int soundId;
    public int viewDistance;
    public int originX;
    public int[] colors;
    public boolean useDefaultSky;
    public boolean looping = false;
    public Image2 skyImage;
    public Image2 groundImage;
    public boolean solidColor2;
    public boolean active;
    public MeshData sideModel2;
    public MeshData sideModel;
    public int iconColor;
    public int iconWidth;
    /**
     * Bit set built in readBody(). Each listed number n sets bit 1 << n. Java uses only the low
     * five bits of an int shift count, so n = 32 sets bit 0 again.
     */
    public int flags;
    public int iconHeight;
    public int start;
    public int end;
    public int templateIndex;
    public int startSlice;
    public int endSlice;

    /**
     * The three header fields are untagged, so they must be read in this order: start, end, then
     * templateIndex. Returns this so calls can be chained.
     */
    public final SpriteData readHeader(DataReader dataReader) {
        this.start = dataReader.readInt();
        this.end = dataReader.readInt();
        // The value is kept signed, so templateIndex ranges from -128 to 127.
        this.templateIndex = dataReader.readByte();
        return this;
    }

    /**
     * The body is a list of flag bit numbers followed by a count of tagged entries. Each entry is
     * a tag byte and then that tag's payload. Tags without a case read nothing after the tag byte.
     */
    public final SpriteData readBody(DataReader dataReader) {
        byte[] flagBits = Drawing.readBytes(dataReader);
        for (int i = 0; i < flagBits.length; ++i) {
            // Bits are ORed into flags and never cleared here, so reading twice keeps the earlier
            // bits. For example, flagBits {0, 3} with flags 0 gives 9.
            this.flags |= 1 << flagBits[i];
        }
        // A count of zero or below skips the loop, and every tagged field keeps its previous
        // value.
        short tagCount = dataReader.readShort();
        for (int i = 0; i < tagCount; ++i) {
            switch (dataReader.readByte()) {
                case 10: {
                    this.useDefaultSky = dataReader.readBoolean();
                    break;
                }
                case 11: {
                    this.useDefaultGround = dataReader.readBoolean();
                    break;
                }
                case 23: {
                    this.looping = dataReader.readBoolean();
                    break;
                }
                case 0: {
                    this.originX = dataReader.readByte();
                    break;
                }
                case 1: {
                    this.color = dataReader.readInt();
                    break;
                }
                case 2: {
                    this.colors = Drawing.readIntArray(dataReader);
                    break;
                }
                case 3: {
                    this.color2 = dataReader.readInt();
                    break;
                }
                case 4: {
                    this.colors2 = Drawing.readIntArray(dataReader);
                    break;
                }
                case 5: {
                    this.viewDistance = dataReader.readInt();
                    break;
                }
                case 6: {
                    // Each of tags 6 to 9 opens a separate resource and reads it into a new
                    // MeshData, replacing any mesh loaded earlier for the same field.
                    byte modelIndex = dataReader.readByte();
                    DataReader modelReader;
                    GameState.readModel(modelReader = Platform.openResource(resourcePaths[1] + modelIndex), this.model = new MeshData());
                    modelReader.close();
                    break;
                }
                case 7: {
                    byte modelIndex = dataReader.readByte();
                    DataReader modelReader;
                    GameState.readModel(modelReader = Platform.openResource(resourcePaths[1] + modelIndex), this.model2 = new MeshData());
                    modelReader.close();
                    break;
                }
                case 8: {
                    byte modelIndex = dataReader.readByte();
                    DataReader modelReader;
                    GameState.readModel(modelReader = Platform.openResource(resourcePaths[1] + modelIndex), this.sideModel = new MeshData());
                    modelReader.close();
                    break;
                }
                case 9: {
                    byte modelIndex = dataReader.readByte();
                    DataReader modelReader;
                    GameState.readModel(modelReader = Platform.openResource(resourcePaths[1] + modelIndex), this.sideModel2 = new MeshData());
                    modelReader.close();
                    break;
                }
                case 12: {
                    this.iconColor = dataReader.readInt();
                    break;
                }
                case 15: {
                    // Tags 15 and 16 both go through GameMenu.loadBackground(), for the sky and
                    // ground image respectively.
                    short textureIndex = dataReader.readShort();
                    this.skyImage = GameMenu.loadBackground(textureIndex);
                    break;
                }
                case 13: {
                    this.solidColor = dataReader.readBoolean();
                    break;
                }
                case 16: {
                    short textureIndex = dataReader.readShort();
                    this.groundImage = GameMenu.loadBackground(textureIndex);
                    break;
                }
                case 14: {
                    this.solidColor2 = dataReader.readBoolean();
                    break;
                }
                case 17: {
                    this.skyColor = dataReader.readInt();
                    break;
                }
                case 18: {
                    this.iconWidth = dataReader.readInt();
                    break;
                }
                case 19: {
                    this.iconHeight = dataReader.readInt();
                    break;
                }
                case 20: {
                    this.indexesA = Drawing.readIntArray(dataReader);
                    break;
                }
                case 21: {
                    this.indexesB = Drawing.readIntArray(dataReader);
                    break;
                }
                case 22: {
                    this.soundId = dataReader.readInt();
                    break;
                }
                case 24: {
                    // Read as a signed byte, so negative values can arrive here. The range check
                    // below resets them to 1.
                    this.sliceInterval = dataReader.readByte();
                    break;
                }
            }
        }
        // A sliceInterval outside 1..15 falls back to 1, for example 0 or 16.
        if (this.sliceInterval <= 0 || this.sliceInterval >= 16) {
            this.sliceInterval = 1;
        }
        return this;
    }

    /**
     * Shallow copy: arrays, meshes and images are shared with the source. start, end,
     * templateIndex, startSlice, endSlice and active are not copied and keep the target's values.
     */
    public static final void copyFrom(SpriteData source, SpriteData target) {
        // Fields are assigned one by one. A new field read by readBody() is copied only if it is
        // added here as well.
        target.flags = source.flags;
        target.originX = source.originX;
        target.color = source.color;
        target.viewDistance = source.viewDistance;
        target.colors = source.colors;
        target.colors2 = source.colors2;
        target.color2 = source.color2;
        target.model = source.model;
        target.model2 = source.model2;
        target.sideModel = source.sideModel;
        target.sideModel2 = source.sideModel2;
        target.useDefaultSky = source.useDefaultSky;
        target.useDefaultGround = source.useDefaultGround;
        target.iconWidth = source.iconWidth;
        target.iconHeight = source.iconHeight;
        target.iconColor = source.iconColor;
        target.solidColor = source.solidColor;
        target.solidColor2 = source.solidColor2;
        target.skyImage = source.skyImage;
        target.groundImage = source.groundImage;
        target.skyColor = source.skyColor;
        target.indexesB = source.indexesB;
        target.indexesA = source.indexesA;
        target.soundId = source.soundId;
        target.looping = source.looping;
        target.sliceInterval = source.sliceInterval;
    }

    /**
     * Only the two color arrays are released. indexesA, indexesB, meshes and images stay
     * referenced.
     */
    public final void clearArrays() {
        this.colors = null;
        this.colors2 = null;
    }
}
