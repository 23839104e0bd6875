/*
 * Plays and draws frame animations whose parts are regions cut from a shared table of model
 * images. initModels sizes the model arrays, decodeModels fills the static point table, and decode
 * loads a definition's frames and sequences; decode computes bounds from the point table, so
 * decodeModels must run first. An instance built from an index in definitions shares that
 * definition's arrays but keeps its own playback state. advance steps the current sequence by one
 * tick and moves offsetX/offsetY, and draw renders the current frame's enabled parts at the given
 * position plus those offsets. retain and release count how many frame parts use each model, and
 * flushUnused then frees images nothing uses and loads the missing ones still in use.
 */
import javax.microedition.lcdui.game.Sprite;

public final class Animation
{
	/**
	 * Five bytes per point: source x, source y, width, height and model index, all read unsigned.
	 * decodeModels fills it; draw, computeBounds and applyUsage read it.
	 */
	private static byte[] pointTable;
	/**
	 * One array per frame: five header bytes, then four bytes per part (signed x, signed y, then a
	 * big-endian point index whose top bit flips the part). draw reads the low two bits of header
	 * byte 0 as the mirror flag, and bytes 2 and 4 are reported as width and height.
	 */
	private byte[][] frames;
	public int resourceId;
	private short[] frameBounds;
	/**
	 * One array per sequence: [0] kind, [1] loop limit, [2] end flags, then steps of ticks, dx, dy
	 * and frame, or of ticks and frame alone when the kind is 4.
	 */
	private short[][] opcodes;
	/**
	 * Indexed [frame][state]; bit n of a mask enables part n of that frame. A null array or a null
	 * row means every part is drawn.
	 */
	private long[][] frameMasks;
	public int offsetX;
	public int offsetY;
	public boolean visible;
	public byte state;
	public byte shadeLevel;
	public byte mirrored;
	private short currentFrame;
	public short currentSequence;
	private short opIndex;
	private short ticksLeft;
	private short loopCount;
	public static Animation[] definitions;
	/**
	 * Only ever 0 or 1, because retain acts only when the count is 0.
	 */
	private static int[] refCounts;
	private static Image2[] models;
	/**
	 * Low seven bits give how many consecutive slots of models, starting at a model's index, hold
	 * its shade variants.
	 */
	private static byte[] modelSizes;
	private static boolean[] modelReferenced;
	/**
	 * Counts the frame parts of retained definitions that point at each model; flushUnused keeps a
	 * model loaded only while this is above zero.
	 */
	private static int[] modelUsage;

	{
		this.visible = true;
		// A state of -1 draws every part. An opIndex of -1 means nothing is playing.
		this.state = -1;
		this.mirrored = 0;
		this.currentFrame = 0;
		this.currentSequence = -1;
		this.opIndex = -1;
	}
	
	public Animation()
	{
		
	}
	
	/**
	 * copyFrom assigns array references, so the new instance shares the definition's frames, masks
	 * and sequences; only the scalar playback fields are its own.
	 */
	public Animation(final int index) {
        this.copyFrom(Animation.definitions[index]);
	}
	
	private void copyFrom(final Animation animation) {
        this.resourceId = animation.resourceId;
        this.frameMasks = animation.frameMasks;
        this.opcodes = animation.opcodes;
        this.frames = animation.frames;
        this.frameBounds = animation.frameBounds;
        this.offsetX = animation.offsetX;
        this.offsetY = animation.offsetY;
        this.visible = animation.visible;
        this.state = animation.state;
        this.shadeLevel = animation.shadeLevel;
        this.mirrored = animation.mirrored;
        this.currentFrame = animation.currentFrame;
        this.currentSequence = animation.currentSequence;
        this.opIndex = animation.opIndex;
        this.ticksLeft = animation.ticksLeft;
        this.loopCount = animation.loopCount;
	}
	
