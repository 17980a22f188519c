/*
 * Checks the rules behind the jobs by calling the game's methods directly through Game.call and
 * Game.make, then reading fields, record stores and image pixels. One game is started in
 * @BeforeClass and shared by every test, and the canvas is cached once. Score ordering, multi-tap
 * name entry, settings storage, score submission, tile and palette decoding, animation frames and
 * world wrapping are each checked on crafted inputs. submit resets the scene to 1 after each
 * submission, and the settings test writes 0, 3 and 50 back at its end.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run on one started game sitting at its title screen. */
public class RulesTest {
    private static Game game;
    private static Object canvas;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start();
        canvas = game.canvas();
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    /**
     * Joins each name, trimmed of its padding, with its score, so rows compare as, for example, "D
     * 300".
     */
    private static String[] table() throws Exception {
        String[] names = (String[]) Game.get(canvas, "scoreNames");
        String[] values = (String[]) game.stat("GameCanvas", "scoreValues");
        String[] rows = new String[5];
        for (int i = 0; i < 5; i++) {
            rows[i] = names[i].trim() + " " + values[i];
        }
        return rows;
    }

    @Test
    public void scoreTableKeepsBestFirstEqualAboveAndDropsTheLast() throws Exception {
        game.call(canvas, "saveScore", "A", 0, 100);
        // B ties with A and ends up above it, so a new entry goes ahead of an equal score.
        game.call(canvas, "saveScore", "B", 0, 100);
        game.call(canvas, "saveScore", "C", 0, 50);
        game.call(canvas, "saveScore", "D", 0, 300);
        game.call(canvas, "saveScore", "E", 0, 10);
        assertArrayEquals(new String[] {"D 300", "B 100", "A 100", "C 50", "E 10"}, table());
        // F's 5 is below the last row's 10, so the table is unchanged; G's 200 then pushes E off
        // the end.
        game.call(canvas, "saveScore", "F", 0, 5);
        assertArrayEquals("a low score changes nothing",
                new String[] {"D 300", "B 100", "A 100", "C 50", "E 10"}, table());
        game.call(canvas, "saveScore", "G", 0, 200);
        assertArrayEquals(new String[] {"D 300", "G 200", "B 100", "A 100", "C 50"}, table());
        // loadScores reads the table back from the record store, so the rows must survive the
        // reload.
        game.call(canvas, "loadScores");
        assertArrayEquals("kept in the record store",
                new String[] {"D 300", "G 200", "B 100", "A 100", "C 50"}, table());
    }

    private static String type(int key) throws Exception {
        // Calls handleTextKey directly, without key events, so the repeat timing depends only on
        // lastKeyTime.
        game.call(canvas, "handleTextKey", key);
        return (String) game.stat("GameCanvas", "nameInput");
    }

    @Test
    public void multiTapCyclesWithinASecondAppendsOnNewKeysAndStopsAtFive() throws Exception {
        game.setStat("GameCanvas", "nameInput", "");
        // Clearing lastKeyCode makes the first press start a new letter instead of cycling.
        game.setStat("GameCanvas", "lastKeyCode", 0);
        assertEquals("A", type('2'));
        assertEquals("B", type('2'));
        assertEquals("C", type('2'));
        // The calls follow one another within a second, so key 2 cycles A, B and C and then wraps;
        // key 7 carries four letters, P to S.
        assertEquals("wraps", "A", type('2'));
        assertEquals("AP", type('7'));
        type('7');
        type('7');
        assertEquals("AS", type('7'));
        assertEquals("wraps after four", "AP", type('7'));
        // Moving lastKeyTime 1.5 seconds back exceeds the one-second window, so the same key
        // appends a new P.
        game.setStat("GameCanvas", "lastKeyTime", System.currentTimeMillis() - 1500);
        assertEquals("a slow repeat appends", "APP", type('7'));
        assertEquals("APPW", type('9'));
        assertEquals("APPWD", type('3'));
        assertEquals("the last letter still cycles", "APPWE", type('3'));
        // At five letters, a repeat of the same key still cycles the last letter, but a new key is
        // ignored; CLEAR then removes one letter and LEFT_SOFT clears them all.
        assertEquals("five letters at most", "APPWE", type('9'));
        assertEquals("APPW", type(Game.CLEAR));
        assertEquals("", type(Game.LEFT_SOFT));
    }

