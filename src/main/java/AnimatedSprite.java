/*
 * Plays a frame-based sprite animation read from a binary resource. load fills per-frame tables,
 * and drawAnimated draws the current frame, then moves on once that frame's time has passed. Each
 * frame is made of parts. Each part is a palette-indexed pixel block, expanded to ARGB4444 and
 * drawn through DirectGraphics at an offset, optionally flipped or rotated. The caller supplies
 * the pixel blocks, their sizes and the palette, so these must match the indices stored in the
 * part tables.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final class AnimatedSprite {

	/**
	 * For each frame, a 1-based index into partData that picks which part list is drawn.
	 */
	byte[] frameTypes;

	/**
	 * Seven rows of per-frame values: rows 0, 1, 4 and 5 feed bounds and placement, and row 6 is
	 * the frame duration in milliseconds.
	 */
	short[][] frameInfo;

	/**
	 * For each part list, four rows giving each part's sprite index, transform code, x offset and
	 * y offset.
	 */
	short[][][] partData;

	/**
	 * Zero means the current frame's timer has not started yet; the next drawAnimated call starts
	 * it.
	 */
	long startTime;

	byte currentFrame;

	short partWidth;

	short partHeight;

	boolean finished = false;

	boolean looping;

	// Constructor
	AnimatedSprite(String animFile, boolean loop) throws Exception {
		looping = loop;
		load(animFile);
	}

	// Loading of Animation view.
	final void load(String animFile) throws Exception {
		DataInputStream is = new DataInputStream(animFile.getClass()
				.getResourceAsStream(animFile));
		// Stream layout: the frame count, one type byte per frame, seven info rows of two-byte
		// values, then for each frame a part count followed by its four part rows.
		int frameCount = is.readByte();
		frameTypes = new byte[frameCount];
		is.readFully(frameTypes);

		frameInfo = new short[7][frameCount];
		for (byte b = 0; b < 7; b++) {
			for (byte f = 0; f < frameCount; f++) {
				frameInfo[b][f] = toShort(is.readByte(), is.readByte());
			}
		}
		partData = new short[frameCount][][];
		for (byte f = 0; f < partData.length; f++) {
			int partCount = is.readByte();
			partData[f] = new short[4][partCount];
			for (byte b = 0; b < 4; b++) {
				for (byte p = 0; p < partCount; p++) {
					// Sprite index and transform are single signed bytes, while the offsets take
					// two bytes each.
					if (b < 2) {
						partData[f][b][p] = is.readByte();
					} else {
						partData[f][b][p] = toShort(is.readByte(), is.readByte());
					}
				}
			}
		}
		is.close();
		System.gc();
	}

	/**
	 * Joins two bytes big-endian, masking each to stop sign extension; for example 0x01 and 0xF0
	 * give 0x01F0.
	 */
	final short toShort(byte msb, byte lsb) {
		return (short) (((msb & 0xFF) << 8) | (lsb & 0xFF));
	}

	final public void drawAnimated(Graphics g, int x, int y, short[] poly_x,
			byte[][] pixels, short[] palette, byte[][] sizes,
			byte side) {
		long frameTime = 0;
		if (startTime == 0) {
			startTime = System.currentTimeMillis();
		}
		frameTime = frameInfo[6][currentFrame];
		drawFrame(g, x, y, poly_x, pixels, palette, sizes,
				(byte) (frameTypes[currentFrame] - 1), side);
		// The frame only advances on a draw made after its duration has passed, so a frame lasts
		// at least its row-6 time plus up to one draw interval. Clearing startTime restarts the
		// timer for the next frame.
		if (((System.currentTimeMillis() - startTime) > frameTime)
				&& (!finished)) {
			advance();
			startTime = 0;
		}
	}

	/**
	 * Maps a transform or side code to a drawPixels manipulation value; unknown codes give 0,
	 * meaning no change.
	 */
	public final int rotationFor(short index) {
		switch (index) {
		case 0: // AS_IS
			return 0;
		case 1:
			// Values 1 and 2 give DirectGraphics flip flags; the other values are angles in
			// degrees.
			return DirectGraphics.FLIP_HORIZONTAL;
		case 2:
			return DirectGraphics.FLIP_VERTICAL;
		case 3: // ROTATE_180
			return 180;
		case 4: // ROTATE_270
			return 270;
		case 5: // ROTATE_90
			return 90;
		}
		return 0;
	}

	public final void drawFrame(Graphics g, int x, int y, short[] poly_x,
			byte[][] pixels, short[] palette, byte[][] sizes,
			byte frameIndex, byte side) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		int x_auto = 0;
		short startPointX = frameInfo[4][frameIndex];
		short startPointY = frameInfo[5][frameIndex];
		short coX = frameInfo[0][frameIndex];
		short drawX = 0, drawY = 0;
		short transform = 0;
		short partX = frameInfo[0][0];
		int angle = 0;
		for (int p = 0; p < partData[frameTypes[frameIndex] - 1][0].length; p++) {
			partWidth = (short) (sizes[0][partData[frameTypes[frameIndex] - 1][0][p]] & 0xFF);
			partHeight = (short) (sizes[1][partData[frameTypes[frameIndex] - 1][0][p]] & 0xFF);
			drawX = partData[frameTypes[frameIndex] - 1][2][p];
			drawY = partData[frameTypes[frameIndex] - 1][3][p];
			transform = partData[frameTypes[frameIndex] - 1][1][p];
			// A side code with a non-zero mapping replaces the part's own transform; side 0 keeps
			// the part's transform.
			angle = rotationFor(side);
			if (angle == 0) {
				angle = rotationFor(transform);
			}
			short[] rgb = new short[partWidth * partHeight];
			fillPixels(rgb, pixels, palette, partWidth, partHeight,
					p, frameIndex);
			// Side values other than 0 and 1 draw nothing, and 4444 selects the ARGB4444 format
			// that the palette uses.
			if (side == 0) {
				dg.drawPixels(rgb, true, 0, partWidth, x + startPointX
						+ drawX, y + startPointY + drawY, partWidth,
						partHeight, angle, 4444);
			} else if (side == 1) {
				// mirrored placement of the part inside the frame
				x_auto = partX - (startPointX + coX);
				// Example: partX 40, startPointX 5, coX 30, drawX 4 and partWidth 10 give 5, then
				// 5 + 16 = 21.
				x_auto = x_auto + (coX - (drawX + partWidth));
				dg.drawPixels(rgb, true, 0, partWidth, x + x_auto, y
						+ startPointY + drawY, partWidth, partHeight, angle,
						4444);
			}
		}
	}

	final short[] getFrameBounds(int frameIndex) {
		short[] bounds = new short[4];
		bounds[0] = frameInfo[0][frameIndex];
		bounds[1] = frameInfo[1][frameIndex];
		bounds[2] = frameInfo[4][frameIndex];
		bounds[3] = frameInfo[5][frameIndex];
		return bounds;
	}

	private void fillPixels(short[] rgb, byte[][] pixels, short[] palette,
			short partWidth, short partHeight, int p, int mainFrameIndex) {
		int j = 0;
		int pixelsIndex = 0;
		// Row 0 of the part picks the pixel block, and each byte in it is an unsigned palette
		// index, so a block needs at least partWidth*partHeight bytes.
		pixelsIndex = partData[frameTypes[mainFrameIndex] - 1][0][p];
		for (int x = 0; x < partWidth * partHeight; x++) {
			j = pixels[pixelsIndex][x] & 0xFF;
			rgb[x] = palette[j];
		}
	}

	final void reset() {
		startTime = 0;
		finished = false;
		currentFrame = 0;
	}

	final boolean isFinished() {
		// A looping animation never reports finished.
		if (looping) {
			return false;
		}
		return finished;
	}

	public final void advance() {
		// A looping animation wraps to frame 0 after the last frame; otherwise the last frame is
		// kept and finished is set.
		if (looping) {
			++currentFrame;
			currentFrame %= frameTypes.length;
		} else {
			if (currentFrame < (frameTypes.length - 1)) {
				++currentFrame;
			} else {
				finished = true;
			}
		}
	}
}
