/*
 * Drives the running game the way a player would, pressing keys on the emulator display, then
 * checks the game's scene number, fields, record stores and drawn pixels. Each test builds a fresh
 * game through Game.start, Game.atMenu or Game.playing. The @After method stops whichever MIDlet
 * the game field holds at that point. Play tests do not wait for real spawns: place,
 * killAtCrosshair, attackNow and offScreenSpawn write enemy slot 0 directly, then waitFor polls
 * until the game loop reacts.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One short test for each job the game offers, run through the game as MicroEmulator joins it. */
public class JobsTest {
    private Game game;

    @After
    public void stop() {
        // The field stays null if Game.start threw, and Game.stop only destroys its MIDlet if that
        // MIDlet is still current, so tests that already ended it are stopped harmlessly.
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void startShowsLoadingThenTitleWithMusic() throws Exception {
        game = Game.start();
        // display is a private field of the MIDlet, read by reflection.
        Display display = (Display) Game.get(game.midlet, "display");
        assertSame("the ad stand-in hands over to the canvas", game.canvas(), display.getCurrent());
        assertEquals("loading bar full", 10, Game.num(Game.get(game.canvas(), "initStep")));
        // The title music player is created asynchronously, so its field is polled for up to ten
        // seconds instead of being checked once.
        game.waitFor("the title music request", () -> Game.get(game.stat("GameCanvas", "soundPlayer"), "player") != null);
    }

    @Test
    public void menuMovesWithWrapAndOpensAndClosesScreens() throws Exception {
        game = Game.atMenu();
        // The six menu items are indexed 0 to 5 and selection wraps: UP from 0 gives 5, and DOWN
        // from 5 gives 0 again.
        game.press(Game.UP);
        assertEquals(5, menuIndex());
        game.press(Game.DOWN);
        assertEquals(0, menuIndex());
        game.press(Game.DOWN);
        game.press(Game.SELECT);
        assertEquals(21, game.scene());
        game.press(Game.BACK);
        // BACK first enters the closing animation, scene 16, so the scene is checked right away
        // and the menu is only awaited afterwards.
        assertEquals("closing animation", 16, game.scene());
        game.waitScene(2);
    }

    @Test
    public void optionsToggleAreSavedAndReadBackAtStart() throws Exception {
        game = Game.atMenu();
        open(1, 21);
        game.press(Game.SELECT);
        game.press(Game.DOWN);
        game.press(Game.SELECT);
        // Toggling the first two options must leave one int per record in the store, reading 1, 1
        // and 50.
        assertArrayEquals(new int[] {1, 1, 50}, storedSettings());
        // the next start's storage step reads them back
        game.setStat("GameCanvas", "soundOff", (byte) 0);
        game.setStat("GameCanvas", "hintOn", (byte) 3);
        // Rewinding initStep to 0 makes the single loadNextResource call repeat the first loading
        // step, so the flags can only return to 1 by being read from the store.
        Game.set(game.canvas(), "initStep", (byte) 0);
        game.call(game.canvas(), "loadNextResource");
        assertEquals(1, Game.num(game.stat("GameCanvas", "soundOff")));
        assertEquals(1, Game.num(game.stat("GameCanvas", "hintOn")));
    }

    @Test
    public void helpPagesStoryInstructionAndKeyControls() throws Exception {
        game = Game.atMenu();
        open(2, 6);
        // For help entries 0 to 2, the scenes are 18 to 20 and the last page indexes are 2, 2 and
        // 1.
        int[] scenes = {18, 19, 20};
        int[] lastPages = {2, 2, 1};
        for (int item = 0; item < 3; item++) {
            // The loop assumes each BACK leaves the help menu selection on its first entry.
            for (int i = 0; i < item; i++) {
                game.press(Game.DOWN);
            }
            game.press(Game.SELECT);
            assertEquals(scenes[item], game.scene());
            // Three DOWN presses exceed every entry's page count, so pageIndex must stop at the
            // last page rather than wrap; for example, the key controls entry stays at 1.
            for (int i = 0; i < 3; i++) {
                game.press(Game.DOWN);
            }
            assertEquals(lastPages[item], Game.num(Game.get(game.canvas(), "pageIndex")));
            game.press(Game.UP);
            assertEquals(lastPages[item] - 1, Game.num(Game.get(game.canvas(), "pageIndex")));
            game.press(Game.BACK);
            assertEquals("back to the help menu", 6, game.scene());
        }
        game.press(Game.BACK);
        game.waitScene(2);
    }

    @Test
    public void highScoresShowStoredTableBestFirst() throws Exception {
        game = Game.atMenu();
        // Scores are saved directly before the table is opened; the middle argument is passed as 0
        // in every call.
        game.call(game.canvas(), "saveScore", "AMY", 0, 900);
        game.call(game.canvas(), "saveScore", "BOB", 0, 1200);
        open(3, 5);
        String[] names = (String[]) Game.get(game.canvas(), "scoreNames");
        String[] values = (String[]) game.stat("GameCanvas", "scoreValues");
        // Names are stored padded to five characters, so BOB is followed by two spaces, and the
        // rows never filled read "0".
        assertEquals("BOB  ", names[0]);
        assertEquals("AMY  ", names[1]);
        assertArrayEquals(new String[] {"1200", "900", "0", "0", "0"}, values);
        game.press(Game.BACK);
        game.waitScene(2);
    }

    @Test
    public void aboutShowsItsText() throws Exception {
        game = Game.atMenu();
        open(4, 7);
        // The test takes a tempCount of 5 as meaning the about panel is fully open, then sleeps so
        // that a frame is painted before the pixels are sampled.
        game.waitFor("the about panel", () -> Game.num(Game.get(game.canvas(), "tempCount")) == 5);
        Thread.sleep(200);
        assertTrue("about text drawn", Game.pixels(0xd0d0d0, 20, 145, 210, 60) > 100);
        game.press(Game.BACK);
        game.waitScene(2);
    }

    @Test
    public void exitNoReturnsAndYesEndsTheMidlet() throws Exception {
        game = Game.atMenu();
        open(5, 9);
        game.press(Game.BACK);
        game.waitScene(2);
        // After BACK from the exit prompt the selection is expected to be on item 0 again, so UP
        // wraps to item 5 and SELECT reopens scene 9; if Exit stayed selected, UP would reach
        // About instead.
        game.press(Game.UP);
        game.press(Game.SELECT);
        assertEquals(9, game.scene());
        // Only a press is sent, because the left soft key on the prompt ends the MIDlet; the wait
        // passes once MIDletBridge reports another current MIDlet or none.
        game.display().keyPressed(Game.LEFT_SOFT);
        game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    }

    @Test
    public void newGameInEitherModeLoadsThenPlays() throws Exception {
        game = Game.atMenu();
        open(0, 17);
        game.press(Game.SELECT);
        // Choosing the first mode, DARK FALL, passes through loading scene 22 before reaching
        // play, scene 8; play state is 1.
        assertEquals("loading screen", 22, game.scene());
        game.waitScene(8);
        Object screen = game.screen();
        assertTrue((Boolean) Game.get(screen, "isDarkFall"));
        assertFalse((Boolean) Game.get(screen, "isSurvival"));
        assertEquals(1, Game.num(Game.get(screen, "state")));
        assertNotNull("world", Game.get(screen, "scroller"));
        Thread.sleep(200);
        // The screen is 240 by 320, so the crosshair is sampled around its centre at 120,160, and
        // the HUD in the bottom 56 rows.
        assertTrue("crosshair drawn", Game.pixels(0xff4444, 120, 160, 24, 20) > 0);
        assertTrue("HUD drawn", Game.pixels(0x303030, 0, 264, 240, 56) > 0);
        // The first MIDlet is ended before Game.playing launches a new one in SURVIVAL mode.
        game.stop();

        game = Game.playing(1);
        assertTrue((Boolean) Game.get(game.screen(), "isSurvival"));
        assertFalse((Boolean) Game.get(game.screen(), "isDarkFall"));
    }

    @Test
    public void playMovesCrosshairAndAShotKillsForScore() throws Exception {
        game = Game.playing(1);
        Object screen = game.screen();
        game.hold(Game.UP, 200);
        // The assertions take 120,160, the screen centre, as the crosshair's starting point.
        assertTrue(Game.num(Game.get(screen, "playerY")) < 160);
        game.hold(Game.RIGHT, 200);
        assertTrue(Game.num(Game.get(screen, "playerX")) > 120);
        // frameTypes has one entry per frame, so the last index seen while the slot is dying must
        // be the frame count minus 1.
        int deathFrames = ((byte[]) Game.get(game.sprite("zombieBDeathAnim"), "frameTypes")).length;
        assertEquals("the whole death animation plays", deathFrames - 1, killAtCrosshair());
        // One kill is worth 300 points.
        assertEquals(300, Game.num(Game.get(screen, "score")));
        assertEquals(1, Game.num(Game.get(screen, "zombiesKilled")));
    }

    @Test
    public void playReloadsWithKeyFiveAfterTheShotsRunOut() throws Exception {
        game = Game.playing(0);
        Object screen = game.screen();
        // Each wait lets firing clear, so the next SELECT counts as a new shot; after five shots,
        // reloading must be set.
        for (int shot = 0; shot < 5; shot++) {
            game.press(Game.SELECT);
            game.waitFor("the shot", () -> !(Boolean) Game.get(screen, "firing"));
        }
        assertTrue((Boolean) Game.get(screen, "reloading"));
        game.press(Game.SELECT);
        assertFalse("no shot while reloading", (Boolean) Game.get(screen, "firing"));
        // The character '5' equals the MIDP key code for the 5 key, which is 53.
        game.press('5');
        assertFalse((Boolean) Game.get(screen, "reloading"));
        // The reload counts once, and this count is what submitScore later charges against the
        // score.
        assertEquals(4, Game.num(Game.get(screen, "ammo")));
        assertEquals(1, Game.num(Game.get(screen, "reloadCount")));
    }

    @Test
    public void playPansWithFourAndSixWhileTheTimerRuns() throws Exception {
        game = Game.playing(0);
        game.hold('6', 300);
        int right = Game.num(game.stat("TileWorld", "cameraX"));
        assertTrue(right > 0);
        // The left pan is held twice as long, but it only needs to bring cameraX below the value
        // reached by panning right.
        game.hold('4', 600);
        assertTrue(Game.num(game.stat("TileWorld", "cameraX")) < right);
        game.waitFor("the timer", () -> Game.num(Game.get(game.screen(), "seconds")) >= 1);
    }

    @Test
    public void playMarksOffScreenSpawnsOnlyWithHintsOn() throws Exception {
        game = Game.playing(0);
        // A hintOn value of 1 turns hints off and 3 turns them on; the yellow band at y 50 to 70
        // is sampled twenty times, 30 ms apart, so that no arrow shows even briefly.
        game.setStat("GameCanvas", "hintOn", (byte) 1);
        offScreenSpawn();
        Thread.sleep(200);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(30);
            assertEquals("no arrow with hints off", 0, Game.pixels(0xffff00, 0, 50, 240, 20));
        }
        game.setStat("GameCanvas", "hintOn", (byte) 3);
        offScreenSpawn();
        // The spawn lies to the right, so the arrow is looked for in the 10 rightmost columns.
        game.waitFor("the edge arrow", () -> Game.pixels(0xffff00, 230, 50, 10, 20) > 0);
    }

