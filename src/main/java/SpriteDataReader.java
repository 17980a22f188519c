/*
 * Reads sprite pixel blocks and a palette from a stream the caller has already opened. The sprite
 * sizes are kept in a static table that getSizes hands out until clearSizes drops it.
 */
import java.io.DataInputStream;

public final class SpriteDataReader {

	static byte[][] sizes;

	// Reads Sprite Data
	public static final byte[][] readSpriteData(DataInputStream is)
			throws Exception {
		// Layout: the sprite count, all widths, all heights, then each sprite's width*height
		// palette indices. Sizes are read unsigned, so 0xFF means 255.
		final int totalSprites = is.readUnsignedByte();
		sizes = new byte[2][totalSprites];
		byte[][] spriteData = new byte[totalSprites][];
		for (byte b = 0; b < 2; b++) {
			is.readFully(sizes[b]);
		}
		for (int x = 0; x < totalSprites; x++) {
			spriteData[x] = new byte[(sizes[0][x] & 0xFF)
					* (sizes[1][x] & 0xFF)];
			is.readFully(spriteData[x]);
		}
		return spriteData;
	}

	public static final byte[][] getSizes() {
		return sizes;
	}

	public static final void clearSizes() {
		sizes = null;
		System.gc();
	}

	// Converts RGB triples to ARGB4444 colors; the transparent index gets alpha 0
	private static short[] convertToPalette(byte[] paletteData,
			byte transparentIndex) {
		int alpha = 0; // holds alpha component
		int red = 0; // holds red component
		int green = 0; // holds green component
		int blue = 0; // holds blue component

		short[] palette = new short[paletteData.length / 3];

		for (int i = 0; i < palette.length; i++) {
			alpha = 0xF;

			// Keeps the top four bits of each channel; for example RGB FF, 80, 10 becomes 0xFF81
			// with full alpha.
			red = paletteData[i * 3] & 0xFF;
			red >>= 4;

			green = paletteData[i * 3 + 1] & 0xFF;
			green >>= 4;

			blue = paletteData[i * 3 + 2] & 0xFF;
			blue >>= 4;

			// The index is compared unsigned, so a stored byte of -1 matches entry 255.
			if (i == (transparentIndex & 0xFF)) {
				alpha = 0;
			}

			palette[i] = (short) ((alpha << 12) | (red << 8) | (green << 4) | blue);
		}

		return palette;
	}

	public static final short[] readPalette(DataInputStream is)
			throws Exception {
		// Layout: the transparent index, the byte length of the RGB data, then the data itself;
		// the number of entries is length/3.
		byte transparentIndex = is.readByte();
		short length = is.readShort();
		byte[] paletteData = new byte[length];
		is.readFully(paletteData);
		// convert and return
		return convertToPalette(paletteData, transparentIndex);
	}
}