	public final void draw(int x, int y) {
		if(this.visible == false || this.currentFrame == -1)
		{
			return;
		}
		x += this.offsetX;
        y += this.offsetY;
        final byte[] frame = this.frames[this.currentFrame];
        final int frameFlags = frame[0] & 0x3;
        // -1 has every bit set, so every part draws. Because >>= is an arithmetic shift, -1 stays
        // -1 and still enables parts past the 64th.
        long mask = -1L;
        if (this.state >= 0 && this.frameMasks != null && this.frameMasks[this.currentFrame] != null && this.state < this.frameMasks[this.currentFrame].length) {
            mask = this.frameMasks[this.currentFrame][this.state];
        }
        final Painter painter = Platform.getPainter();
        // each bit of the mask enables one four-byte part of the frame
        int i = 5;
        while (i < frame.length) {
            if ((mask & 0x1L) == 0x0L) {
                i += 4;
            }
            else {
                int partX = frame[i++];
                final byte partY = frame[i++];
                int point = (frame[i++] & 0xFF) << 8 | (frame[i++] & 0xFF);
                int transform = Sprite.TRANS_NONE;
                // Whole-frame mirroring applies only to frames whose low flag bits are 2. A
                // flipped part toggles the transform between TRANS_NONE and TRANS_MIRROR.
                if (frameFlags == 2 && this.mirrored == 1) {
                    transform = Sprite.TRANS_MIRROR;
                }
                final boolean flipped = (point & 0x8000) != 0x0;
                if (flipped) {
                    point &= 0x7FFF;
                    transform = ((transform == Sprite.TRANS_MIRROR) ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR);
                }
                // For example, point 3 reads pointTable bytes 15 to 19.
                int offset = point * 5;
                final int srcX = Animation.pointTable[offset++] & 0xFF;
                final int srcY = Animation.pointTable[offset++] & 0xFF;
                final int width = Animation.pointTable[offset++] & 0xFF;
                final int height = Animation.pointTable[offset++] & 0xFF;
                final int model = Animation.pointTable[offset] & 0xFF;
                final byte variants = (byte)(Animation.modelSizes[model] & 0x7F);
                // Shade variants sit in the slots after the model. A shadeLevel at or beyond the
                // variant count falls back to the base image.
                final Image2 image = Animation.models[model + ((this.shadeLevel < variants) ? this.shadeLevel : 0)];
                // True exactly when whole-frame mirroring applies, since a flipped part has
                // already toggled transform. The part is then reflected about x: partX 10 with
                // width 16 becomes -26.
                if ((transform == Sprite.TRANS_MIRROR && !flipped) || (transform == Sprite.TRANS_NONE && flipped)) {
                    partX = -partX - width;
                }
                // Anchor 20 is TOP|LEFT in MIDP Graphics, so the part's x and y give its top-left
                // corner.
                painter.drawRegion(image, srcX, srcY, width, height, transform, partX + x, partY + y, 20);
            }
            mask >>= 1;
        }
	}
	