    @Test
    public void playEnemyAttacksFillTheLifeTube() throws Exception {
        game = Game.playing(0);
        int before = Game.num(Game.get(game.screen(), "damage"));
        attackNow();
        // The attacker is placed out of the crosshair's reach, so the only way damage can rise is
        // through its attack.
        game.waitFor("the attack", () -> Game.num(Game.get(game.screen(), "damage")) > before);
    }

    @Test
    public void darkFallLevelsEndAtTheirKillCountsThenVictory() throws Exception {
        game = Game.playing(0);
        Object screen = game.screen();
        // The DARK FALL kill targets are 16, 22 and 28 for levels 0 to 2; setting zombiesKilled
        // one below a target lets a single kill end the level.
        int[] targets = {16, 22, 28};
        for (int level = 0; level < 3; level++) {
            Game.set(screen, "zombiesKilled", (short) (targets[level] - 1));
            killAtCrosshair();
            if (level < 2) {
                // State 5 lies between levels; SELECT returns to play, state 1, with level
                // advanced by one.
                game.waitFor("victory is near", () -> Game.num(Game.get(screen, "state")) == 5);
                game.press(Game.SELECT);
                assertEquals(1, Game.num(Game.get(screen, "state")));
                assertEquals(level + 1, Game.num(Game.get(screen, "level")));
            }
        }
        // After the third target the state becomes 2, and only once victoryAnim has finished does
        // SELECT return to the menu.
        game.waitFor("the victory screen", () -> Game.num(Game.get(screen, "state")) == 2);
        game.waitFor("the victory animation", () -> (Boolean) game.call(game.sprite("victoryAnim"), "isFinished"));
        game.press(Game.SELECT);
        assertEquals(2, game.scene());
    }

