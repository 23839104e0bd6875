/**
 * A sprite definition read from a tagged stream. Fields absent from the stream keep their
 * defaults: layer 1, groupId -1, looping false.
 */
public final class SpriteData {

    public MeshData model;
    public MeshData sprite2;
    public static final String[] resourcePaths = { "/o3d", "/o2d", "/oGe" };
    public boolean flipY;
    public int[] indexesA;
    public int[] indexesB;
    public int originY;
    public int pointCount;
    public int[] pointsB;
    public boolean hitEnabled;
    public int layer = 1;
    public int groupId = -1;
    public int soundId;
    public int originZ;
    public int originX;
    public int[] pointsA;
    public boolean flipX;
    public boolean looping = false;
    public Image2 collisionShape;
    public Image2 shapeB;
    public boolean solid;
    public boolean active;
    public MeshData sprite4;
    public MeshData sprite3;
    public int wrapMode;
    public int keyFrame;
    public int flags;
    public int timeScale;
    public int offsetX;
    public int offsetY;
    public int offsetZ;
    public int width;
    public int height;

    public final SpriteData readHeader(DataReader dataReader) {
        // The stream order is int, int, then byte.
        this.offsetX = dataReader.readInt();
        this.offsetY = dataReader.readInt();
        this.offsetZ = dataReader.readByte();
        return this;
    }

    public final SpriteData readBody(DataReader dataReader) {
        byte[] flagBits = Drawing.readBytes(dataReader);
        for (int i = 0; i < flagBits.length; ++i) {
            // Each byte sets one bit and ORs it into the existing flags. For example, bytes 0 and
            // 3 give 9. Java masks int shift counts to 5 bits, so 3 and 35 set the same bit.
            this.flags |= 1 << flagBits[i];
        }
        short tagCount = dataReader.readShort();
        // Each tag fixes its payload width. A tag not listed here reads no payload, so the tags
        // after it would be read out of step.
        for (int i = 0; i < tagCount; ++i) {
            switch (dataReader.readByte()) {
                case 10: {
                    this.flipX = dataReader.readBoolean();
                    break;
                }
                case 11: {
                    this.flipY = dataReader.readBoolean();
                    break;
                }
                case 23: {
                    this.looping = dataReader.readBoolean();
                    break;
                }
                case 0: {
                    // originX is a single byte in the stream, while the other origins are ints.
                    this.originX = dataReader.readByte();
                    break;
                }
                case 1: {
                    this.originY = dataReader.readInt();
                    break;
                }
                case 2: {
                    this.pointsA = Drawing.readIntArray(dataReader);
                    break;
                }
                case 3: {
                    this.pointCount = dataReader.readInt();
                    break;
                }
                case 4: {
                    this.pointsB = Drawing.readIntArray(dataReader);
                    break;
                }
                case 5: {
                    this.originZ = dataReader.readInt();
                    break;
                }
                case 6: {
                    byte modelIndex = dataReader.readByte();
                    DataReader modelReader;
                    // The path is resourcePaths[1] plus a signed byte, so indexes above 127 appear
                    // as negative suffixes. Each such tag builds a new MeshData and closes its
                    // reader after parsing.
                    GameState.readModel(modelReader = Platform.openResource(resourcePaths[1] + modelIndex), this.model = new MeshData());
                    modelReader.close();
                    break;
                }
                case 7: {
                    byte modelIndex = dataReader.readByte();
                    DataReader modelReader;
                    GameState.readModel(modelReader = Platform.openResource(resourcePaths[1] + modelIndex), this.sprite2 = new MeshData());
                    modelReader.close();
                    break;
                }
                case 8: {
                    byte modelIndex = dataReader.readByte();
                    DataReader modelReader;
                    GameState.readModel(modelReader = Platform.openResource(resourcePaths[1] + modelIndex), this.sprite3 = new MeshData());
                    modelReader.close();
                    break;
                }
                case 9: {
                    byte modelIndex = dataReader.readByte();
                    DataReader modelReader;
                    GameState.readModel(modelReader = Platform.openResource(resourcePaths[1] + modelIndex), this.sprite4 = new MeshData());
                    modelReader.close();
                    break;
                }
                case 12: {
                    this.wrapMode = dataReader.readInt();
                    break;
                }
                case 15: {
                    short textureIndex = dataReader.readShort();
                    this.collisionShape = GameMenu.loadBackground(textureIndex);
                    break;
                }
                case 13: {
                    this.hitEnabled = dataReader.readBoolean();
                    break;
                }
                case 16: {
                    short textureIndex = dataReader.readShort();
                    this.shapeB = GameMenu.loadBackground(textureIndex);
                    break;
                }
                case 14: {
                    this.solid = dataReader.readBoolean();
                    break;
                }
                case 17: {
                    this.groupId = dataReader.readInt();
                    break;
                }
                case 18: {
                    this.keyFrame = dataReader.readInt();
                    break;
                }
                case 19: {
                    this.timeScale = dataReader.readInt();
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
                    this.layer = dataReader.readByte();
                    break;
                }
            }
        }
        // A layer outside 1..15 falls back to 1, for example 0 or 16.
        if (this.layer <= 0 || this.layer >= 16) {
            this.layer = 1;
        }
        return this;
    }

    /**
     * Shallow copy: arrays, meshes and images are shared with the source. offsetX, offsetY,
     * offsetZ, width, height and active are not copied and keep the target's values.
     */
    public static final void copyFrom(SpriteData source, SpriteData target) {
        target.flags = source.flags;
        target.originX = source.originX;
        target.originY = source.originY;
        target.originZ = source.originZ;
        target.pointsA = source.pointsA;
        target.pointsB = source.pointsB;
        target.pointCount = source.pointCount;
        target.model = source.model;
        target.sprite2 = source.sprite2;
        target.sprite3 = source.sprite3;
        target.sprite4 = source.sprite4;
        target.flipX = source.flipX;
        target.flipY = source.flipY;
        target.keyFrame = source.keyFrame;
        target.timeScale = source.timeScale;
        target.wrapMode = source.wrapMode;
        target.hitEnabled = source.hitEnabled;
        target.solid = source.solid;
        target.collisionShape = source.collisionShape;
        target.shapeB = source.shapeB;
        target.groupId = source.groupId;
        target.indexesB = source.indexesB;
        target.indexesA = source.indexesA;
        target.soundId = source.soundId;
        target.looping = source.looping;
        target.layer = source.layer;
    }

    /**
     * Nulls only this instance's fields, so copies made by copyFrom keep their references.
     */
    public final void clearArrays() {
        this.pointsA = null;
        this.pointsB = null;
    }
}