    @Test
    public void settingsStartAsDefaultsAndAreOverwrittenInPlace() throws Exception {
        RecordStore store = RecordStore.openRecordStore((String) Game.get(canvas, "settingsStoreName"), false);
        // The store is opened without creation and must already hold three records from the game's
        // start.
        assertEquals(3, store.getNumRecords());
        store.closeRecordStore();
        game.call(canvas, "saveSettings", new int[] {1, 1, 70});
        store = RecordStore.openRecordStore((String) Game.get(canvas, "settingsStoreName"), false);
        assertEquals("one record a setting, still", 3, store.getNumRecords());
        store.closeRecordStore();
        game.setStat("GameCanvas", "soundOff", (byte) 0);
        game.setStat("SoundPlayer", "playCount", 0);
        // Both flags and playCount are zeroed first, so the values 1, 1 and 70 can only come from
        // the records, in that order.
        game.call(canvas, "readSettings");
        assertEquals(1, Game.num(game.stat("GameCanvas", "soundOff")));
        assertEquals(1, Game.num(game.stat("GameCanvas", "hintOn")));
        assertEquals(70, Game.num(game.stat("SoundPlayer", "playCount")));
        // The settings are written back as 0, 3 and 50 for whatever runs afterwards.
        game.call(canvas, "saveSettings", new int[] {0, 3, 50});
    }

    /**
     * Fills the last table row and the game-over fields, then calls submitScore; it returns the
     * final score if the state moved to 4, the save prompt, and -1 otherwise, then resets the
     * scene to the title.
     */
    private static int submit(int score, int reloads, int damage, String last) throws Exception {
        Object screen = game.screen();
        ((String[]) game.stat("GameCanvas", "scoreValues"))[4] = last;
        Game.set(screen, "score", score);
        Game.set(screen, "reloadCount", reloads);
        Game.set(screen, "damage", damage);
        Game.set(screen, "state", (byte) 3);
        game.call(screen, "submitScore");
        int result = Game.num(Game.get(screen, "state")) == 4 ? Game.num(Game.get(screen, "score")) : -1;
        game.setStat("GameCanvas", "scene", (byte) 1);
        return result;
    }

    @Test
    public void submitScoreAddsUnfilledTubeLessReloadsAndPromptsFromTheLastEntry() throws Exception {
        // The tube holds 40 and each reload costs 10: 400 - 2 * 10 + (40 - 30) * 100 = 1380.
        assertEquals(400 - 20 + 1000, submit(400, 2, 30, "500"));
        // A damage of 35 gives a score of 500, which equals the last entry and so still prompts;
        // one reload makes it 490, which is below.
        assertEquals("reaching the last entry is enough", 500, submit(0, 0, 35, "500"));
        assertEquals("below the last entry", -1, submit(0, 1, 35, "500"));
        // A last entry that does not read as a number prompts for nothing, even at 900 + 4000.
        assertEquals("an unreadable table", -1, submit(900, 0, 0, "x"));
    }

    @Test
    public void tilesAreCutFromTheArchiveAndDecodedByTheHost() throws Exception {
        // A String target makes Game.call invoke a static method; the archive must yield four 16
        // by 16 tiles, and each tile's bottom-right pixel is compared.
        Object[] tiles = (Object[]) game.call("PngTileLoader", "loadTiles", "main4", (short) 16, (short) 16);
        assertEquals(4, tiles.length);
        int[] pixel = new int[1];
        int[] expected = {0xff1e1e50, 0xff462d14, 0xff787878, 0xff1e5a1e};
        for (int i = 0; i < 4; i++) {
            Image tile = (Image) tiles[i];
            assertEquals(16, tile.getWidth());
            assertEquals(16, tile.getHeight());
            tile.getRGB(pixel, 0, 1, 15, 15, 1, 1);
            assertEquals(expected[i], pixel[0]);
        }
        Image sky = (Image) ((Object[]) game.call("PngTileLoader", "loadTiles", "sky.png", (short) 16, (short) 16))[0];
        sky.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The top-left pixel of sky.png must be fully transparent.
        assertEquals("the transparent index", 0, pixel[0] >>> 24);
    }