    @Test
    public void gameOverInSurvivalSavesANamedScore() throws Exception {
        game = Game.playing(1);
        Object screen = game.screen();
        killAtCrosshair();
        // A damage of 36 on a tube of 40 lets one attack end the game.
        Game.set(screen, "damage", 36);
        attackNow();
        game.waitFor("game over", () -> Game.num(Game.get(screen, "state")) == 3);
        // The bonus is the unfilled tube: for example, a damage of 38 gives 300 + 2 * 100 = 500;
        // damage is read after game over because the attack may add more than 4.
        int expected = 300 + (40 - Game.num(Game.get(screen, "damage"))) * 100;
        game.press(Game.SELECT);
        assertEquals("save prompt", 4, Game.num(Game.get(screen, "state")));
        game.press(Game.SELECT);
        assertEquals("name entry", 10, game.scene());
        game.press('2');
        game.press('2');
        // Two presses of key 2 within a second give B; LEFT_SOFT then clears the whole name, and
        // BACK with an empty name stays in scene 10.
        game.press(Game.LEFT_SOFT);
        game.press(Game.BACK);
        assertEquals("an empty name is not saved", 10, game.scene());
        game.press('2');
        game.press('2');
        // Key 2 twice cycles A to B, and key 3 then appends D because the key differs.
        game.press('3');
        assertEquals("BD", game.stat("GameCanvas", "nameInput"));
        game.press(Game.BACK);
        assertEquals(5, game.scene());
        // Saving opens the high scores, scene 5, with the new name padded to five characters on
        // top.
        assertEquals("BD   ", ((String[]) Game.get(game.canvas(), "scoreNames"))[0]);
        assertEquals("" + expected, ((String[]) game.stat("GameCanvas", "scoreValues"))[0]);
    }