	public final void advance() {
        if (this.currentSequence == -1 || this.opIndex == -1) {
            return;
        }
        final short[] sequence = this.opcodes[this.currentSequence];
        if (sequence == null) {
            return;
        }
        // A step keeps its frame for ticks+1 calls. With ticks 2 loaded, the next two calls leave
        // 1 and 0, and the third call's decrement to -1 loads the following step. A step with 0
        // ticks is replaced within the same call, so its frame never shows and its offsets are
        // never applied.
        while (--this.ticksLeft == -1) {
            if (this.opIndex == sequence.length) {
                // A loop limit of zero or less repeats forever. Otherwise playback stops after
                // that many passes, and only the lowest set end flag decides what follows.
                if (++this.loopCount >= sequence[1] && sequence[1] > 0) {
                    this.opIndex = -1;
                    if ((sequence[2] & 0x1) > 0) {
                        this.startSequence(0);
                    }
                    else if ((sequence[2] & 0x2) > 0) {
                        this.startSequence(1);
                    }
                    else if ((sequence[2] & 0x4) > 0) {
                        this.startSequence(this.currentSequence + 1);
                    }
                    else if ((sequence[2] & 0x8) > 0) {
                        this.visible = false;
                    }
                    else if ((sequence[2] & 0x10) > 0) {
                        // Flags 0x10 and 0x20 start the second-to-last and the last sequence.
                        this.startSequence(this.opcodes.length - 2);
                    }
                    else if ((sequence[2] & 0x20) > 0) {
                        this.startSequence(this.opcodes.length - 1);
                    }
                    // Returning skips this call's offsets. Because startSequence leaves ticksLeft
                    // at 0, the next sequence's first step loads on the next call.
                    return;
                }
                // Rewinding with ticksLeft 0 makes the loop load the first step again in this same
                // call.
                this.opIndex = 3;
                this.ticksLeft = 0;
                continue;
            }
            this.ticksLeft = sequence[this.opIndex++];
            if (sequence[0] != 4) {
                // movement offsets are applied below
                this.opIndex += 2;
            }
            this.currentFrame = sequence[this.opIndex++];
        }
        // The current step's offsets are added on every call, not once per step. Mirroring is
        // horizontal, so only dx is negated when mirrored.
        if (sequence[0] != 4) {
            int dx = sequence[this.opIndex - 3];
            int dy = sequence[this.opIndex - 2];
            if (this.mirrored == 1) {
                dx *= -1;
            }
            this.offsetX += dx;
            this.offsetY += dy;
        }
	}
	
	private boolean isRunning() {
        // opIndex 3, set by startSequence before any step has loaded, already counts as running.
        return this.currentSequence >= 0 && this.opIndex > 0;
	}
	
	public final void play(final int sequence) {
        // Calling this again for the sequence that is playing keeps its position; a stopped
        // sequence restarts.
        if (this.currentSequence != sequence || this.opIndex == -1) {
            this.startSequence(sequence);
        }
	}
	
	/**
	 * currentFrame is left as is until the next advance loads the first step.
	 */
	public final void startSequence(final int sequence) {
        this.currentSequence = (short)sequence;
        this.opIndex = 3;
        this.ticksLeft = 0;
        this.loopCount = 0;
	}
	
	public final void setFrame(final int sequenceIndex, final int step) {
        final short[] sequence = this.opcodes[sequenceIndex];
        int position;
        if (sequence[0] != 4) {
            position = 4 * step + 3;
        }
        else {
            position = 2 * step + 1;
        }
        // position+3 is the frame slot of that step. In a four-short sequence, step 2 gives
        // 4*2+3+3 = 14 (ticks at 11, dx 12, dy 13). When the kind is 4, step 2 gives 2*2+1+3 = 8.
        this.currentFrame = sequence[1 + (2 + position)];
	}
	
	public final int getFrame() {
        if (!this.isRunning()) {
            return -1;
        }
        final short[] sequence = this.opcodes[this.currentSequence];
        int step;
        if (sequence[0] != 4) {
            step = (this.opIndex - 3) / 4;
        }
        else {
            step = (this.opIndex - 3) / 2;
        }
        // opIndex points just past the loaded step. After step 0 of a four-short sequence it is 7,
        // and (7-3)/4-1 = 0. Just after startSequence it is 3, which gives -1.
        return step - 1;
	}
	
	public final int getSequenceCount() {
        return this.opcodes.length;
	}
	
	public final int getFrameCount() {
        if (this.currentSequence >= 0) {
            return this.countFrames(this.currentSequence);
        }
        return 0;
	}
	
	private int countFrames(final int sequenceIndex) {
        final short[] sequence = this.opcodes[sequenceIndex];
        final int length = sequence.length;
        int count;
        if (sequence[0] != 4) {
            // Counts steps, not distinct frames.
            count = (length - 3) / 4;
        }
        else {
            count = (length - 3) / 2;
        }
        return count;
	}
	
	public final int getFrameWidth() {
        if (this.currentFrame >= 0 && this.currentFrame < this.frames.length) {
            // Header byte 2, read as a signed byte.
            return this.frames[this.currentFrame][2];
        }
        return 0;
	}
	
