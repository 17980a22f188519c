/*
 * Cuts a palette-indexed picture from a packed resource into equal tiles and builds each tile as a
 * PNG in memory. loadTiles finds the picture's record in info.dat and reads its pixel and palette
 * entries from the archive. It then crops each tile and encodes it into the shared image buffer,
 * which Image.createImage must read before the next tile overwrites it. Pixel rows are stored
 * uncompressed inside a zlib stream, so only CRC-32 and Adler-32 need computing. All state is
 * static, so calls must not overlap.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PngTileLoader {
	/**
	 * Lookup table for the reflected CRC-32 polynomial 0xEDB88320, as PNG uses.
	 */
	private static int[] crcTable = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			int c = i;
			for (int k = 8; --k >= 0;) {
				if ((c & 1) != 0) {
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c = c >>> 1;
				}
			}
			crcTable[i] = c;
		}
	}

	/**
	 * Write position in image, advanced by writeInt and by the encoder.
	 */
	private static int index;

	private static byte[] image;

	private static int[] offsets;

	private static int count;

	/**
	 * An entry's length is the gap between its offset and the next one, which is why the table
	 * holds count+1 offsets; any IOException yields null.
	 */
	private static final byte[] readEntry(int index, String fileName) {
		byte[] b = null;
		try {
			DataInputStream dataInputStream = openIndex(fileName, index);
			b = new byte[offsets[index + 1] - offsets[index]];
			dataInputStream.readFully(b);
			dataInputStream.close();
			return b;
		} catch (IOException exception) {
		}
		return null;
	}

	/**
	 * The header is an entry count followed by count+1 big-endian offsets; the returned stream is
	 * positioned at entry i.
	 */
	private static final DataInputStream openIndex(String fileName, int i)
			throws IOException {
		offsets = null;
		DataInputStream is = new DataInputStream(fileName.getClass().getResourceAsStream(
				fileName));
		count = is.readInt();
		offsets = new int[count + 1];
		for (int j = 0; j < count + 1; j++)
			offsets[j] = is.readInt();
		// Offsets are counted from the end of the header table.
		is.readFully(new byte[offsets[i]]);

		return is;
	}

	private static void encodePng(int width, int height, int transIndex,
			byte[] pixels, byte[] pal) {
		byte[] png_template = { (byte) 0x89, 0x50, 0x4e, 0x47, 0xd, 0xa, 0x1a,
				0xa, 0, 0, 0, 0xd, 0x49, 0x48, 0x44, 0x52, 0, 0,
				0, 0, 0, 0, 0, 0, 8, 3, 0,
				0, 0 };
		byte[] iend_template = { 0, 0, 0, 0, 0x49, 0x45, 0x4e, 0x44, (byte) 0xae,
				0x42, 0x60, (byte) 0x82 };
		int pal_len = pal.length / 3;
		// The 80 bytes cover the fixed chunks and headers; for example, 16x16 with 256 colours
		// gives 768 + 272 + 80 = 1120.
		int dataSize = 3 * pal_len + (width + 1) * height + 80;
		if (transIndex > -1) {
			// tRNS needs 12 bytes of length, type and CRC, plus one alpha byte for each entry up
			// to and including the transparent one.
			dataSize += 12 + 1 + transIndex;
		}
		image = new byte[dataSize];
		for (int i = 0; i < png_template.length; i++) {
			image[i] = png_template[i];
		}
		// Only the low byte of width and height is written, so a tile must be under 256 pixels in
		// each direction.
		image[19] = (byte) width;
		image[23] = (byte) height;
		index = 29;
		writeInt(crc32(image, 12, 12 + 5));
		writeInt(pal_len * 3);
		int pos = index;
		writeInt(0x50_4c_54_45); // "PLTE".getBytes();
		for (int i = 0; i < pal_len * 3; i++) {
			image[index++] = pal[i];
		}
		writeInt(crc32(image, pos, index - pos));
		if (transIndex > -1) {
			writeInt(transIndex + 1);
			pos = index;
			writeInt(0x74_52_4e_53); // "tRNS".getBytes();
			// Entries before transIndex are opaque and transIndex gets alpha 0; later entries have
			// no alpha byte, so PNG treats them as opaque.
			for (int i = 0; i < transIndex; i++) {
				image[index++] = (byte) 255;
			}
			image[index++] = 0;
			writeInt(crc32(image, pos, index - pos));
		}
		int length = (width + 1) * height;
		// The 11 extra bytes are the 2-byte zlib header, the 5-byte stored-block header and the
		// 4-byte Adler-32.
		writeInt(length + 11);
		pos = index;
		writeInt(0x49_44_41_54); // "IDAT".getBytes();
		image[index++] = 0x78;
		image[index++] = (byte) 0xda;
		// This is one final stored deflate block: LEN comes low byte first, then NLEN as the ones'
		// complement of each byte. LEN fits in 16 bits because at most 255 rows of 256 bytes gives
		// 65280.
		image[index++] = 0x01;
		image[index++] = (byte) (length & 0xff);
		image[index++] = (byte) (length >>> 8 & 0xff);
		image[index] = (byte) ~image[index - 2];
		index++;
		image[index] = (byte) ~image[index - 2];
		index++;
		int s1 = 1;
		int s2 = 0;
		int pixpos = 0;
		int pos2 = index;
		for (int i = 0; i < height; i++) {
			// Each row starts with filter byte 0, so the pixels are stored unfiltered.
			image[index++] = 0;
			for (int j = 0; j < width; j++) {
				image[index++] = pixels[pixpos++];
			}
		}
		// Adler-32 checksum of the uncompressed block
		for (int i = 0; i < length; i++) {
			s1 += image[pos2 + i] & 0xff;
			s2 += s1;
			s1 %= 65521;
			s2 %= 65521;
		}
		writeInt(s2 << 16 | s1);
		writeInt(crc32(image, pos, index - pos));
		for (int i = 0; i < iend_template.length; i++) {
			image[index++] = iend_template[i];
		}
	}

	public static final Image[] loadTiles(String file, short width,
			short height) {
		short[] info = null;
		short in_Width = 0, in_Height = 0;
		Image im[] = null;
		info = findInfo(file);
		in_Width = info[3];
		in_Height = info[4];
		byte[] pixels = readEntry(info[1], "/" + info[0] + ".g");
		byte[] pal = readEntry(info[1] + 1, "/" + info[0] + ".g");
		// create crop points
		int clipTotalX = in_Width / width;
		int clipTotalY = in_Height / height;
		int clipWidth = width;
		int clipHeight = height;
		int counter = 0;
		// Tiles are stored row by row, left to right; if an exception occurs, the remaining slots
		// stay null.
		im = new Image[clipTotalX * clipTotalY];
		// loop row
		try {
			for (int y = 0; y < clipTotalY; y++) {
				// loop Column
				for (int x = 0; x < clipTotalX; x++) {
					byte[] output = cropPixels(pixels, (short) (x * clipWidth),
							(short) (y * clipHeight), (short) clipWidth,
							(short) clipHeight, in_Width);
					encodePng(clipWidth, clipHeight, info[2], output, pal);
					im[counter++] = Image.createImage(image, 0, image.length);
				}
			}
		} catch (Exception e) {
			System.out.println("....getTiles(" + file + "," + width + ","
					+ height + ") :: " + e);
		}
		return im;
	}

	private static byte[] cropPixels(byte[] data, short sx, short sy,
			short width, short height, short imageWidth) {
		byte[] out_pixels = new byte[width * height];
		int index = 0;
		int iw = 0;
		for (int i = 0; i < height; i++) {
			// The row start is recomputed each time, and iw adds one image width for every row
			// already copied.
			int pos = sx + sy * imageWidth;
			for (int j = 0; j < width; j++) {
				out_pixels[index++] = data[pos + iw];
				pos++;
			}
			iw += imageWidth;
		}
		return out_pixels;
	}

	private static void writeInt(long value) {
		image[index++] = (byte) (value >>> 24 & 255L);
		image[index++] = (byte) (value >>> 16 & 255L);
		image[index++] = (byte) (value >>> 8 & 255L);
		image[index++] = (byte) (value & 255L);
	}

	private static long crc32(byte[] data, int offset, int length) {
		int i = -1;
		while (--length >= 0) {
			int tableIndex = ((i ^ data[offset++]) & 0xFF);
			i = crcTable[tableIndex] ^ i >>> 8;
		}
		// Inverts the register and widens it to an unsigned 32-bit value.
		return (i ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
	}

	private static short[] findInfo(String fileName) {
		short result[] = new short[5];
		boolean found = false;
		DataInputStream is = null;
		// A name without a .png suffix, compared ignoring case, gets one appended.
		if (!fileName.regionMatches(true, fileName.length() - 4, ".png", 0, 4)) {
			fileName = fileName + ".png";
		}
		try {
			is = new DataInputStream(fileName.getClass().getResourceAsStream(
					"/info.dat"));
			while (!found) {
				try {
					// info.dat is a run of UTF strings; a matching name is followed by five
					// numbers that loadTiles uses as archive number, pixel entry, transparent
					// index, width and height. Other strings are skipped one at a time until end
					// of file, which gives null.
					if (fileName.equals(is.readUTF())) {
						for (int i = 0; i < result.length;) {
							result[i++] = (short) Integer.parseInt(is.readUTF());
						}
						is.close();
						return result;
					}
				} catch (EOFException e) {
					found = true;
				}
			}
			is.close();
		} catch (Exception e) {
			return null;
		}
		return null;
	}

}
