/*
 * Draws a horizontally scrolling map of three stacked tile layers through an offscreen buffer.
 * Each layer is 55 columns by GameScreen.worldRows rows of 16-pixel tiles. The first paint renders
 * every visible cell into the buffer. Later paints shift the buffer by one column when the camera
 * crosses a tile boundary and draw only the new column, wrapping around the 55 columns. Layers,
 * camera and tiles are static, so all instances share them.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileWorld {

	/**
	 * Indexed as [column][row]; a value n draws tiles[n-1], and 0 leaves the cell empty.
	 */
	static short layers[][][] = new short[3][][];

	static int cameraX = 0;

	static int viewY = 0;

	int firstCol, firstRow, lastCol, lastRow;

	static Image tiles[];

	String layerFiles[] = { "layer 1", "layer 2", "layer 3" };

	/**
	 * 880 pixels is 55 columns of 16 pixels.
	 */
	static int worldWidth = 880, worldHeight;

	short tile = 0;

	static int viewHeight = 288;

	/**
	 * Adds one spare tile row below the view, giving 304 pixels or 19 rows.
	 */
	static final short bufferHeight = (short) (viewHeight + 16);

	int offsetX;

	int offsetY;

	int visibleCols = 256 / 16;

	int visibleRows = (bufferHeight >> 4);

	boolean initialized;

	/**
	 * scrollTileCol is the map column at the buffer's left edge; prevX and prevY hold the camera
	 * position at the last render.
	 */
	int scrollTileCol, scrollTileRow, prevX, prevY;

	public TileWorld() {
		initWorld();
	}

	public final void initWorld() {
		initialized = false;
		worldWidth = 880;
		worldHeight = 16 * GameScreen.worldRows;
		// Creating rack image and graphics
		GameCanvas.rackImage = Image.createImage(256, bufferHeight);
		GameCanvas.gfx = GameCanvas.rackImage.getGraphics();
		// Creating Instances of layers
		for (int i = 0; i < layers.length; i++) {
			layers[i] = new short[55][GameScreen.worldRows];
		}
		try {
			tiles = PngTileLoader.loadTiles("main4", (short) 16, (short) 16);
			PngTileLoader.loadTiles("sky", (short) 16, (short) 16);
		} catch (Exception e) {
			System.out.println("exception in class World" + e);
		}
		loadAllLayers();
	}

	// Loading layers
	final void loadAllLayers() {
		for (int i = 0; i < layers.length; i++) {
			loadLayer(layerFiles[i], layers[i]);
		}
	}

	// Load Layer
	final void loadLayer(String file, short layer[][]) {
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream(file);
			if (is != null) {
				readLayer(is, layer);
				is.close();
			} else {
				System.out.println("Could not find the song file in res ");
			}
		} catch (Exception e) {
			System.out.println("Error in reading the text file" + e);
		}
	}

	// Read Layer
	final void readLayer(InputStream is, short layer[][]) {
		int x = 0;
		int y = 0;
		int num = 0;
		try {
			// Bytes fill the layer column by column within a row, 55 per row; a file longer than
			// worldRows rows overruns the array and ends in the catch.
			while ((num = is.read()) != -1) {
				layer[x][y] = (short) num;
				++x;
				if (x >= 55) {
					x = 0;
					if (y < GameScreen.worldRows) {
						++y;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("err:" + e);
		}
	}

	// setCamera
	final void setCamera(int iTx, int iTy) {
		cameraX = iTx;
		viewY = 0;
		// The visible range covers a 240 by 320 view plus one tile on each side, clamped to the
		// map.
		firstCol = cameraX / 16 - 1;
		firstRow = viewY / 16 - 1;
		lastCol = (Math.abs(cameraX) + 240) / 16 + 1;
		lastRow = (Math.abs(viewY) + 320) / 16 + 1;
		if (lastCol > 55) {
			lastCol = 55;
		}
		if (lastRow > GameScreen.worldRows) {
			lastRow = GameScreen.worldRows;
		}

		if (firstCol < 0) {
			firstCol = 0;
		}
		if (firstRow < 0) {
			firstRow = 0;
		}
	}

	// paint
	final void paint(Graphics g) {
		if (!initialized) {
			renderFull();
			initialized = true;
		} else {
			scrollRender();
		}
		// Anchor 20 is TOP|LEFT; drawing at -offsetX pushes the buffer's first column partly off
		// screen.
		g.drawImage(GameCanvas.rackImage, -offsetX, -offsetY, 20);
	}

	public final void renderFull() {
		// Example: cameraX 37 gives offsetX 5 and firstCol 2.
		offsetX = cameraX % 16;
		offsetY = viewY % 16;
		firstRow = 0;
		int y = -viewY;
		if (cameraX > 0) {
			firstCol = (cameraX >> 4);
		} else {
			firstCol = 0;
		}
		if (viewY > 0) {
			firstRow = (viewY >> 4);
		} else {
			firstRow = 0;
		}
		y += (firstRow << 4);
		scrollTileCol = cameraX >> 4;
		scrollTileRow = viewY >> 4;
		prevX = cameraX;
		prevY = viewY;
		lastCol = firstCol + visibleCols;
		lastRow = firstRow + visibleRows;
		if (lastCol > 55) {
			lastCol--;
		}
		if (lastRow > GameScreen.worldRows) {
			lastRow--;
		}
		GameCanvas.gfx.setClip(0, 0, 240 + 16, bufferHeight);
		GameCanvas.gfx.fillRect(0, 0, 240 + 16, bufferHeight);
		for (int i = firstRow; i < lastRow; i++) {
			for (int j = firstCol; j < lastCol; j++) {
				// Example: with cameraX 37, column 2 gives x -5, and adding offsetX 5 places it at
				// buffer x 0; paint then shifts it back to -5.
				int x = -cameraX + (j << 4);

				for (int layer = 0; layer < layers.length; ++layer) {
					tile = layers[layer][j][i];
					// Layer 0 first fills the cell with black, so the upper layers draw over black
					// rather than stale pixels.
					if (layer == 0) {
						GameCanvas.gfx.setColor(0x00000000);
						GameCanvas.gfx.fillRect(x + offsetX, y + offsetY, 16,
								16);
					}
					if (tile > 0) {
						GameCanvas.gfx.drawImage(tiles[tile - 1], x + offsetX,
								y + offsetY, 20);
					}
				}
			}
			y += 16;
		}
	}

	private void scrollRender() {
		boolean changeState = false;
		int diffX = cameraX - prevX;
		if (diffX != 0) {
			if (diffX < 0) {
				// Crossing a tile boundary moves scrollTileCol and wraps offsetX; for example,
				// offsetX 14 with diffX 3 gives column +1 and offsetX 1.
				if ((offsetX + diffX) < 0) {
					scrollTileCol = scrollTileCol >= 1 ? scrollTileCol - 1 : 54;
					offsetX += 16 + diffX;
					changeState = true;
				} else {
					offsetX += diffX;
				}
			} else {
				if ((offsetX + diffX) >= 16) {
					scrollTileCol = scrollTileCol < 54 ? scrollTileCol + 1 : 0;
					offsetX += (diffX - 16);
					changeState = true;
				} else {
					offsetX += diffX;
				}
			}
		}
		if (changeState) {
			if (diffX > 0) {
				// Copies the buffer onto itself 16 pixels to the left, strip by strip from the
				// left, so each strip reads pixels not yet overwritten.
				for (int x = 0; x < 240; x += 16) {
					GameCanvas.gfx.setClip(x, 0, 16, 288);
					GameCanvas.gfx.drawImage(GameCanvas.rackImage, -16, 0, 20);
				}

			} else if (diffX < 0) {
				// Strips run from x 240 down to 16, each taking the pixels 16 to its left, before
				// the new left column is drawn.
				for (int x = 0; x < 240; x += 16) {
					GameCanvas.gfx.setClip(240 - x, 0, 16, 288);
					GameCanvas.gfx.drawImage(GameCanvas.rackImage, 16, 0, 20);
				}
			}
		}
		if (changeState) {
			if (diffX < 0) {
				GameCanvas.gfx.setClip(0, 0, 16, 288);
				int j = 0;
				// Draws the newly exposed left column from map row 0, one 16-pixel row per step,
				// down to 288 pixels.
				for (int i = 0; i < 288 && scrollTileRow < GameScreen.worldRows;) {
					for (int layer = 0; layer < layers.length; ++layer) {
						try {
							// Stored value n is drawn with tiles[n-1], as in renderFull; 0 is empty.
							int scrollTile = layers[layer][scrollTileCol][j] - 1;
							if (layer == 0) {
								GameCanvas.gfx.setColor(0x00000000);
								GameCanvas.gfx.fillRect(0, i, 16, 16);
							}
							if (scrollTile >= 0) {
								GameCanvas.gfx.drawImage(tiles[scrollTile], 0,
										i, 20);
							}
						} catch (Exception e) {
							System.out.println("diffX < 0  " + e);
						}
					}
					++j;
					i = i + 16;
				}

			} else {
				GameCanvas.gfx.setClip(240, 0, 16, 288);
				int j = 0;
				// column entering on the right, wrapped around the world width
				int x = scrollTileCol + (240 >> 4);
				if (x >= 55) {
					x -= 55;
				}

				for (int i = 0; i < 288 && scrollTileRow < GameScreen.worldRows;) {
					for (int layer = 0; layer < layers.length; ++layer) {
						try {
							int scrollTile = layers[layer][x][j] - 1;
							if (layer == 0) {
								GameCanvas.gfx.setColor(0x00000000);
								GameCanvas.gfx.fillRect(240, i, 16, 16);
							}
							if (scrollTile >= 0) {
								GameCanvas.gfx.drawImage(tiles[scrollTile],
										240, i, 20);
							}
						} catch (Exception e) {
							System.out.println("diffX > 0  " + e + "  "
									+ (scrollTileCol + 11) + "  " + j);
						}
					}
					++j;
					i = i + 16;
				}
			}
		}
		// Stored so the next call measures only the change since this render.
		prevX = cameraX;
		prevY = viewY;
	}

}