    @Test
    public void pauseMenuSavesSettingsAndHidingPausesToo() throws Exception {
        game = Game.playing(0);
        game.press(Game.BACK);
        assertEquals(3, game.scene());
        game.press(Game.DOWN);
        game.press(Game.SELECT);
        game.press(Game.DOWN);
        game.press(Game.SELECT);
        game.press(Game.UP);
        game.press(Game.UP);
        game.press(Game.SELECT);
        assertEquals("resumed", 8, game.scene());
        // The keys above change two settings from the pause menu and return to play; the store
        // must then hold 1, 1 and 50.
        assertArrayEquals(new int[] {1, 1, 50}, storedSettings());

        Display display = (Display) Game.get(game.midlet, "display");
        // Showing another Displayable hides the canvas, which must send the game to the pause
        // scene on its own.
        display.setCurrent(new Form("call"));
        game.waitScene(3);
        display.setCurrent((Displayable) game.canvas());
        Thread.sleep(200);
        for (int i = 0; i < 3; i++) {
            game.press(Game.DOWN);
        }
        // With the canvas shown again, the fourth pause item leads to the main menu.
        game.press(Game.SELECT);
        assertEquals("main menu", 2, game.scene());
    }

    private int menuIndex() throws Exception {
        return Game.num(game.stat("GameCanvas", "menuSelectionIndex"));
    }