    @Test
    public void paletteCutsChannelsToFourBitsAndClearsTheTransparentIndex() throws Exception {
        // The palette reads the transparent index 1, the big-endian byte length 6 and two colours;
        // the colour C8 40 1F keeps the high nibbles with alpha F, giving 0xFC41, and colour 1
        // gets alpha 0, giving 0x0FFF.
        byte[] data = {1, 0, 6, (byte) 0xC8, 0x40, 0x1F, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                2, 3, 1, 2, 1, 9, 8, 7, 6, 5, 4, 3};
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        short[] palette = (short[]) game.call("SpriteDataReader", "readPalette", in);
        assertArrayEquals(new short[] {(short) 0xFC41, 0x0FFF}, palette);
        // The rest of the stream must read as two parts, of 6 bytes and of the single byte 3.
        byte[][] parts = (byte[][]) game.call("SpriteDataReader", "readSpriteData", in);
        assertEquals(6, parts[0].length);
        assertArrayEquals(new byte[] {3}, parts[1]);

        byte[] large = new byte[3 + 200 * 3];
        // 150 is stored in a byte as a negative value, so it must be read unsigned for slot 150,
        // and not 149, to lose its alpha; the length 600 is split into a high and a low byte.
        large[0] = (byte) 150;
        large[1] = (byte) (200 * 3 >> 8);
        large[2] = (byte) (200 * 3);
        palette = (short[]) game.call("SpriteDataReader", "readPalette",
                new DataInputStream(new ByteArrayInputStream(large)));
        assertEquals("a transparent index past 127", 0, palette[150] >>> 12 & 0xF);
        assertEquals(0xF, palette[149] >>> 12 & 0xF);
    }

    private static Object anim(boolean loop) throws Exception {
        // Matched by argument count, so this is the two-argument constructor taking a resource
        // path and a loop flag.
        return game.make("AnimatedSprite", "/Plus/plushit.anim1", loop);
    }

    @Test
    public void animationsAdvanceAndEitherFinishOnTheLastFrameOrLoop() throws Exception {
        Object once = anim(false);
        for (int i = 0; i < 2; i++) {
            game.call(once, "advance");
            assertFalse((Boolean) game.call(once, "isFinished"));
        }
        game.call(once, "advance");
        // This animation has three frames: the third advance finishes it on frame 2, and reset
        // returns it to frame 0.
        assertTrue((Boolean) game.call(once, "isFinished"));
        assertEquals("stays on the last frame", 2, Game.num(Game.get(once, "currentFrame")));
        game.call(once, "reset");
        assertFalse((Boolean) game.call(once, "isFinished"));
        assertEquals(0, Game.num(Game.get(once, "currentFrame")));

        Object looping = anim(true);
        for (int i = 0; i < 3; i++) {
            game.call(looping, "advance");
        }
        // With looping on, three advances wrap back to frame 0 and it never finishes.
        assertEquals(0, Game.num(Game.get(looping, "currentFrame")));
        assertFalse((Boolean) game.call(looping, "isFinished"));
    }

    @Test
    public void worldColumnsWrapBothWaysWhilePanningAndKeepEveryTile() throws Exception {
        Object world = game.make("TileWorld");
        Image screen = Image.createImage(240, 320);
        game.call(world, "setCamera", 0, 0);
        game.call(world, "paint", screen.getGraphics());
        game.call(world, "setCamera", -16, 0);
        game.call(world, "paint", screen.getGraphics());
        // The camera moves one 16-pixel tile left of column 0, which wraps to column 54, that is,
        // modulo 55 columns.
        assertEquals("left of column 0 is column 54", 54, Game.num(Game.get(world, "scrollTileCol")));
        Image buffer = (Image) game.stat("GameCanvas", "rackImage");
        int[] pixel = new int[1];
        buffer.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // rackImage is the shared buffer that the world paints its columns into; the colour
        // matches the first tile cut from the tile archive in the test above.
        assertEquals("tile value 1 drawn on the new column", 0xff1e1e50, pixel[0]);
        game.call(world, "setCamera", 0, 0);
        game.call(world, "paint", screen.getGraphics());
        assertEquals(0, Game.num(Game.get(world, "scrollTileCol")));
        // The buffer reaches past the 240-pixel screen, and x 240 holds the column entering from
        // the right.
        buffer.getRGB(pixel, 0, 1, 240, 0, 1, 1);
        assertEquals("and on the column entering on the right", 0xff1e1e50, pixel[0]);
    }
}