	public final int getFrameHeight() {
        if (this.currentFrame >= 0 && this.currentFrame < this.frames.length) {
            return this.frames[this.currentFrame][4];
        }
        return 0;
	}
	
	public static void initModels(final int count) {
        Animation.models = new Image2[count];
        Animation.modelReferenced = new boolean[count];
        Animation.modelUsage = new int[count];
        Animation.modelSizes = new byte[count];
	}
	
	public static void initDefinitions(final int count) {
        Animation.definitions = new Animation[count];
        Animation.refCounts = new int[count];
	}
	
	public final void decode(final DataReader stream) {
        stream.readShort();
        stream.readShort();
        // Bit 0 marks frames that carry a separately read header and masks. Bit 1 stores masks as
        // longs instead of ints.
        final long flags = stream.readLong();
        final boolean hasHeaders = (flags & 0x1L) != 0x0L;
        final boolean longMasks = (flags & 0x2L) != 0x0L;
        final short frameCount = stream.readShort();
        this.frames = new byte[frameCount][];
        for (int i = 0; i < frameCount; ++i) {
            final short partCount = stream.readShort();
            final byte[] frame = new byte[5 + partCount * 4];
            if (hasHeaders) {
                frame[0] = (byte)stream.readUnsignedByte();
                stream.readBytes(frame, 1, 4);
                final short maskCount = stream.readShort();
                if (maskCount > 0) {
                    if (this.frameMasks == null) {
                        // Created only when some frame has masks. Frames without masks keep null
                        // rows, and draw treats those as all parts on.
                        this.frameMasks = new long[frameCount][];
                    }
                    this.frameMasks[i] = new long[maskCount];
                    for (int j = 0; j < maskCount; ++j) {
                        if (longMasks) {
                            this.frameMasks[i][j] = stream.readLong();
                        }
                        else {
                            this.frameMasks[i][j] = stream.readInt();
                        }
                    }
                }
                if (partCount > 0) {
                    stream.readBytes(frame, 5, frame.length - 5);
                }
            }
            else {
                // Without headers the stream holds the whole frame, header included, and no masks.
                stream.readFully(frame);
            }
            this.frames[i] = frame;
        }
        this.opcodes = new short[stream.readShort()][];
        for (int k = 0; k < this.opcodes.length; ++k) {
            final short stepCount = stream.readShort();
            final byte kind = stream.readByte();
            // The loop limit and end flags come from signed bytes.
            final short[] sequence = new short[3 + stepCount * ((kind == 4) ? 2 : 4)];
            sequence[0] = kind;
            sequence[1] = stream.readByte();
            sequence[2] = stream.readByte();
            for (int l = 3; l < sequence.length; ++l) {
                sequence[l] = stream.readShort();
            }
            this.opcodes[k] = sequence;
        }
        this.buildBounds();
	}
	
	/**
	 * Needs initModels first. Entry n occupies bytes 5n to 5n+4, and one model byte is shared by a
	 * whole group. modelReferenced marks models that some point refers to, not models whose images are
	 * loaded.
	 */
	public static void decodeModels(final DataReader stream) {
        // The first short is the total point count across all groups.
        Animation.pointTable = new byte[5 * stream.readShort()];
        int offset = 0;
        for (short groups = stream.readShort(); groups > 0; --groups) {
            final short count = stream.readShort();
            final int model = stream.readUnsignedByte();
            for (short remaining = count; remaining > 0; --remaining) {
                stream.readBytes(Animation.pointTable, offset, 4);
                offset += 4;
                Animation.pointTable[offset++] = (byte)model;
                Animation.modelReferenced[model] = true;
            }
        }
	}
	
	public static void retain(final int index) {
        // A second retain before a release does nothing, so each definition adds its usage once.
        if (Animation.refCounts[index] == 0) {
            ++Animation.refCounts[index];
            Animation.definitions[index].adjustUsage(1);
        }
	}
	