    /** From the main menu's first item, moves down to an item and opens it. */
    private void open(int item, int scene) throws Exception {
        // The step count assumes the main menu selection starts on item 0.
        for (int i = 0; i < item; i++) {
            game.press(Game.DOWN);
        }
        game.press(Game.SELECT);
        assertEquals(scene, game.scene());
    }

    private int[] storedSettings() throws Exception {
        // Opened without creation, so the call throws if the game never wrote its settings store.
        RecordStore store = RecordStore.openRecordStore((String) Game.get(game.canvas(), "settingsStoreName"), false);
        int[] values = new int[store.getNumRecords()];
        for (int i = 0; i < values.length; i++) {
            // Record IDs start at 1, so value i comes from record i + 1, read as a big-endian int.
            values[i] = new DataInputStream(new ByteArrayInputStream(store.getRecord(i + 1))).readInt();
        }
        store.closeRecordStore();
        return values;
    }

    /** Sets enemy slot 0 up as it is after a spawn, of the given kind and state, at x and y. */
    private void place(int kind, int state, int x, int y) throws Exception {
        // Enemies are kept in parallel arrays indexed by slot, and every helper here uses slot 0;
        // kind 1 with state 6 is used as a standing enemy, and kind 0 with state 3 as an attacking
        // one.
        Object screen = game.screen();
        ((int[]) Game.get(screen, "kind"))[0] = kind;
        ((byte[]) Game.get(screen, "slotStates"))[0] = (byte) state;
        ((short[]) Game.get(screen, "frameIndex"))[0] = 0;
        ((short[]) Game.get(screen, "enemyX"))[0] = (short) x;
        ((short[]) Game.get(screen, "enemyY"))[0] = (short) y;
        ((boolean[]) Game.get(screen, "active"))[0] = true;
    }

    /**
     * Puts a standing enemy under the crosshair, fires, and waits for its death to count; returns
     * the last death frame seen.
     */
    private int killAtCrosshair() throws Exception {
        Object screen = game.screen();
        int killed = Game.num(Game.get(screen, "zombiesKilled"));
        // Enemy positions are world coordinates, so the crosshair's screen x is offset by the
        // camera; the enemy goes 40 pixels below the crosshair's y.
        int x = Game.num(game.stat("TileWorld", "cameraX")) + Game.num(Game.get(screen, "playerX"));
        place(1, 6, x, Game.num(Game.get(screen, "playerY")) + 40);
        game.press(Game.SELECT);
        // A one-element array lets the lambda record the frame, since it cannot assign a local
        // variable.
        int[] frame = {-1};
        game.waitFor("the kill", () -> {
            if (((byte[]) Game.get(screen, "slotStates"))[0] == 4) {
                frame[0] = ((short[]) Game.get(screen, "frameIndex"))[0];
            }
            // The wait also ends when the state leaves 1, because a kill that reaches a level's
            // target switches the state, as darkFallLevelsEndAtTheirKillCountsThenVictory relies
            // on.
            return Game.num(Game.get(screen, "zombiesKilled")) > killed
                    || Game.num(Game.get(screen, "state")) != 1;
        });
        return frame[0];
    }

    /** Puts an enemy into its attack, away from the crosshair. */
    private void attackNow() throws Exception {
        // 300 pixels right of the camera is beyond the 240-pixel screen, so the crosshair cannot
        // hit the attacker.
        place(0, 3, Game.num(game.stat("TileWorld", "cameraX")) + 300, 200);
    }

    private void offScreenSpawn() throws Exception {
        // Slot 0 is marked pending with hideTicks cleared, 400 pixels right of the camera and so
        // off the screen's right edge, where the hint arrow is expected.
        Object screen = game.screen();
        ((short[]) Game.get(screen, "enemyX"))[0] = (short) (Game.num(game.stat("TileWorld", "cameraX")) + 400);
        ((short[]) Game.get(screen, "hideTicks"))[0] = 0;
        ((boolean[]) Game.get(screen, "pending"))[0] = true;
    }
}
