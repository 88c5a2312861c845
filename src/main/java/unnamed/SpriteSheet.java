/*
 * Loads a binary sprite description and uses it to animate and draw multi-part sprites. load fills
 * a cell table of source rectangles in the given images, per-frame part lists and bounds, and
 * per-sequence step lists. advance walks a caller-owned state array through a sequence, and draw
 * renders one frame by combining its parts with per-part and whole-sprite flips. The offset
 * getters read each frame's two sets of four bounds and mirror them when the sprite is flipped.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	public int version;
	public int[] codes;
	private short[] cellData;
	private short[][] frameIndices;
	public short[][] tileCoords;
	private short[][] flipOffsets;
	private byte[] sequenceLengths;
	public byte[] sequenceFrames;
	private short[][] animSequences;

	public SpriteSheet() {
	}

	public final void load(final DataInputStream dataInputStream) throws Exception {
		this.version = dataInputStream.readInt();
		// Header: value kinds (0 = byte, 1 = short, otherwise int) and element counts.
		final int byteKind;
		final int shortKind;
		// The header sets the field widths for the rest of the data, so one reader handles files
		// that store values as bytes, shorts or ints.
		final int cellType = readValue((dataInputStream), (byteKind) = 0, true);
		final int cellCount = readValue((dataInputStream), (shortKind) = 1, true);
		final int countKind = shortKind;
		final int coordType = readValue((dataInputStream), byteKind, true);
		final int frameCount = readValue((dataInputStream), shortKind, true);
		final int offsetType = readValue((dataInputStream), byteKind, true);
		final int stepType = readValue((dataInputStream), byteKind, true);
		final int sequenceCount = readValue((dataInputStream), countKind, true);
		final int flagKind = 0;
		final int sequenceExtraType = readValue((dataInputStream), flagKind, true);
		final int codeCount = readValue((dataInputStream), flagKind, true);
		this.codes = new int[codeCount];
		for (int i = 0; i < codeCount; ++i) {
			this.codes[i] = dataInputStream.readUnsignedShort();
		}
		// Each cell is five values in the order image index, source x, source y, width and height,
		// which is how draw reads them.
		this.cellData = new short[cellCount * 5];
		for (int n = 0; n < cellCount * 5; ++n) {
			this.cellData[n] = (short) readValue((dataInputStream), cellType, true);
		}
		this.frameIndices = new short[frameCount][];
		this.tileCoords = new short[frameCount][];
		this.flipOffsets = new short[frameCount][];
		for (int frame = 0; frame < frameCount; ++frame) {
			// flags is read signed, but the mask keeps any non-zero high nibble positive; each
			// nibble decides whether four values follow, and sets that are absent stay zero.
			final int flags = readValue((dataInputStream), flagKind, false);
			this.tileCoords[frame] = new short[4];
			this.flipOffsets[frame] = new short[4];
			if ((flags >> 4 & 0xFF) > 0) {
				for (int j = 0; j < 4; ++j) {
					this.tileCoords[frame][j] = (short) readValue((dataInputStream), coordType, false);
				}
			}
			if ((flags & 0xF) > 0) {
				for (int k = 0; k < 4; ++k) {
					this.flipOffsets[frame][k] = (short) readValue((dataInputStream), coordType, false);
				}
			}
			final int partCount = readValue((dataInputStream), countKind, true);
			// Each part is four shorts: flags, cell index, x offset and y offset.
			this.frameIndices[frame] = new short[partCount * 4];
			for (int l = 0; l < partCount * 4; ++l) {
				if (l % 4 == 0) {
					this.frameIndices[frame][l] = (short) readValue((dataInputStream), flagKind, true);
				} else {
					this.frameIndices[frame][l] = (short) readValue((dataInputStream), offsetType, false);
				}
			}
		}
		this.animSequences = new short[sequenceCount][];
		this.sequenceLengths = new byte[sequenceCount];
		this.sequenceFrames = new byte[sequenceCount * 5];
		for (int sequence = 0; sequence < sequenceCount; ++sequence) {
			final int sequenceLength = readValue((dataInputStream), countKind, false);
			this.sequenceLengths[sequence] = (byte) sequenceLength;
			this.animSequences[sequence] = new short[sequenceLength * 2];
			for (int step = 0; step < sequenceLength; ++step) {
				// Each step holds a frame number and a duration in ticks.
				this.animSequences[sequence][step * 2] = (short) readValue((dataInputStream), stepType, false);
				this.animSequences[sequence][step * 2 + 1] = (short) readValue((dataInputStream), flagKind, false);
			}
			final int sequenceFlags = readValue((dataInputStream), flagKind, false);
			// The high nibble of the sequence flags goes into slot 0; slots 1 to 4 are read only
			// when the low nibble is set, and otherwise stay zero.
			this.sequenceFrames[sequence * 5 + 0] = (byte) ((sequenceFlags & 0xF0) >> 4);
			if ((sequenceFlags & 0xF) != 0x0) {
				for (int slot = 1; slot < 5; ++slot) {
					this.sequenceFrames[sequence * 5 + slot] = (byte) readValue((dataInputStream), sequenceExtraType, false);
				}
			}
		}
	}

	/**
	 * Kind 0 reads one byte, kind 1 two bytes and any other kind four bytes; the unsigned flag
	 * only matters for the first two.
	 */
	private static int readValue(final DataInputStream dataInputStream, final int kind, final boolean unsigned) throws IOException {
		if (kind == 0) {
			if (unsigned) {
				return dataInputStream.readUnsignedByte();
			}
			return dataInputStream.readByte();
		} else if (kind == 1) {
			if (unsigned) {
				return dataInputStream.readUnsignedShort();
			}
			return dataInputStream.readShort();
		} else {
			return dataInputStream.readInt();
		}
	}

	public final int getSequenceFrame(final int sequence, final int step) {
		// The mask returns the stored frame as 0 to 255, so a frame read as -1 comes back as 255.
		return this.animSequences[sequence][step << 1] & 0xFF;
	}

	// state: [0] current frame, [1] sequence, [2] step, [3] tick counter.
	public final boolean advance(final int[] state, final boolean loop) {
		++state[3];
		// The counter is incremented before it is compared with the step's duration, so a duration
		// of 0 or 1 advances on every call.
		if (state[3] < this.animSequences[state[1]][(state[2] << 1) + 1]) {
			return false;
		}
		++state[2];
		boolean finished = false;
		// Example with three steps of duration 2: the end is reached on the sixth call. With loop
		// false the step stays at 2, and every second call after that returns true again.
		if (state[2] > this.sequenceLengths[state[1]] - 1) {
			if (loop) {
				state[2] = 0;
			} else {
				--state[2];
			}
			finished = true;
		}
		state[0] = this.getSequenceFrame(state[1], state[2]);
		state[3] = 0;
		return finished;
	}

	public final void draw(final Graphics graphics, final Image[] images, final int x,
	                       final int y, final int frame,
	                       final boolean flipH, final boolean flipV, final boolean drawFlag) {
		final short[] parts = this.frameIndices[frame];
		int count = 0;
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		for (int l = 0; l < parts.length; l += 4) {
			final int cell = parts[l + 1] * 5;
			final int flags = parts[l] & 0xFF;
			final short imageIndex = cellData[cell + 0];
			final short srcX = cellData[cell + 1];
			final short srcY = cellData[cell + 2];
			final short width = cellData[cell + 3];
			final short height = cellData[cell + 4];
			// A part's own flip bits are combined with the whole-sprite flip by XOR, so a part
			// mirrored in the data is shown unmirrored when the sprite is flipped.
			final boolean flipX = (flipH ^ ((flags & 0x1) != 0x0));
			final boolean flipY = (flipV ^ ((flags & 0x2) != 0x0));
			final boolean rotated = (flags & 0x4) != 0x0;
			// The part's anchor offset is mirrored only by the whole-sprite flip, around the
			// sprite position x, y.
			final int partX = flipH ? (x - parts[l + 2]) : (x + parts[l + 2]);
			final int partY = flipV ? (y - parts[l + 3]) : (y + parts[l + 3]);
			final short spanX = rotated ? height : width;
			final short spanY = rotated ? width : height;
			// left and top move back by the on-screen span when the image extends leftward or
			// upward, e.g. a 16 by 8 cell rotated without flipX gives spanX 8 and left at partX
			// minus 8.
			final int left = partX - ((flipX ^ rotated) ? spanX : 0);
			final int top = partY - (flipY ? spanY : 0);
			// Parts that fall fully outside the clip are skipped. The test uses the rotated
			// width and height.
			if (Geometry.intersects(left, top, spanX, spanY, 0, 0, clipWidth, clipHeight)) {
				int transform;
				int transformExtra;
				// The transform sum is 0 to 3 for unrotated parts and 4 to 7 for rotated ones,
				// e.g. a rotated part with only flipY gives 1 + 2 + 4 = 7.
				if (rotated) {
					final int rotX = flipX ? 0 : 1;
					final int rotY = flipY ? 2 : 0;
					final int rotBase = 4;
					transform = rotX;
					transformExtra = rotY + rotBase;
				} else {
					final int mirrorX = flipX ? 2 : 0;
					final int mirrorY = flipY ? 1 : 0;
					transform = mirrorX;
					transformExtra = mirrorY;
				}
				// Source width and height are passed unswapped; only the placement uses the
				// rotated spans.
				GameEngine.drawSprite(graphics, images[imageIndex], srcX, srcY, width, height, transform + transformExtra, left, top, 0, drawFlag, x, y);
			}
		}
	}

	// Mirrored frames swap and negate the horizontal bounds.
	public final short getOffset(final int frame, final int side, final boolean flipped) {
		// Example: bounds with [0] = -4 and [2] = 10 give -10 for side 0 and 4 for side 2 when
		// flipped; sides 1 and 3 are unchanged.
		if (flipped) {
			if (side == 0) {
				return (short) -this.tileCoords[frame][2];
			}
			if (side == 2) {
				return (short) -this.tileCoords[frame][0];
			}
			return this.tileCoords[frame][side];
		}
		return this.tileCoords[frame][side];
	}

	public final short getFlipOffset(final int frame, final int side, final boolean flipped) {
		// Mirrors the second set of four values the same way; frames whose low flag nibble was
		// zero return 0 for every side.
		if (flipped) {
			if (side == 0) {
				return (short) -this.flipOffsets[frame][2];
			}
			if (side == 2) {
				return (short) -this.flipOffsets[frame][0];
			}
			return this.flipOffsets[frame][side];
		}
		return this.flipOffsets[frame][side];
	}
}