	public static void release(final int index) {
        if (index >= Animation.definitions.length || Animation.definitions[index] == null) {
            return;
        }
        // Decrements only from 1, so extra releases cannot remove more usage than retain added.
        if (Animation.refCounts[index] > 0) {
            --Animation.refCounts[index];
            Animation.definitions[index].adjustUsage(-1);
        }
	}
	
	private void adjustUsage(final int delta) {
        for (int i = 0; i < this.frames.length; ++i) {
            this.applyUsage(i, delta);
        }
	}
	
	/**
	 * A model used by several parts, in one frame or across frames, gets one count per part.
	 */
	private void applyUsage(final int frameIndex, final int delta) {
        final byte[] frame = this.frames[frameIndex];
        int i = 5;
        while (i < frame.length) {
            // Skips the part's x and y. The point index then drops its flip bit before the lookup.
            i += 2;
            final short point = (short)((((short)(frame[i++] & 0xFF)) << 8 | (short)(frame[i++] & 0xFF)) & 0x7FFF);
            final int model = Animation.pointTable[5 * point + 4] & 0xFF;
            Animation.modelUsage[model] += delta;
        }
	}
	
	public static void flushUnused() {
        final int length = Animation.modelUsage.length;
        for (int i = 0; i < length; ++i) {
            // Frees every variant slot of the model, i to i+variants-1, and zeroes its size.
            if (Animation.modelReferenced[i] && Animation.modelUsage[i] == 0 && Animation.models[i] != null) {
                Animation.models[i] = null;
                final int variants = Animation.modelSizes[i] & 0x7F;
                Animation.modelSizes[i] = 0;
                for (int j = 0; j < variants; ++j) {
                    Animation.models[i + j] = null;
                }
            }
        }
        // Freeing finishes before any loading starts, so dropped images are released before new
        // ones are read.
        for (int i = 0; i < length; ++i) {
            if (Animation.modelReferenced[i] && Animation.modelUsage[i] > 0 && Animation.models[i] == null) {
                // Resource names are /s followed by the model index, for example /s12.
                final DataReader reader = Platform.openResource(new StringBuffer().append("/s").append(i).toString());
                Drawing.loadImage(reader, Animation.models, Animation.modelSizes, i, -1);
                reader.close();
            }
        }
	}
	
	private void buildBounds() {
        final int length = this.frames.length;
        // Four shorts per frame: minX, minY, maxX, maxY, in the frame's unmirrored coordinates.
        final short[] frameBounds = new short[4 * length];
        int offset = 0;
        for (int i = 0; i < length; ++i) {
            this.computeBounds(i, frameBounds, offset);
            offset += 4;
        }
        this.frameBounds = frameBounds;
	}
	
	private void computeBounds(final int frameIndex, final short[] frameBounds, int offset) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -2147483647;
        int maxY = -2147483647;
        final byte[] frame = this.frames[frameIndex];
        for (int i = 5; i < frame.length; i += 4) {
            final byte partX = frame[i];
            final byte partY = frame[i + 1];
            final int point = ((frame[i + 2] & 0xFF) << 8 | (frame[i + 3] & 0xFF)) & 0x7FFF;
            final int pointOffset = 5 * point;
            final int width = Animation.pointTable[pointOffset + 2] & 0xFF;
            final int height = Animation.pointTable[pointOffset + 3] & 0xFF;
            minX = Math.min(minX, partX);
            minY = Math.min(minY, partY);
            // For example, a part at (-4, 2) of size 10x8 stretches the box to cover (-4, 2)
            // through (6, 10).
            maxX = Math.max(maxX, partX + width);
            maxY = Math.max(maxY, partY + height);
        }
        // A frame with no parts keeps the sentinel values, and the short casts truncate them.
        frameBounds[offset++] = (short)minX;
        frameBounds[offset++] = (short)minY;
        frameBounds[offset++] = (short)maxX;
        frameBounds[offset] = (short)maxY;
	}
}
