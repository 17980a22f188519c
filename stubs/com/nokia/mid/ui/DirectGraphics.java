package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Small working replacement for the Nokia UI API's DirectGraphics, which no package registry
 * serves: drawPixels for ARGB 4444 pixels, drawn on the MIDP Graphics as an RGB image, so the
 * translation, clip and alpha blending of that Graphics apply.
 */
public final class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;

	public static final int FLIP_VERTICAL = 0x4000;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/**
	 * Draws width x height pixels of format 4444 (ARGB, 4 bits each) read from offset with the
	 * given scanlength. The manipulation flips first, then turns by 90, 180 or 270 degrees
	 * counter-clockwise; without transparency the alpha is ignored.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		// format is ignored and pixels are always read as ARGB 4444, whereas Nokia's drawPixels
		// also takes its other short formats.
		int angle = (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) % 360;
		boolean turned = angle == 90 || angle == 270;
		int outWidth = turned ? height : width;
		int outHeight = turned ? width : height;
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				int c = ((p >> 12) & 0xF) << 24 | ((p >> 8) & 0xF) << 16 | ((p >> 4) & 0xF) << 8 | (p & 0xF);
				c |= c << 4;
				int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
				int sy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
				int dx = sx, dy = sy;
				if (angle == 90) {
					dx = sy;
					dy = width - 1 - sx;
				} else if (angle == 180) {
					dx = width - 1 - sx;
					dy = height - 1 - sy;
				} else if (angle == 270) {
					dx = height - 1 - sy;
					dy = sx;
				}
				argb[dy * outWidth + dx] = c;
			}
		}
		g.drawImage(Image.createRGBImage(argb, outWidth, outHeight, transparency), x, y,
				Graphics.TOP | Graphics.LEFT);
	}
}
