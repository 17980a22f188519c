/*
 * Runs a MIDP game's whole screen flow on one canvas. A thread started in the constructor repaints
 * at a per-scene frame delay, and while the static scene is 0 or 22 it also runs one
 * resource-loading step per frame. paint and keyPressed both switch on scene, so each screen is a
 * draw method paired with a key branch, and setting scene in either place moves the whole UI.
 * Sprite frames, palettes and sizes sit in static arrays indexed by bin id and reach the gameplay
 * screen through drawSprite and drawSpriteFrame. Scores and settings live in two record stores
 * that are read at start-up and rewritten on every change.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main canvas: resource loading, menus, pause screen, name entry, high scores and settings storage.
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Passed unchanged to every AnimatedSprite draw call, alongside the per-bin arrays below.
     */
    static short[] sharedSpriteTable;
    /**
     * Frame data per bin, indexed by the bin ids below (0 to BIN_ID_COUNT-1) and filled by
     * loadBinary. spritePalettes and spriteSizes use the same index, so allocateArrays must create
     * all three before any load.
     */
    static byte[][][] spriteData;
    static short[][] spritePalettes;
    static byte[][][] spriteSizes;

    /**
     * Resource paths without an extension; loadSprites appends ".anim1" and builds one
     * AnimatedSprite per entry, so an entry's position is its anim id. Entries 19 to 25 are the
     * interface animations that unloadSprites and loadGameSprites drop and rebuild as one block.
     * Inserting or removing an entry shifts those bounds and every anim constant below.
     */
    static final String[] animNames = {
        "/Zombie1/zom1emit",
        "/Zombie1/zom1walk",
        "/Zombie1/zom1hit",
        "/Zombie1/zom1blastsmall",

        "/Zombie2/zom2_emit",
        "/Zombie2/zom2hool",
        "/Zombie2/zom2_back",
        "/Zombie2/zom2_spitdone",
        "/Zombie2/zom2_dead",

        "/Zombie3/zom3_static",
        "/Zombie3/zom3_dwelling",
        "/Zombie3/zom3_hit",
        "/Zombie3/zom3_blast",

        "/Spirit1/zom4emit",
        "/Spirit1/zom4dwell",
        "/Spirit1/zom4hit",
        "/Spirit1/zom4suckbigwithoutcross2",
        "/Spirit1/zom4sucksmallwithoutcross",

        "/Plus/plushit",
        "/Interface/console",
        "/Interface/menu",
        "/Interface/menutosymbol",
        "/Interface/openscreen",
        "/Interface/opentomenu",
        "/Interface/symbolstaticfinal",
        "/Interface/opentosymbol",
        "/Lose/loseanim2",
        "/Lose/dropsanim2",
        "/Win/winanimdone1",
        "/Win/winanimdone2",
        "/Lose/anyattackanim2",
        "/Indicator/indicatoranim",
        "/Plus/onlycross"
    };

    static final int ANIM_ID_COUNT = animNames.length;

    /**
     * One sprite per animNames entry, at the same index. Entries 19 to 25 are null between
     * unloadSprites and loadGameSprites, and drawSprite catches the exception a draw of them
     * raises.
     */
    static AnimatedSprite[] sprites;

    /**
     * Binary sprite sheets that loadBinary reads with ".bin" appended; an entry's position is the
     * bin id passed with an anim id to the draw calls. Each anim must be drawn with the bin it
     * belongs to.
     */
    static final String[] binNames = {
        "/Zombie1/zom1bin",
        "/Zombie2/zom2_bin",
        "/Zombie3/zom3_bin",
        "/Spirit1/zom4_bin",
        "/Plus/crosshit_bin",
        "/Interface/con_men",
        "/Lose/losebin",
        "/Win/winbin",
        "/Indicator/indicatorbin"};
    static final int BIN_ID_COUNT = binNames.length;

    /**
     * 0 means sound on and any other value means off; stored as the first settings record and
     * toggled on the pause and options screens.
     */
    static byte soundOff = 0;

    // indices into animNames
    static byte zombieARiseAnim = 0;
    static byte zombieAWalkAnim = 1;
    static byte zombieAAttackAnim = 2;
    static byte zombieADeathAnim = 3;
    static byte zombieBRiseAnim = 4;
    static byte zombieBIdleAnim = 5;
    static byte zombieBFloatAnim = 6;
    static byte zombieBAttackAnim = 7;
    static byte zombieBDeathAnim = 8;
    static byte zombieCDescendAnim = 9;
    static byte zombieCHoverAnim = 10;
    static byte zombieCAttackAnim = 11;
    static byte zombieCDeathAnim = 12;
    static byte zombieDAppearAnim = 13;
    static byte zombieDSwingAnim = 14;
    static byte zombieDAttackAnim = 15;
    static byte zombieDDeathAnim = 16;
    static byte shotAnim = 18;
    /**
     * animMenu, animOpenScreen and animOpenToMenu fall inside the 19-25 interface block, so they
     * can only be drawn while loadGameSprites' data is loaded, which is on the menus and not
     * during gameplay.
     */
    static byte animMenu = 20;
    static byte animOpenScreen = 22;
    static byte animOpenToMenu = 23;
    static byte gameOverAnim = 26;
    static byte faceAnim = 27;
    static byte victoryAnim = 28;
    static byte victoryEndAnim = 29;
    static byte arrowAnim = 31;
    static byte crosshairAnim = 32;

    // indices into binNames
    static byte zombieASheet = 0;
    static byte zombieBSheet = 1;
    static byte zombieCSheet = 2;
    static byte zombieDSheet = 3;
    static byte playerSheet = 4;
    /**
     * Bin of the interface block; unloadSprites releases it together with anims 19-25.
     */
    static byte binInterface = 5;
    static byte gameOverSheet = 6;
    static byte victorySheet = 7;
    static byte arrowSheet = 8;

    /**
     * Step counter for loadNextResource; the logo screen's progress bar also reads it.
     */
    byte initStep;
    /**
     * Step counter for loadNextImage and for drawLoadingScreen's bar; it goes back to 0 when
     * in-game loading finishes, so the next game loads again from step 0.
     */
    byte imgIndex;
    /**
     * Current screen; paint, keyPressed, keyReleased and run all switch on it. 0 logo and loader,
     * 1 start, 2 main menu, 3 pause, 5 high scores, 6 help, 7 about, 8 gameplay, 9 exit confirm,
     * 10 name entry, 16 closing animation, 17 mode choice, 18 story, 19 instructions, 20 key
     * controls, 21 options, 22 in-game loader; 13 and 14 draw nothing.
     */
    static byte scene;
    /**
     * Highlighted row in whichever list the current scene shows. Each key branch wraps it within
     * that list's size, and most scene changes reset it to 0 so the next list starts at its top.
     */
    static byte menuSelectionIndex;
    /**
     * Fixed at 240 by 320 in the constructor rather than read from the canvas; every layout
     * constant in the draw methods assumes these sizes.
     */
    static int gameWidth;
    static int gameHeight;
    Thread gameThread;
    Font commonFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font boldFgFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    GameMidlet midlet;
    Image logo;
    Image publisherLogo;
    static Image[] forImages = new Image[5];
    static Image tranImg;
    static Image titleImg;
    static Image hudImage;
    static Image helpButtonsImage;
    static Image exitTitleImg;
    static Image pHorzImg;
    static Image pVertImg;
    static Image spareImage;
    static Image lifeTubeImage;
    static Image barImage1;
    static Image barImage2;
    static Image barImage3;
    static Image barImage4;
    static Image barImage5;
    static Image lifeLetteringImage;
    static Image timerInBetweenImage;
    static Image hitcounterDigit;
    static Image timerDigit;
    static Image optionsTitleImg;
    /**
     * Created at loader step 1; in scene 8 all drawing and most keys go to it.
     */
    GameScreen gameScreen;
    static SoundPlayer soundPlayer;
    /**
     * Pause menu labels. SOUND and HINT get " ON " or " OFF" appended at draw time, and the order
     * must match keyPressed scene 3: 0 resume, 1 sound, 2 hint, 3 main menu.
     */
    String[] gameplayItems = {"RESUME", "SOUND ", "HINT  ", "MAIN MENU"};
    /**
     * The main menu buttons are drawn from buttonsImg, not as text, so drawMainMenu only uses this
     * array's length; the order must match menuX and its neighbours and keyPressed scene 2.
     */
    String[] menuItems = {"New Game", "Music is ", "Instructions", "High Scores", "About", "Exit"};
    String[] modeItems = {"DARK FALL", "SURVIVAL"};
    String[] optionsItems = {"SOUND", "HINTS"};
    String[] instructionItems = {"STORY", "INSTRUCTION", "KEY CONTROLS"};
    /**
     * Only index 3 ("BACK") is drawn, as the right soft-key label on the paged help screens.
     */
    String[] instructionDetails = {"PRESS KEY 5", "PRESS ANY KEY", "SELECT", "BACK", "MENU", "RESET"};
    String[] aboutText = {"          FRIGHT NITE V 1.1.1 ", "   FOR MORE INFO. AND FEEDBACK", "   EMAIL AT SUPPORT@STUDIO.EXAMPLE", "               \u00a9 STUDIO 2006."};
    /**
     * drawStory shows seven lines per page, so pages 0, 1 and 2 cover entries 0-6, 7-13 and 14-18.
     */
    String[] storyText = {"ZOMBIES ARE BACK FROM THE DEAD ", "AND THEY ARE HUNGRY FOR HUMAN", "FLESH. THEY WILL DO ANYTHING,", "JUST ANYTHING TO HAVE IT !!!", "YOU ARE THE CHOSEN ONE AND SO", "YOU HAVE BEEN SENT TO", "EXTERMINATE THESE FILTHY  ", "ZOMBIES. WIPE OUT THEIR", "EXISTENCE FROM THE  EARTH BY", "USING THE HOLY PORTION. ALSO", "TRAP DOWN THE FLYING EVIL", "SPIRITS THAT ARE CURSED. USE", "THE POINTER TO KILL AND SEARCH", "FOR MORE, IF YOU SPOT ANY OR ", "PERCEIVE A SOUND JUST SHOOT ", "DONT WAIT LONG OR YOU WILL", "BE DEAD..... ", "KILL THESE HORRID DEMONS ", "BEFORE THEY ENSLAVE U!! "};
    /**
     * drawInstruction shows six lines per page, and keyPressed caps pageIndex at 2, so page 2
     * shows entries 12-17.
     */
    String[] instructionText = {"THE GAME CONSISTS OF TWO MODES",
    "SURVIVAL AND DARK FALL.", " ", "   SURVIVAL MODE-",
    "ITS THE LONGEST NIGHT IN HISTORY",
    "OF MANKIND. THEY ARE OUT IN THE",
    "OPEN AND THEY ARE NOT ONE, NOT", "TWO BUT MILLIONS OF THEM. YOUR ",
    "ONLY MOTIVE IS TO KILL THEM, THE",
    "MORE YOU KILL AND LONGER YOU", "SURVIVE BETTER WOULD BE YOUR",
    "CHANCE TO SAVE THE HUMAN RACE.",
    "    DARKFALL-",
    "IT IS DIVIDED INTO EASY, MEDIUM ",
    "AND HARD, HAVING TARGETS OF",
    "16, 22 AND 28 RESPECTIVELY USE",
    "THE HOLY PORTION WISELY AND TAKE",
    "CARE OF THE HEALTH.", " "};
    // glyph positions and widths of the letters A.. in the bitmap font
    static short[] charOffsets = {
        0, 8, 15, 22, 30, 37, 43, 51, 58, 61, 67, 75, 81, 90, 98, 106, 113, 121, 127, 135,
        141, 148, 155, 164, 172, 178, 188, 194, 201, 208, 215, 222, 230, 244, 251, 260, 259, 265};
    static short[] charWidths = {
        6, 5, 6, 6, 5, 6, 6, 6, 3, 5, 7, 5, 8, 7, 6, 6,
        6, 6, 6, 6, 6, 6, 9, 7, 6, 7, 7, 6, 6, 6, 6, 6,
        5, 6, 5, 6, 5, 3, 2};
    static Graphics gfx;
    static Image fontImg;
    static Image pressKeyImage;
    static Image reloadImage;
    static Image rackImage;
    static Image buttonsImg;
    static Image openImg;
    static Image helpTitleImg;
    static Image highScoreTitleImg;
    static Image aboutTitleImg;
    static Image modeTitleImg;

    int textColor = 0xffffff;
    /**
     * Key codes that keyPressed compares against: selectKey picks an item and backKey leaves a
     * screen. handleTextKey tests the same two values directly as -6 and -7.
     */
    byte selectKey = -6;
    byte backKey = -7;
    /**
     * Set by the first start-screen paint once background music has started, so later paints do
     * not start it again; it is set only there.
     */
    boolean soundFlag = false;

    /**
     * Rectangle of each main menu button, indexed like menuItems; drawMainMenu moves each one by
     * +29 in x and +36 in y.
     */
    short[] menuX = {49, 49, 15, 89, 21, 98};
    short[] menuY = {61, 80, 99, 99, 133, 133};
    short[] menuWidth = {77, 77, 72, 72, 57, 57};
    short[] menuHeight = {16, 16, 17, 17, 19, 19};
    /**
     * Position of each button's normal image inside buttonsImg. Inside the button's clip the sheet
     * is drawn shifted by (-scrollX, -scrollY). Item 1: the clip starts at y 116 and the sheet is
     * drawn at 116-17 = 99, so sheet row 17 is what shows.
     */
    short[] menuScrollX = {0, 0, 0, 0, 0, 0};
    short[] menuScrollY = {0, 17, 34, 53, 71, 91};

    /**
     * The same rectangles for the selected variant, which is painted over the normal image.
     */
    short[] highlightX = {49, 49, 15, 89, 21, 98};
    short[] highlightY = {61, 80, 100, 100, 133, 133};
    short[] highlightWidth = {77, 77, 72, 72, 57, 57};
    short[] highlightHeight = {16, 16, 17, 17, 19, 19};
    /**
     * Selected variants lie to the right of the normal ones in buttonsImg. Item 0's x offset of 78
     * means its highlight is the 77-wide cell that starts at sheet column 78.
     */
    short[] highlightScrollX = {78, 78, 73, 73, 58, 58};
    short[] highlightScrollY = {0, 17, 34, 53, 71, 91};

    byte pressKeyOffset = 0;
    /**
     * Counts main menu paints, up to 16; buttons are drawn only once it reaches 16.
     */
    int buttonDelay = 0;
    /**
     * On each main menu paint fadeParam rises by 2 and fadeOffset falls by 2, until fadeParam
     * reaches 30. Choosing a menu item puts both back to 0 and 30.
     */
    byte fadeParam;
    byte fadeOffset = 30;
    /**
     * Horizontal offset of the selected row's text, changed by one step per paint in the direction
     * given by isBlinkingDown. Every list screen shares it, so its value carries from one screen
     * to the next.
     */
    int blinkingCounter = 0;
    boolean isBlinkingDown = false;
    // 3 = hints on, 1 = hints off
    static byte hintOn = 3;
    /**
     * Current page of the story, instruction or key-control screen; the help menu sets it to 0
     * when it opens one of them.
     */
    int pageIndex = 0;
    /**
     * Frame counter for the panel animations. Panel screens count it up to 5 and stop;
     * drawBackToMenu counts it to 6 and resets it to 0. Callers set it to 0 before switching to
     * scene 16.
     */
    int tempCount = 0;
    /**
     * Paint counter for the name-entry cursor; drawEnterName wraps it once it reaches 30.
     */
    byte cursorBlink;
    /**
     * The typed name. cycleLetter uppercases it and appends only while it has fewer than 5
     * characters.
     */
    static String nameInput = "";
    /**
     * Time and code of the last multi-tap key press. Pressing the same key again within 1000 ms
     * cycles the last letter instead of adding a new one.
     */
    static long lastKeyTime = 0L;
    static int lastKeyCode = 0;
    /**
     * Index into keyChars of the letter currently shown as the last character of nameInput.
     */
    static int currentChar;
    static String keyChars = "";
    /**
     * Settings in store order: [0] soundOff, [1] hintOn, [2] SoundPlayer.playCount, written as
     * record ids 1 to 3. Static initializers run before instance fields, so settingsCount is
     * already 3 when this array is created.
     */
    int[] settings = new int[settingsCount];
    long frameStart;
    long frameEnd;
    long frameTime;
    /**
     * Target milliseconds per frame; run chooses it on every pass, and 1 only holds before the
     * first pass.
     */
    static int frameDelay = 1;
    /**
     * Number of high-score rows, and of records the score store must hold (ids 1 to 5).
     */
    static byte scoreCount = 5;
    static byte settingsCount = 3;
    /**
     * Parsed score table with row 0 the highest; loadScores refills it from the store after each
     * change.
     */
    String[] scoreNames = new String[5];
    String[] scoreLevels = new String[5];
    static String[] scoreValues = new String[5];
    /**
     * Rows written into a new score store; each one becomes "------;0;0".
     */
    String[] defaultNames = {"------", "------", "------", "------", "------"};
    String[] defaultLevels = {"0", "0", "0", "0", "0"};
    String[] defaultScores = {"0", "0", "0", "0", "0"};
    /**
     * Default store names. initStorage replaces both, using names built from the MIDlet-Name
     * property, before any store is opened.
     */
    String scoreStoreName = "rRecords9";
    private RecordStore scoreStore;
    String settingsStoreName = "rSettings9";
    /**
     * Settings written into a new store: sound on (0), hints on (3), playCount 50.
     */
    int[] defaultSettings = {0, 3, 50};
    private RecordStore settingsStore;

    public GameCanvas(GameMidlet midlet) {
        // The two logos load before the thread starts because scene 0 draws the logo while
        // loadNextResource runs. A failed load is only logged and leaves the image null.
        this.midlet = midlet;
        gameWidth = 240;
        gameHeight = 320;

        try {
            logo = Image.createImage("/logo.png");
            publisherLogo = Image.createImage("/maujlogo _60.png");
        } catch (Exception e) {
            log("eror in loading images 11" + e);
        }
        setFullScreenMode(true);
        (gameThread = new Thread(this)).start();
        scene = 0;
    }

    // Loads one step of the start-up resources per call.
    final void loadNextResource() {
        // run calls this once per frame while scene is 0. Each call does at most one step and
        // returns, so the logo screen repaints between steps and its bar grows with initStep. The
        // order matters: storage and settings come first, then GameScreen and SoundPlayer, and
        // allocateArrays at step 3 must run before step 4 fills the arrays it creates.
        try {
            if (initStep == 0) {
                // The store names are the MIDlet-Name property plus fixed suffixes, so MIDlets
                // with different names keep separate records. initStep advances only after this
                // call returns, so an exception escaping it would repeat this step on the next
                // frame.
                initStorage(midlet.getAppProperty("MIDlet-Name") + "da756",
                        midlet.getAppProperty("MIDlet-Name") + "sa734");
                initStep++;
                return;
            }
            if (initStep == 1) {
                // From here on each step advances initStep before doing its work. An exception is
                // logged below, and the next frame moves on to the next step with that resource
                // still null.
                initStep++;
                gameScreen = new GameScreen();
                return;
            }
            if (initStep == 2) {
                initStep++;
                soundPlayer = new SoundPlayer();
                return;
            }
            if (initStep == 3) {
                initStep++;
                fontImg = Image.createImage("/horrorfont.png");
                titleImg = Image.createImage("/title240x320.png");
                tranImg = Image.createImage("/tranimage.png");
                allocateArrays();
                return;
            }
            if (initStep == 4) {
                initStep++;
                loadSprites();
                return;
            }
            // Steps 5 to 9 only advance the counter, which moves the progress bar through five
            // more frames.
            if (initStep == 5) {
                initStep++;
                return;
            }
            if (initStep == 6) {
                initStep++;
                return;
            }
            if (initStep == 7) {
                initStep++;
                return;
            }
            if (initStep == 8) {
                initStep++;
                return;
            }
            if (initStep == 9) {
                initStep++;
                return;
            }
            // Step 10 does not advance initStep. It switches to the start screen, after which run
            // stops calling this method.
            if (initStep == 10) {
                scene = 1;
            }
            return;
        } catch (Exception ex) {
            log("error loading resource at " + initStep + "\n" + ex);
        }
    }

    // Loads one step of the in-game images per call.
    final void loadNextImage() {
        // run calls this once per frame while scene is 22, which is set when a game mode is
        // picked. Each call does one step, so drawLoadingScreen's bar moves with imgIndex. The
        // menu sprites are freed first, the HUD images follow in groups, and the last step starts
        // gameplay.
        try {
            if (imgIndex == 0) {
                imgIndex++;
                // The interface sprites are freed before any HUD image is created, so the two sets
                // are never held at the same time.
                unloadSprites();
                return;
            }
            if (imgIndex == 1) {
                imgIndex++;
                lifeLetteringImage = Image.createImage("/lifelettering.png");
                Image.createImage("/timerskull.png");
                timerInBetweenImage = Image.createImage("/timerinbetween.png");
                hitcounterDigit = Image.createImage("/hitcounterdigits.png");
                timerDigit = Image.createImage("/timerdigits.png");
                return;
            }
            if (imgIndex == 2) {
                imgIndex++;
                Image.createImage("/blankrack.png");
                reloadImage = Image.createImage("/relaod.png");
                pressKeyImage = Image.createImage("/presskey-5.png");
                pHorzImg = Image.createImage("/pausescreen_horizontal.png");
                pVertImg = Image.createImage("/pausescreen-vertical.png");
                return;
            }
            if (imgIndex == 3) {
                imgIndex++;
                forImages[0] = Image.createImage("/for1.png");
                forImages[1] = Image.createImage("/for2.png");
                forImages[2] = Image.createImage("/for3.png");
                forImages[3] = Image.createImage("/for4.png");
                forImages[4] = Image.createImage("/for5.png");
                barImage5 = Image.createImage("/b5.png");
                return;
            }
            if (imgIndex == 4) {
                imgIndex++;
                return;
            }
            if (imgIndex == 5) {
                imgIndex++;
                return;
            }
            if (imgIndex == 6) {
                imgIndex++;
                lifeTubeImage = Image.createImage("/lifetube.png");
                barImage1 = Image.createImage("/b1.png");
                barImage2 = Image.createImage("/b2.png");
                barImage3 = Image.createImage("/b3.png");
                barImage4 = Image.createImage("/b4.png");
                hudImage = Image.createImage("/02.png");
                return;
            }
            if (imgIndex == 7) {
                imgIndex++;
                return;
            }
            if (imgIndex == 8) {
                imgIndex++;
                // The TileWorld is kept from one game to the next; only the first game creates it.
                if (gameScreen.scroller == null) {
                    gameScreen.scroller = new TileWorld();
                }
                return;
            }
            if (imgIndex == 9) {
                imgIndex++;
                return;
            }
            if (imgIndex == 10) {
                // Resetting imgIndex makes the next game load from step 0. fontImg is dropped for
                // gameplay; keyPressed and hideNotify reload it before the pause menu draws any
                // text.
                imgIndex = 0;
                fontImg = null;
                soundPlayer.playInGame();
                scene = 8;
            }
            return;
        } catch (Exception ex) {
            log("error loading resource at " + initStep + "\n" + ex);
        }
    }

    /**
     * Reads one .bin resource in a fixed order: the palette, then the frame data, then the sizes
     * SpriteDataReader gathered while reading frames. Those sizes are then cleared so the next bin
     * starts empty. The resource is looked up through a class, so filePath must be absolute. A
     * missing resource or a short read throws to the caller.
     */
    public static final void loadBinary(String filePath, byte binId) throws Exception {
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(filePath));
        spritePalettes[binId] = SpriteDataReader.readPalette(dis);
        spriteData[binId] = SpriteDataReader.readSpriteData(dis);
        spriteSizes[binId] = SpriteDataReader.getSizes();
        SpriteDataReader.clearSizes();
        dis.close();
        System.gc();
    }

    /**
     * Creates the empty slot arrays, sized by the two name tables. It must run before loadSprites
     * or loadBinary, which store into them.
     */
    final void allocateArrays() {
        sprites = new AnimatedSprite[ANIM_ID_COUNT];
        spriteData = new byte[BIN_ID_COUNT][][];
        spritePalettes = new short[BIN_ID_COUNT][];
        spriteSizes = new byte[BIN_ID_COUNT][][];
    }

    /**
     * Loads every bin first and then every animation. An exception stops the pass at that entry,
     * leaves the later slots null, and is only printed.
     */
    final void loadSprites() {
        String graphicsName = "";
        try {
            for (byte i = 0; i < BIN_ID_COUNT; i++) {
                graphicsName = binNames[i] + ".bin";
                loadBinary(graphicsName, i);
            }

            for (int i = 0; i < ANIM_ID_COUNT; i++) {
                sprites[i] = new AnimatedSprite(animNames[i] + ".anim1", false);
            }
        } catch (Exception e) {
            System.out.println("error looadinImage data  " + e);
        }
    }

    // Reloads the interface sprites and their bin data.
    static final void loadGameSprites() {
        // Restores exactly what unloadSprites removed: anims 19 to 25 and the interface bin. The
        // pause menu's Main Menu choice calls it before any menu screen draws.
        String graphicsName = "";
        try {
            for (byte i = 19; i < 26; i++) {
                sprites[i] = new AnimatedSprite(animNames[i] + ".anim1", false);
            }
            graphicsName = binNames[binInterface] + ".bin";
            loadBinary(graphicsName, binInterface);
        } catch (Exception e) {
            System.out.println("error looadinImage data  " + e);
        }
    }

    // Unloads the interface sprites to make room for the in-game images.
    final void unloadSprites() {
        // Nulls the same slots that loadGameSprites rebuilds so their memory can be reclaimed.
        // While they are null, drawSprite and drawSpriteFrame on them only print an error.
        try {
            for (byte i = 19; i < 26; i++) {
                sprites[i] = null;
            }
            spritePalettes[binInterface] = null;
            spriteData[binInterface] = null;
            spriteSizes[binInterface] = null;
        } catch (Exception e) {
            System.out.println("error looadinImage data  " + e);
        }
    }

    /**
     * Drops part of the HUD images loadNextImage creates; the next game's loading recreates all of
     * them.
     */
    final void releaseHudImages() {
        lifeLetteringImage = null;
        timerInBetweenImage = null;
        hitcounterDigit = null;
        timerDigit = null;
        reloadImage = null;
        pressKeyImage = null;
        barImage5 = null;
    }

    /**
     * Called when the canvas leaves the screen. Music stops and the font is reloaded, because
     * gameplay runs with fontImg null and the pause menu draws text. In gameplay, unless
     * gameScreen.state is 2, 3, 4 or 5, the held scroll and fire flags are cleared so no key stays
     * logically down, and the game switches to the pause menu.
     */
    protected final void hideNotify() {
        soundPlayer.stop();
        try {
            fontImg = Image.createImage("/horrorfont.png");
        } catch (Exception e) {
        }
        menuSelectionIndex = 0;
        if (scene == 8) {
            if (gameScreen.state != 5 && gameScreen.state != 3
                    && gameScreen.state != 4 && gameScreen.state != 2) {
                gameScreen.scrollingLeft = false;
                gameScreen.scrollingRight = false;
                gameScreen.fireHeld = false;
                gameScreen.isHintOn = false;
                gameScreen.scrollIdle = true;
                scene = 3;
            }
            this.repaint();
        }
    }

    static final void log(String err) {
        System.out.println(err);
    }

    /**
     * Calls one draw method per scene. Several draw methods also advance animation counters, so
     * each repaint that run requests moves them by one step.
     */
    public final void paint(Graphics g) {
        switch (scene) {
            case 0:
                drawLogoScreen(g);
                return;
            case 1:
                // Background music starts on the first start-screen paint only, because soundFlag
                // is set here and nowhere else.
                if (!soundFlag) {
                    soundPlayer.playBgMusic();
                    soundFlag = true;
                }
                drawStartScreen(g);
                return;
            case 2:
                drawMainMenu(g);
                return;
            case 3:
                drawInGameMenu(g);
                return;
            case 5:
                drawHighScore(g);
                return;
            case 6:
                drawHelpMenu(g);
                return;
            case 7:
                drawAbout(g);
                return;
            case 8:
                gameScreen.paint(g);
                return;
            case 9:
                drawExitConfirm(g);
                return;
            case 10:
                drawEnterName(g);
                return;
            case 13:
                return;
            case 14:
                return;
            case 16:
                drawBackToMenu(g);
                return;
            case 17:
                drawModesScreen(g);
                return;
            case 18:
                drawStory(g);
                return;
            case 19:
                drawInstruction(g);
                return;
            case 20:
                drawKeyControls(g);
                return;
            case 21:
                drawMenuOptions(g);
                return;
            case 22:
                drawLoadingScreen(g);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the sprite's current animation frame with the data of the given bin; the anim id and
     * bin id must belong together. Exceptions, such as a null slot during gameplay, are printed
     * and that sprite is skipped for this frame.
     */
    static final void drawSprite(Graphics g, int id, int binId, int x, int y, byte transform) {
        try {
            sprites[id].drawAnimated(
                    g,
                    x,
                    y,
                    sharedSpriteTable,
                    spriteData[binId],
                    spritePalettes[binId],
                    spriteSizes[binId],
                    transform);
        } catch (Exception e) {
            System.out.println("HRERE " + e);
        }
    }

    /**
     * Works like drawSprite but draws an explicit frame number, narrowed to a byte. The panel
     * screens pass tempCount here to step through their opening animation.
     */
    static final void drawSpriteFrame(Graphics g, int id, int binId, int x, int y, int frameId, byte transform) {
        try {
            sprites[id].drawFrame(
                    g,
                    x,
                    y,
                    sharedSpriteTable,
                    spriteData[binId],
                    spritePalettes[binId],
                    spriteSizes[binId],
                    (byte) frameId, transform);
        } catch (Exception e) {
            System.out.println("in catch....   spriteId:::" + id + "::binId::: " + binId + ":::x::" + x + ":::Y::" + y + "::FRAME:::" + frameId);
        }
    }

    // Plays the closing animation, then returns to the main menu.
    final void drawBackToMenu(Graphics g) {
        // Draws frame tempCount of the closing animation and then advances the counter, so frames
        // 0 to 5 appear on successive paints. On the paint that draws frame 5 the counter reaches
        // 6; it is then reset to 0 for the next panel screen and the main menu takes over.
        clearScreen(g);
        drawSpriteFrame(g, animOpenToMenu, binInterface, 25, gameHeight / 2 - 40, tempCount, (byte) 0);
        if (tempCount < 6) {
            tempCount++;
        }
        if (tempCount == 6) {
            tempCount = 0;
            scene = 2;
        }
    }

    final void drawLogoScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, gameWidth, gameHeight);
        g.drawImage(logo, gameWidth / 2, gameHeight / 3 + 25, Graphics.VCENTER | Graphics.HCENTER);
        // loading bar
        g.setColor(0x3c84be);
        // Twelve outlined boxes at x = 50, 62, ..., 182. The fill loop covers boxes while i <
        // initStep*12+18, so 2 boxes fill at step 0, 7 at step 5 and all 12 at step 10.
        for (int i = 0; i < 136; i += 12) {
            g.drawRect(50 + i, gameHeight - 36, 10, 6);
        }
        for (int i = 0; i < initStep * 12 + 18; i += 12) {
            g.fillRect(50 + i, gameHeight - 36, 10, 6);
        }
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(255, 255, 255);
        g.drawString(" www.studio.example", gameWidth / 2, gameHeight - 22, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xff9900);
        // Orange frame drawn last, around the whole row of boxes from x 47 to 195.
        g.drawRect(47, gameHeight - 38, 148, 11);
    }

    /**
     * Draws the same bar as the logo screen, driven by imgIndex instead. drawText still works here
     * because loadNextImage drops fontImg only at its last step.
     */
    final void drawLoadingScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, gameWidth, gameHeight);
        drawText("LOADING", gameWidth / 2 - 30, gameHeight / 2 - 15, g);
        g.setColor(0x3c84be);
        for (int i = 0; i < 136; i += 12) {
            g.drawRect(50 + i, gameHeight - 36, 10, 6);
        }
        for (int i = 0; i < imgIndex * 12 + 18; i += 12) {
            g.fillRect(50 + i, gameHeight - 36, 10, 6);
        }
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(255, 255, 255);
        g.setColor(0xff9900);
        g.drawRect(47, gameHeight - 38, 148, 11);
    }

    /**
     * Title art with the publisher logo on top; keyPressed scene 1 releases both logos when it
     * leaves this screen.
     */
    final void drawStartScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, gameWidth, gameHeight);
        g.drawImage(titleImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(publisherLogo, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawText("PRESS JOYSTICK", pressKeyOffset + 80, gameHeight - 10, g);
    }

    static final void clearScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, gameWidth, gameHeight);
    }

    /**
     * tranImg is drawn four times at 80-pixel steps to cover the 320-pixel height over the title
     * art. Buttons appear only after 16 paints and once the menu animation has finished;
     * keyPressed ignores keys until that animation has finished.
     */
    final void drawMainMenu(Graphics g) {
        g.drawImage(titleImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 80, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 160, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 240, Graphics.TOP | Graphics.LEFT);
        if (fadeParam < 30) {
            fadeParam += 2;
            fadeOffset -= 2;
        }
        drawSprite(g, animMenu, binInterface, 45, gameHeight / 3 + 11, (byte) 0);
        if (buttonDelay < 16) {
            buttonDelay++;
        }
        if (buttonDelay == 16) {
            g.setFont(boldFgFont);
            for (int i = 0; i < menuItems.length; i++) {
                if (sprites[animMenu].isFinished()) {
                    // Each button is a clip window onto buttonsImg, with the sheet shifted so the
                    // wanted cell falls inside the clip. Item 0: the clip is (78, 97, 77, 16) and
                    // the sheet is drawn at (78, 97), so the sheet's top-left cell shows.
                    g.setClip(menuX[i] + 14 + 15, menuY[i] + 36, menuWidth[i], menuHeight[i]);
                    g.drawImage(buttonsImg, menuX[i] - menuScrollX[i] + 14 + 15, menuY[i] + 36 - menuScrollY[i], Graphics.TOP | Graphics.LEFT);
                    // The selected variant is painted over the normal image at the same place.
                    if (menuSelectionIndex == i) {
                        g.setClip(highlightX[i] + 14 + 15, highlightY[i] + 36, highlightWidth[i], highlightHeight[i]);
                        g.drawImage(buttonsImg, highlightX[i] - highlightScrollX[i] + 14 + 15, highlightY[i] + 36 - highlightScrollY[i], Graphics.TOP | Graphics.LEFT);
                    }
                }
                // The clip is restored after every item so the next button and later drawing are
                // not cut off.
                g.setClip(0, 0, gameWidth, gameHeight);
            }
        }
        drawText("PRESS JOYSTICK", 80, gameHeight - 10, g);
    }

    /**
     * Panel screens share one pattern: shift up 25, step through frames 0-4 of the opening
     * animation with tempCount, then from the fifth paint on draw the title, a grey-framed black
     * box and the contents, and finally shift back down for the soft-key labels.
     */
    final void drawModesScreen(Graphics g) {
        g.drawImage(titleImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 80, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 160, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 240, Graphics.TOP | Graphics.LEFT);
        g.translate(0, -25);
        drawSpriteFrame(g, animOpenScreen, binInterface, 23, gameHeight / 2 - 40, tempCount, (byte) 0);
        if (tempCount < 5) {
            tempCount++;
        }
        if (tempCount == 5) {
            g.drawImage(openImg, 44, gameHeight / 2 - 30 - 33, Graphics.TOP | Graphics.LEFT);
            g.drawImage(modeTitleImg, 87, gameHeight / 2 - 25 - 33, Graphics.TOP | Graphics.LEFT);
            g.translate(0, +35);
            g.setColor(155, 154, 154);
            g.drawLine(12, 98, 227, 98);
            g.drawLine(227, 98, 227, 206);
            g.drawLine(227, 206, 12, 206);
            g.drawLine(12, 206, 12, 98);
            g.setColor(0x000000);
            g.fillRect(13, 99, 214, 107);
            g.translate(0, -35);

            for (int i = 0; i < modeItems.length; i++) {
                String option = modeItems[i];
                if (menuSelectionIndex != i) {
                    drawText(option, gameWidth / 3 + 17, gameHeight / 2 + 40 + i * 16 - 20, g);
                }
                if (menuSelectionIndex == i) {
                    // The selected row is drawn blinkingCounter pixels to the side. The counter
                    // climbs to 5, turns, falls to -5 and turns again, so the row sways across 10
                    // pixels.
                    drawText(option, blinkingCounter + gameWidth / 3 + 17, gameHeight / 2 + 40 + i * 16 - 20, g);
                    if (blinkingCounter <= 5 && !isBlinkingDown) {
                        blinkingCounter++;
                        if (blinkingCounter == 5) {
                            isBlinkingDown = true;
                        }
                    } else if (isBlinkingDown) {
                        blinkingCounter--;
                        if (blinkingCounter == -5) {
                            isBlinkingDown = false;
                        }
                    }
                }
            }
        }
        g.translate(0, +25);
        drawText("SELECT", 4, gameHeight - 13, g);
        drawText("BACK", gameWidth - 30, gameHeight - 13, g);
    }

    /**
     * Two toggle rows, each labelled ON or OFF at draw time from soundOff (0 is on) or hintOn (3
     * is on). A toggle made in keyPressed therefore shows on the next paint.
     */
    final void drawMenuOptions(Graphics g) {
        g.drawImage(titleImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 80, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 160, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 240, Graphics.TOP | Graphics.LEFT);
        g.translate(0, -25);
        drawSpriteFrame(g, animOpenScreen, binInterface, 25, gameHeight / 2 - 40, tempCount, (byte) 0);
        if (tempCount < 5) {
            tempCount++;
        }
        if (tempCount == 5) {
            g.drawImage(openImg, 48, gameHeight / 2 - 30 - 35, Graphics.TOP | Graphics.LEFT);
            g.drawImage(optionsTitleImg, 100, gameHeight / 2 - 25 - 35, Graphics.TOP | Graphics.LEFT);
            g.translate(0, +35);
            g.setColor(155, 154, 154);
            g.drawLine(12, 98, 227, 98);
            g.drawLine(227, 98, 227, 206);
            g.drawLine(227, 206, 12, 206);
            g.drawLine(12, 206, 12, 98);
            g.setColor(0x000000);
            g.fillRect(13, 99, 214, 107);
            g.translate(0, -35);

            for (int i = 0; i < optionsItems.length; i++) {
                // The 15-pixel shift is undone at the end of each iteration, so every row gets the
                // same fixed offset.
                g.translate(0, +15);
                String option = optionsItems[i];

                if (i == 0) {
                    if (soundOff == 0) {
                        option = option + " ON ";
                    } else {
                        option = option + " OFF";
                    }
                } else if (i == 1) {
                    if (hintOn == 3) {
                        option = option + " ON ";
                    } else {
                        option = option + " OFF";
                    }
                }

                if (menuSelectionIndex != i) {
                    drawText(option, gameWidth / 3 + 15, gameHeight / 2 + 20 + i * 16 - 20, g);
                }
                if (menuSelectionIndex == i) {
                    drawText(option, blinkingCounter + gameWidth / 3 + 15, gameHeight / 2 + 20 + i * 16 - 20, g);
                    if (blinkingCounter <= 5 && !isBlinkingDown) {
                        blinkingCounter++;
                        if (blinkingCounter == 5) {
                            isBlinkingDown = true;
                        }
                    } else if (isBlinkingDown) {
                        blinkingCounter--;
                        if (blinkingCounter == -5) {
                            isBlinkingDown = false;
                        }
                    }
                }
                g.translate(0, -15);
            }
        }
        g.translate(0, +25);
        drawText("SELECT", 4, gameHeight - 13, g);
        drawText("BACK", gameWidth - 30, gameHeight - 13, g);
    }

    /**
     * Each row has its own fixed x (100, 83 and 81) instead of a computed one, so renaming an item
     * needs a new x here. Rows are drawn 30 pixels lower than the shared panel layout.
     */
    final void drawHelpMenu(Graphics g) {
        g.drawImage(titleImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 80, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 160, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 240, Graphics.TOP | Graphics.LEFT);
        g.translate(0, -25);
        drawSpriteFrame(g, animOpenScreen, binInterface, 25, gameHeight / 2 - 40, tempCount, (byte) 0);
        if (tempCount < 5) {
            tempCount++;
        }
        if (tempCount == 5) {
            g.drawImage(openImg, 48, gameHeight / 2 - 30 - 35, Graphics.TOP | Graphics.LEFT);
            g.drawImage(helpTitleImg, 109, gameHeight / 2 - 25 - 35, Graphics.TOP | Graphics.LEFT);
            g.translate(0, +35);
            g.setColor(155, 154, 154);
            g.drawLine(12, 98, 227, 98);
            g.drawLine(227, 98, 227, 206);
            g.drawLine(227, 206, 12, 206);
            g.drawLine(12, 206, 12, 98);
            g.setColor(0x000000);
            g.fillRect(13, 99, 214, 107);
            g.translate(0, -35);

            for (int i = 0; i < instructionItems.length; i++) {
                String option = instructionItems[i];
                g.translate(0, 30);
                if (menuSelectionIndex != i && i == 0) {
                    drawText(option, 100, gameHeight / 2 - 20 + i * 16, g);
                } else if (menuSelectionIndex != i && i == 1) {
                    drawText(option, 83, gameHeight / 2 - 20 + i * 16, g);
                } else if (menuSelectionIndex != i && i == 2) {
                    drawText(option, 81, gameHeight / 2 - 20 + i * 16, g);
                }
                if (menuSelectionIndex == i) {
                    if (i == 0) {
                        drawText(option, blinkingCounter + 100, gameHeight / 2 - 20 + i * 16, g);
                    } else if (i == 1) {
                        drawText(option, blinkingCounter + 83, gameHeight / 2 - 20 + i * 16, g);
                    } else if (i == 2) {
                        drawText(option, blinkingCounter + 81, gameHeight / 2 - 20 + i * 16, g);
                    }
                    if (blinkingCounter <= 5 && !isBlinkingDown) {
                        blinkingCounter++;
                        if (blinkingCounter == 5) {
                            isBlinkingDown = true;
                        }
                    } else if (isBlinkingDown) {
                        blinkingCounter--;
                        if (blinkingCounter == -5) {
                            isBlinkingDown = false;
                        }
                    }
                }
                g.translate(0, -30);
            }
        }
        g.translate(0, +25);
        drawText("SELECT", 4, gameHeight - 13, g);
        drawText("BACK", gameWidth - 30, gameHeight - 13, g);
    }

    /**
     * Only the 114 by 96 box is cleared; four vertical and four horizontal edge images frame it,
     * and the whole menu is offset by (35, 45).
     */
    final void drawInGameMenu(Graphics g) {
        g.translate(35, +45);
        g.setColor(0x000000);
        g.fillRect(31, 42, 114, 96);
        g.drawImage(pVertImg, 30, 42, Graphics.TOP | Graphics.LEFT);
        g.drawImage(pVertImg, 30, 90, Graphics.TOP | Graphics.LEFT);
        g.drawImage(pVertImg, 143, 42, Graphics.TOP | Graphics.LEFT);
        g.drawImage(pVertImg, 143, 90, Graphics.TOP | Graphics.LEFT);
        g.drawImage(pHorzImg, 30, 136, Graphics.TOP | Graphics.LEFT);
        g.drawImage(pHorzImg, 86, 136, Graphics.TOP | Graphics.LEFT);
        g.drawImage(pHorzImg, 30, 41, Graphics.TOP | Graphics.LEFT);
        g.drawImage(pHorzImg, 86, 41, Graphics.TOP | Graphics.LEFT);
        g.setFont(boldFgFont);
        for (int i = 0; i < gameplayItems.length; i++) {
            String option = gameplayItems[i];
            if (i == 1) {
                if (soundOff == 0) {
                    option = option + " ON ";
                } else {
                    option = option + " OFF";
                }
            } else if (i == 2) {
                if (hintOn == 3) {
                    option = option + " ON ";
                } else {
                    option = option + " OFF";
                }
            }
            // Here the sway moves by 2 per paint and turns at 6 and -6: 0, 2, 4, 6, 4, 2, 0, -2
            // and so on. Rows are 14 pixels apart.
            if (i == menuSelectionIndex) {
                if (blinkingCounter <= 5 && !isBlinkingDown) {
                    blinkingCounter += 2;
                    if (blinkingCounter == 6) {
                        isBlinkingDown = true;
                    }
                } else if (isBlinkingDown) {
                    blinkingCounter -= 2;
                    if (blinkingCounter == -6) {
                        isBlinkingDown = false;
                    }
                }
                drawText(option, blinkingCounter + 60, 55 + i * 14, g);
            } else {
                drawText(option, 60, 55 + i * 14, g);
            }
        }
        drawText("PRESS JOYSTICK", 45, 125, g);
    }

    /**
     * YES and NO are the soft-key prompts: keyPressed scene 9 maps selectKey or -5 to quitting and
     * backKey to the closing animation.
     */
    final void drawExitConfirm(Graphics g) {
        g.drawImage(titleImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 80, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 160, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 240, Graphics.TOP | Graphics.LEFT);
        g.translate(0, -25);
        drawSpriteFrame(g, animOpenScreen, binInterface, 25, gameHeight / 2 - 40, tempCount, (byte) 0);
        if (tempCount < 5) {
            tempCount++;
        }
        if (tempCount == 5) {
            g.drawImage(openImg, 48, gameHeight / 2 - 30 - 35, Graphics.TOP | Graphics.LEFT);
            g.drawImage(exitTitleImg, 109, gameHeight / 2 - 25 - 35, Graphics.TOP | Graphics.LEFT);
            g.translate(0, +35);
            g.setColor(155, 154, 154);
            g.drawLine(12, 98, 227, 98);
            g.drawLine(227, 98, 227, 206);
            g.drawLine(227, 206, 12, 206);
            g.drawLine(12, 206, 12, 98);
            g.setColor(0x000000);
            g.fillRect(13, 99, 214, 107);
            g.translate(0, -35);
            drawText("        WHAT R YOU RUNNING ", 30, 160, g);
            drawText("  AWAY FROM?THERE IS NO ESCAPE.", 14, 174, g);
            drawText("   WE WILL GET U !!", 55, 186, g);
            drawText("ARE YOU SURE ?", 78, 230, g);
            g.translate(0, +25);
            drawText("YES", 3, gameHeight - 13, g);
            drawText("NO", gameWidth - 18, gameHeight - 13, g);
        }
    }

    /**
     * Lines are drawn 13 pixels apart starting at y 145. The footer always shows 3 pages, which
     * matches keyPressed's cap of 2 on pageIndex.
     */
    final void drawStory(Graphics g) {
        g.drawImage(titleImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 80, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 160, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 240, Graphics.TOP | Graphics.LEFT);
        g.translate(0, -25);
        drawSpriteFrame(g, animOpenScreen, binInterface, 25, gameHeight / 2 - 40, tempCount, (byte) 0);
        if (tempCount < 5) {
            tempCount++;
        }
        if (tempCount == 5) {
            g.drawImage(openImg, 48, gameHeight / 2 - 30 - 35, Graphics.TOP | Graphics.LEFT);
            g.drawImage(helpTitleImg, 109, gameHeight / 2 - 25 - 35, Graphics.TOP | Graphics.LEFT);
            g.translate(0, +35);
            g.setColor(155, 154, 154);
            g.drawLine(12, 98, 227, 98);
            g.drawLine(227, 98, 227, 206);
            g.drawLine(227, 206, 12, 206);
            g.drawLine(12, 206, 12, 98);
            g.setColor(0x000000);
            g.fillRect(13, 99, 214, 107);
            g.translate(0, -35);
            g.setFont(commonFont);
            // seven lines per page
            int first = pageIndex * 7;
            int last;
            // last clamps the final page: on page 2, first is 14, and 14+7 = 21 is not below 19,
            // so last becomes storyText.length (19).
            if (pageIndex * 7 + 7 < storyText.length) {
                last = first + 7;
            } else {
                last = storyText.length;
            }
            int line = 0;
            for (int i = pageIndex * 7; i < last; i++) {
                drawText(storyText[i], 20, 145 + line * 13, g);
                line++;
            }
        }
        g.translate(0, +25);
        drawText(instructionDetails[3], gameWidth - 30, gameHeight - 13, g);
        drawText((pageIndex + 1) + "/" + 3, 2, gameHeight - 13, g);
    }

    /**
     * Two pages selected by pageIndex, which keyPressed caps at 1. Page 0 shows the direction-pad
     * image with its labels, and page 1 shows three lines of key text. The (37, 70) shift is
     * undone before the footer is drawn.
     */
    final void drawKeyControls(Graphics g) {
        g.drawImage(titleImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 80, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 160, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 240, Graphics.TOP | Graphics.LEFT);
        g.translate(0, -25);
        drawSpriteFrame(g, animOpenScreen, binInterface, 25, gameHeight / 2 - 40, tempCount, (byte) 0);
        if (tempCount < 5) {
            tempCount++;
        }
        if (tempCount == 5) {
            g.drawImage(openImg, 48, gameHeight / 2 - 30 - 35, Graphics.TOP | Graphics.LEFT);
            g.drawImage(helpTitleImg, 109, gameHeight / 2 - 25 - 35, Graphics.TOP | Graphics.LEFT);
            g.translate(0, +35);
            g.setColor(155, 154, 154);
            g.drawLine(12, 98, 227, 98);
            g.drawLine(227, 98, 227, 206);
            g.drawLine(227, 206, 12, 206);
            g.drawLine(12, 206, 12, 98);
            g.setColor(0x000000);
            g.fillRect(13, 99, 214, 107);
            g.translate(0, -35);
            g.translate(37, 70);
            if (pageIndex <= 0) {
                g.translate(0, 15);
                drawText("JOYSTICK", 60, 52, g);
                drawText("MOVE THE CURSOR", 42, 65, g);
                g.drawImage(helpButtonsImage, gameWidth / 2 - 35, gameHeight / 2 - 70, Graphics.TOP | Graphics.HCENTER);
                drawText("UP", 79, 81, g);
                drawText("DOWN", 71, 132, g);
                drawText("LEFT", 35, 105, g);
                drawText("RIGHT", 109, 105, g);
                g.setColor(255, 0, 0);
                g.drawLine(80, 113, 58, 139);
                drawText("TO KILL ZOMBIES AND TRAP SPIRITS ", -20, 145, g);
                g.translate(0, -15);
            } else if (pageIndex > 0) {
                drawText("KEY 5 RELOAD KEY 4 TO PAN", 10, 100, g);
                drawText("THE WORLD LEFT KEY 6 TO", 10, 111, g);
                drawText("PAN THE WORLD RIGHT", 10, 122, g);
            }
            g.translate(-37, -70);
        }
        g.translate(0, +25);
        drawText(instructionDetails[3], gameWidth - 30, gameHeight - 13, g);
        drawText((pageIndex + 1) + "/" + 2, 2, gameHeight - 13, g);
    }

    final void drawInstruction(Graphics g) {
        g.drawImage(titleImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 80, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 160, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 240, Graphics.TOP | Graphics.LEFT);
        g.translate(0, -25);
        drawSpriteFrame(g, animOpenScreen, binInterface, 25, gameHeight / 2 - 40, tempCount, (byte) 0);
        if (tempCount < 5) {
            tempCount++;
        }
        if (tempCount == 5) {
            g.drawImage(openImg, 48, gameHeight / 2 - 30 - 35, Graphics.TOP | Graphics.LEFT);
            g.drawImage(helpTitleImg, 109, gameHeight / 2 - 25 - 35, Graphics.TOP | Graphics.LEFT);
            g.translate(0, +35);
            g.setColor(155, 154, 154);
            g.drawLine(12, 98, 227, 98);
            g.drawLine(227, 98, 227, 206);
            g.drawLine(227, 206, 12, 206);
            g.drawLine(12, 206, 12, 98);
            g.setColor(0x000000);
            g.fillRect(13, 99, 214, 107);
            g.translate(0, -35);
            g.setFont(commonFont);
            // six lines per page
            int first = pageIndex * 6;
            int last;
            // On page 2, first is 12, and 12+6 = 18 is below 19, so last is 18 and entries 12-17
            // show.
            if (pageIndex * 6 + 6 < instructionText.length) {
                last = first + 6;
            } else {
                last = instructionText.length;
            }
            int line = 0;
            for (int i = pageIndex * 6; i < last; i++) {
                drawText(instructionText[i], 20, 145 + line * 13, g);
                line++;
            }
        }
        g.translate(0, +25);
        drawText(instructionDetails[3], gameWidth - 30, gameHeight - 13, g);
        drawText((pageIndex + 1) + "/" + 3, 2, gameHeight - 13, g);
    }

    final void drawAbout(Graphics g) {
        g.drawImage(titleImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 80, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 160, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 240, Graphics.TOP | Graphics.LEFT);
        g.translate(0, -25);
        drawSpriteFrame(g, animOpenScreen, binInterface, 25, gameHeight / 2 - 40, tempCount, (byte) 0);
        if (tempCount < 5) {
            tempCount++;
        }
        if (tempCount == 5) {
            g.drawImage(openImg, 48, gameHeight / 2 - 30 - 35, Graphics.TOP | Graphics.LEFT);
            // Unlike the other panel titles, this one is anchored at its bottom-right corner, so
            // the x and y given here are that corner.
            g.drawImage(aboutTitleImg, 143, gameHeight / 2 - 25 - 25, Graphics.BOTTOM | Graphics.RIGHT);
            g.translate(0, +35);
            g.setColor(155, 154, 154);
            g.drawLine(12, 98, 227, 98);
            g.drawLine(227, 98, 227, 206);
            g.drawLine(227, 206, 12, 206);
            g.drawLine(12, 206, 12, 98);
            g.setColor(0x000000);
            g.fillRect(13, 99, 214, 107);
            g.translate(0, -35);
            g.setColor(255, 0, 0);
            g.setFont(commonFont);
            for (int i = 0; i < aboutText.length; i++) {
                drawText(aboutText[i], 25, 170 + i * 16, g);
            }
            g.translate(0, +25);
            drawText("BACK", gameWidth - 30, gameHeight - 13, g);
        }
    }

    /**
     * Shows the names and scores that loadScores fills; the stored level field is not drawn. Rows
     * are 16 pixels apart, starting one row below the headers.
     */
    final void drawHighScore(Graphics g) {
        g.drawImage(titleImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 80, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 160, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tranImg, 0, 240, Graphics.TOP | Graphics.LEFT);

        g.translate(0, -25);
        drawSpriteFrame(g, animOpenScreen, binInterface, 25, gameHeight / 2 - 40, tempCount, (byte) 0);
        if (tempCount < 5) {
            tempCount++;
        }
        if (tempCount == 5) {
            g.drawImage(openImg, 48, gameHeight / 2 - 30 - 35, Graphics.TOP | Graphics.LEFT);
            g.drawImage(highScoreTitleImg, 91, gameHeight / 2 - 25 - 35, Graphics.TOP | Graphics.LEFT);

            g.translate(0, +35);
            g.setColor(155, 154, 154);
            g.drawLine(12, 98, 227, 98);
            g.drawLine(227, 98, 227, 206);
            g.drawLine(227, 206, 12, 206);
            g.drawLine(12, 206, 12, 98);
            g.setColor(0x000000);
            g.fillRect(13, 99, 214, 107);
            g.translate(0, -35);
            g.setColor(textColor);
            g.setFont(commonFont);
            g.setColor(255, 0, 0);
            drawText("NAME", 62, gameHeight / 3 + 33, g);
            drawText("SCORE", 152, gameHeight / 3 + 33, g);
            for (int i = 0; i < scoreNames.length; i++) {
                drawText(scoreNames[i], 62, gameHeight / 3 + 40 + (i + 1) * 16, g);
                drawText(scoreValues[i], 158, gameHeight / 3 + 40 + (i + 1) * 16, g);
            }
        }
        g.translate(0, +25);
        drawText("BACK", gameWidth - 30, gameHeight - 13, g);
    }

    /**
     * Name-entry screen. handleTextKey edits nameInput, and each paint draws its current value in
     * the system font.
     */
    public final void drawEnterName(Graphics g) {
        clearScreen(g);
        drawText("ENTER YOUR NAME", 65, 20, g);
        g.setColor(255, 255, 255);
        g.fillRect(gameWidth / 2 - 50, 38, 100, 20);
        g.setColor(0x000000);
        g.drawRect(gameWidth / 2 - 50, 38, 100, 20);
        g.setColor(100, 100, 100);
        g.setFont(boldFgFont);
        g.drawString(nameInput, gameWidth / 2 - 47, 38, Graphics.TOP | Graphics.LEFT);
        // The cursor bar shows while cursorBlink is below 15 and there is room for another letter.
        // The counter wraps to 0 once it reaches 30, so the cursor shows for about half of each
        // cycle.
        if (cursorBlink < 15 && nameInput.length() < 5) {
            g.drawString(" |", gameWidth / 2 - 47 + boldFgFont.stringWidth(nameInput) - 1, 38, Graphics.TOP | Graphics.LEFT);
        } else if (cursorBlink >= 30) {
            cursorBlink = 0;
        }
        cursorBlink++;
        g.setFont(boldFgFont);
        drawText("CLEAR", 2, gameHeight - 13, g);
        drawText("SUBMIT", gameWidth - 46, gameHeight - 13, g);
    }

    /**
     * An empty name is ignored. Otherwise the score is saved with level 0 and the high-score
     * screen opens with its music; saveScore pads the name to 5 characters.
     */
    final void submitName() {
        if (nameInput.length() >= 1) {
            saveScore(nameInput, 0, gameScreen.score);
            scene = 5;
            soundPlayer.playScoreMusic();
        }
    }

    // Draws digits and letters from the timer digit strip.
    static final void drawSmallText(String str, int x, int y, Graphics g) {
        // Each character selects a 4-pixel cell of timerDigit: the strip is drawn shifted left by
        // cell*4 and clipped to 3 by 9 at x. Characters below ':' use cell ch-48, and letters use
        // ch-65. "12" at x 10: '1' draws the strip at 6, so strip columns 4-6 show; '2' at x 14
        // also draws it at 6, so columns 8-10 show.
        for (int i = 0; i < str.length(); i++) {
            char ch;
            if ((ch = str.charAt(i)) < ':') {
                g.setClip(x, y, 3, 9);
                g.drawImage(timerDigit, x - (ch - 48) * 4, y, Graphics.TOP | Graphics.LEFT);
            } else if (ch < 'z') {
                g.setClip(x, y, 3, 9);
                g.drawImage(timerDigit, x - (ch - 65) * 4, y, Graphics.TOP | Graphics.LEFT);
            }
            x += 4;
        }
    }

    // Draws digits and letters from the hit counter digit strip.
    static final void drawDigits(String str, int x, int y, Graphics g) {
        for (int i = 0; i < str.length(); i++) {
            char ch;
            // Same scheme as drawSmallText, using 7-pixel cells: each 7x11 glyph sits at (ch-48)*7
            // for digits or (ch-65)*7 for letters.
            if ((ch = str.charAt(i)) < ':') {
                g.setClip(x, y, 7, 11);
                g.drawImage(hitcounterDigit, x - (ch - 48) * 7, y, Graphics.TOP | Graphics.LEFT);
            } else if (ch < 'z') {
                g.setClip(x, y, 7, 11);
                g.drawImage(hitcounterDigit, x - (ch - 65) * 7, y, Graphics.TOP | Graphics.LEFT);
            }
            // x advances 7 for every character, including those at 'z' or above, which draw
            // nothing.
            x += 7;
        }
    }

    // Draws text with the bitmap font image.
    static final void drawText(String str, int x, int y, Graphics g) {
        // For each glyph the clip is set to the glyph's box at x, and the whole fontImg is drawn
        // shifted left by that glyph's offset, so only that glyph shows. "AB" at x 10: 'A' has
        // offset 0 and width 6, and x becomes 17; 'B' draws the image at 17-8 = 9, clipped to 5
        // pixels, and x becomes 23.
        char ch;
        for (int i = 0; i < str.length(); i++) {
            ch = str.charAt(i);
            switch (ch) {
                // Space draws nothing and advances 4.
                case ' ':
                    x += 4;
                    break;
                case '-':
                    g.setClip(x, y, 2, 8);
                    g.drawImage(fontImg, x - 268, y, Graphics.TOP | Graphics.LEFT);
                    x += 3;
                    break;
                case '.':
                    g.setClip(x, y, 2, 8);
                    g.drawImage(fontImg, x - 268, y, Graphics.TOP | Graphics.LEFT);
                    x += 3;
                    break;
                case ',':
                    g.setClip(x, y, 3, 8);
                    g.drawImage(fontImg, x - 265, y, Graphics.TOP | Graphics.LEFT);
                    x += 4;
                    break;
                case '/':
                    g.setClip(x, y, 5, 8);
                    g.drawImage(fontImg, x - 290, y, Graphics.TOP | Graphics.LEFT);
                    x += 6;
                    break;
                // Digits have fixed offsets and each advances charWidths[0]+1 = 7, so numbers of
                // the same length have the same width.
                case '0':
                    g.setClip(x, y, 5, 8);
                    g.drawImage(fontImg, x - 188, y, Graphics.TOP | Graphics.LEFT);
                    x += charWidths[0] + 1;
                    break;
                case '1':
                    g.setClip(x, y, 5, 8);
                    g.drawImage(fontImg, x - 194, y, Graphics.TOP | Graphics.LEFT);
                    x += charWidths[0] + 1;
                    break;
                case '2':
                    g.setClip(x, y, 5, 8);
                    g.drawImage(fontImg, x - 201, y, Graphics.TOP | Graphics.LEFT);
                    x += charWidths[0] + 1;
                    break;
                case '3':
                    g.setClip(x, y, 5, 8);
                    g.drawImage(fontImg, x - 208, y, Graphics.TOP | Graphics.LEFT);
                    x += charWidths[0] + 1;
                    break;
                case '4':
                    g.setClip(x, y, 5, 8);
                    g.drawImage(fontImg, x - 215, y, Graphics.TOP | Graphics.LEFT);
                    x += charWidths[0] + 1;
                    break;
                case '5':
                    g.setClip(x, y, 5, 8);
                    g.drawImage(fontImg, x - 222, y, Graphics.TOP | Graphics.LEFT);
                    x += charWidths[0] + 1;
                    break;
                case '6':
                    g.setClip(x, y, 5, 8);
                    g.drawImage(fontImg, x - 230, y, Graphics.TOP | Graphics.LEFT);
                    x += charWidths[0] + 1;
                    break;
                case '7':
                    g.setClip(x, y, 5, 8);
                    g.drawImage(fontImg, x - 237, y, Graphics.TOP | Graphics.LEFT);
                    x += charWidths[0] + 1;
                    break;
                case '8':
                    g.setClip(x, y, 5, 8);
                    g.drawImage(fontImg, x - 244, y, Graphics.TOP | Graphics.LEFT);
                    x += charWidths[0] + 1;
                    break;
                case '9':
                    g.setClip(x, y, 5, 8);
                    g.drawImage(fontImg, x - 251, y, Graphics.TOP | Graphics.LEFT);
                    x += charWidths[0] + 1;
                    break;
                case '?':
                    g.setClip(x, y, 6, 8);
                    g.drawImage(fontImg, x - 259, y, Graphics.TOP | Graphics.LEFT);
                    x += 7;
                    break;
                case '@':
                    g.setClip(x, y, 8, 8);
                    g.drawImage(fontImg, x - 272, y, Graphics.TOP | Graphics.LEFT);
                    x += 8;
                    break;
                case '\u00a9':
                    g.setClip(x, y, 9, 8);
                    g.drawImage(fontImg, x - 280, y, Graphics.TOP | Graphics.LEFT);
                    x += charWidths[0] + 1;
                    break;
                case '!':
                    g.setClip(x, y, 4, 8);
                    g.drawImage(fontImg, x - 296, y, Graphics.TOP | Graphics.LEFT);
                    x += 5;
                    break;
                default:
                    // Other characters below 'z' index the letter tables with ch-'A'. Characters
                    // from 'z' upward are skipped and do not advance x.
                    if (ch < 'z') {
                        int index = ch - 'A';
                        g.setClip(x, y, charWidths[index], 8);
                        g.drawImage(fontImg, x - charOffsets[index], y, Graphics.TOP | Graphics.LEFT);
                        x += charWidths[index] + 1;
                    }
                    break;
            }
            // The clip is restored after each character so the caller's later drawing is not
            // confined to the last glyph.
            g.setClip(0, 0, gameWidth, gameHeight);
        }
    }

    // Name entry: multi-tap letters on keys 2-9, soft keys for clear, submit and delete.
    public final void handleTextKey(int keyCode) {
        // Only the digit branches set keyChars, and cycleLetter reads it. -8 deletes the last
        // letter, -7 (backKey's value) submits and -6 (selectKey's value) clears. max is
        // keyChars.length()-1: 2 for three-letter keys and 3 for keys 7 and 9.
        keyChars = null;
        switch (keyCode) {
            case -8:
                if (nameInput.length() > 0) {
                    nameInput = nameInput.substring(0, nameInput.length() - 1);
                    return;
                }
                break;
            case -7:
                submitName();
                return;
            case -6:
                nameInput = "";
                return;
            case KEY_NUM2:
                keyChars = "abc";
                cycleLetter(keyCode, 2);
                return;
            case KEY_NUM3:
                keyChars = "def";
                cycleLetter(keyCode, 2);
                return;
            case KEY_NUM4:
                keyChars = "ghi";
                cycleLetter(keyCode, 2);
                return;
            case KEY_NUM5:
                keyChars = "jkl";
                cycleLetter(keyCode, 2);
                return;
            case KEY_NUM6:
                keyChars = "mno";
                cycleLetter(keyCode, 2);
                return;
            case KEY_NUM7:
                keyChars = "pqrs";
                cycleLetter(keyCode, 3);
                return;
            case KEY_NUM8:
                keyChars = "tuv";
                cycleLetter(keyCode, 2);
                return;
            case KEY_NUM9:
                keyChars = "wxyz";
                cycleLetter(keyCode, 3);
                break;
            default:
                break;
        }
    }

    public final void cycleLetter(int keyCode, int max) {
        // Multi-tap entry. Press 2 three times, each within a second of the last: the first press
        // appends 'a', which becomes "A" after uppercasing. The second finds the same key within
        // 1000 ms, moves currentChar to 1 and replaces the last letter with 'B'. The third gives
        // 'C', and a fourth wraps to index 0 and 'A'.
        if (nameInput.length() > 5) {
            return;
        }
        // keyTime is measured from the previous press of any key, and lastKeyTime is updated at
        // once, so each press opens a new 1000 ms window.
        long keyTime = System.currentTimeMillis() - lastKeyTime;
        lastKeyTime = System.currentTimeMillis();
        if (lastKeyCode == keyCode) {
            // A repeat of the same key on an empty name, as after CLEAR, falls through to
            // appending a fresh first letter.
            if (keyTime <= 1000L && nameInput.length() > 0) {
                if (currentChar < max) {
                    currentChar++;
                } else {
                    currentChar = 0;
                }
                nameInput = nameInput.substring(0, nameInput.length() - 1) + keyChars.charAt(currentChar);
            } else if (nameInput.length() < 5) {
                currentChar = 0;
                nameInput = nameInput + keyChars.charAt(currentChar);
            }
        } else if (nameInput.length() < 5) {
            currentChar = 0;
            nameInput = nameInput + keyChars.charAt(currentChar);
        }
        lastKeyCode = keyCode;
        // Uppercasing on every call makes replacements built from the lowercase keyChars come out
        // uppercase too.
        nameInput = nameInput.toUpperCase();
    }

    /**
     * Leaving the game goes through midlet.showEndAd.
     */
    final void quitGame() {
        midlet.showEndAd();
    }

    final void collectGarbage() {
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Key handling for each scene, matching paint's screens. Most list screens share one pattern:
     * -1 or KEY_NUM2 moves to the previous row and wraps to the last, -2 or KEY_NUM8 moves to the
     * next and wraps to 0, and backKey plays the closing animation (scene 16) after setting
     * tempCount to 0.
     */
    protected final void keyPressed(int keyCode) {
        switch (scene) {
            case 1:
                // Leaving the start screen releases both logos, requests collection and loads the
                // menu images; a failed image load is ignored.
                if (keyCode == -5 || keyCode == selectKey) {
                    logo = null;
                    publisherLogo = null;
                    collectGarbage();
                    soundPlayer.stop();
                    try {
                        buttonsImg = Image.createImage("/buttons.png");
                        openImg = Image.createImage("/redbigopen.png");
                        modeTitleImg = Image.createImage("/selectmodecut.png");
                        helpTitleImg = Image.createImage("/helpcut.png");
                        highScoreTitleImg = Image.createImage("/highscorecut.png");
                        aboutTitleImg = Image.createImage("/aboutcut.png");
                        optionsTitleImg = Image.createImage("/optionscut.png");
                        exitTitleImg = Image.createImage("/exitcut.png");
                        helpButtonsImage = Image.createImage("/helpbuttons.png");
                    } catch (Exception e) {
                    }
                    scene = 2;
                    menuSelectionIndex = 0;
                }
                return;
            case 2:
                // Keys are ignored until the menu animation has finished, the same condition
                // drawMainMenu waits for before drawing the buttons.
                if (sprites[animMenu].isFinished()) {
                    if (keyCode == -1 || keyCode == KEY_NUM2) {
                        if (menuSelectionIndex > 0) {
                            menuSelectionIndex--;
                        } else {
                            menuSelectionIndex = 5;
                        }
                    } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                        if (menuSelectionIndex < 5) {
                            menuSelectionIndex++;
                        } else {
                            menuSelectionIndex = 0;
                        }
                    } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                        // Left and right change SoundPlayer.playCount by 10 while the Music row is
                        // selected and sound is on, keeping it within 20 to 100. From the default
                        // 50, three presses left reach 20 and five presses right reach 100. The
                        // value is saved later, with the next settings save.
                        if (menuSelectionIndex == 1 && soundOff == 0 && SoundPlayer.playCount > 20) {
                            SoundPlayer.playCount -= 10;
                        }
                    } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                        if (menuSelectionIndex == 1 && soundOff == 0 && SoundPlayer.playCount < 100) {
                            SoundPlayer.playCount += 10;
                        }
                    } else if (keyCode == selectKey || keyCode == -5) {
                        switch (menuSelectionIndex) {
                            // New Game clears the score and opens the mode choice; the other rows
                            // open their own screens. Scene 1 sets tempCount to 0 and
                            // drawBackToMenu resets it, so the panel animations start from frame
                            // 0.
                            case 0:
                                gameScreen.score = 0;
                                scene = 17;
                                break;
                            case 1:
                                menuSelectionIndex = 0;
                                scene = 21;
                                break;
                            case 2:
                                menuSelectionIndex = 0;
                                scene = 6;
                                break;
                            case 3:
                                scene = 5;
                                soundPlayer.playScoreMusic();
                                break;
                            case 4:
                                scene = 7;
                                break;
                            case 5:
                                scene = 9;
                                break;
                            default:
                                break;
                        }
                        // Reset so the fade counters start over the next time the main menu is
                        // shown.
                        fadeParam = 0;
                        fadeOffset = 30;
                    }
                }
                return;
            case 3:
                // Pause menu with four rows wrapping within 0-3. Here KEY_NUM5 or -5 selects, not
                // selectKey.
                if (keyCode == -1 || keyCode == KEY_NUM2) {
                    if (menuSelectionIndex > 0) {
                        menuSelectionIndex--;
                    } else {
                        menuSelectionIndex = 3;
                    }
                } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                    if (menuSelectionIndex < 3) {
                        menuSelectionIndex++;
                    } else {
                        menuSelectionIndex = 0;
                    }
                } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                    if (menuSelectionIndex == 1 && soundOff == 0 && SoundPlayer.playCount > 20) {
                        SoundPlayer.playCount -= 10;
                    }
                } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                    if (menuSelectionIndex == 1 && soundOff == 0 && SoundPlayer.playCount < 100) {
                        SoundPlayer.playCount += 10;
                    }
                } else if (keyCode == KEY_NUM5 || keyCode == -5) {
                    switch (menuSelectionIndex) {
                        case 0:
                            // Resume saves settings, restarts the in-game music, drops the font
                            // again and clears the held scroll and fire flags, so gameplay resumes
                            // with no key down.
                            setSettingsValues(soundOff, hintOn, SoundPlayer.playCount);
                            saveSettings(settings);
                            soundPlayer.playInGame();
                            fontImg = null;
                            gameScreen.scrollingLeft = false;
                            gameScreen.scrollingRight = false;
                            gameScreen.fireHeld = false;
                            gameScreen.isHintOn = false;
                            gameScreen.scrollIdle = true;
                            scene = 8;
                            break;
                        case 1:
                            // The sound toggle only flips soundOff. It is saved with the next
                            // Resume, Hint or Main Menu choice.
                            if (soundOff == 0) {
                                soundOff = 1;
                                break;
                            }
                            soundOff = 0;
                            break;
                        case 2:
                            if (hintOn == 3) {
                                hintOn = 1;
                            } else {
                                hintOn = 3;
                            }
                            setSettingsValues(soundOff, hintOn, SoundPlayer.playCount);
                            saveSettings(settings);
                            break;
                        case 3:
                            // Main Menu resets tempCount, drops the HUD images, and reloads the
                            // interface sprites and menu images that gameplay ran without.
                            menuSelectionIndex = 0;
                            setSettingsValues(soundOff, hintOn, SoundPlayer.playCount);
                            saveSettings(settings);
                            tempCount = 0;
                            releaseHudImages();
                            try {
                                loadGameSprites();
                                buttonsImg = Image.createImage("/buttons.png");
                                openImg = Image.createImage("/redbigopen.png");
                                modeTitleImg = Image.createImage("/selectmodecut.png");
                                helpTitleImg = Image.createImage("/helpcut.png");
                                highScoreTitleImg = Image.createImage("/highscorecut.png");
                                aboutTitleImg = Image.createImage("/aboutcut.png");
                                optionsTitleImg = Image.createImage("/optionscut.png");
                                exitTitleImg = Image.createImage("/exitcut.png");
                                helpButtonsImage = Image.createImage("/helpbuttons.png");
                            } catch (Exception e) {
                                System.out.println("err in CONT MENU" + e);
                            }
                            scene = 2;
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 5:
                // Only backKey leaves the high-score list, and its music is stopped first.
                if (keyCode == backKey) {
                    soundPlayer.stop();
                    menuSelectionIndex = 0;
                    tempCount = 0;
                    scene = 16;
                }
                return;
            case 6:
                if (keyCode == -1 || keyCode == KEY_NUM2) {
                    if (menuSelectionIndex > 0) {
                        menuSelectionIndex--;
                    } else {
                        menuSelectionIndex = 2;
                    }
                } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                    if (menuSelectionIndex < 2) {
                        menuSelectionIndex++;
                    } else {
                        menuSelectionIndex = 0;
                    }
                } else if (keyCode == backKey) {
                    menuSelectionIndex = 0;
                    tempCount = 0;
                    scene = 16;
                } else if (keyCode == selectKey || keyCode == -5) {
                    // Each help page opens at page 0.
                    pageIndex = 0;
                    switch (menuSelectionIndex) {
                        case 0:
                            scene = 18;
                            break;
                        case 1:
                            scene = 19;
                            break;
                        case 2:
                            scene = 20;
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 7:
                if (keyCode == backKey) {
                    menuSelectionIndex = 0;
                    tempCount = 0;
                    scene = 16;
                }
                return;
            case 8:
                // backKey pauses unless gameScreen.state is 2, 3, 4 or 5. In those states, and for
                // every other key, the key goes to gameScreen. The font is reloaded first because
                // the pause menu draws text.
                if (keyCode == backKey && gameScreen.state != 3 && gameScreen.state != 2
                        && gameScreen.state != 5 && gameScreen.state != 4) {
                    try {
                        fontImg = Image.createImage("/horrorfont.png");
                    } catch (Exception e) {
                    }
                    soundPlayer.stop();
                    scene = 3;
                    menuSelectionIndex = 0;
                    return;
                }
                gameScreen.handleKeyPressed(keyCode);
                return;
            case 9:
                // selectKey or -5 confirms the exit; backKey goes back to the menu.
                if (keyCode == selectKey || keyCode == -5) {
                    quitGame();
                } else if (keyCode == backKey) {
                    menuSelectionIndex = 0;
                    tempCount = 0;
                    scene = 16;
                }
                return;
            case 10:
                handleTextKey(keyCode);
                return;
            case 17:
                if (keyCode == -1 || keyCode == KEY_NUM2) {
                    if (menuSelectionIndex > 0) {
                        menuSelectionIndex--;
                    } else {
                        menuSelectionIndex = 1;
                    }
                } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                    if (menuSelectionIndex < 1) {
                        menuSelectionIndex++;
                    } else {
                        menuSelectionIndex = 0;
                    }
                } else if (keyCode == selectKey || keyCode == -5) {
                    // The mode choice sets exactly one of isDarkFall and isSurvival. It then frees
                    // the menu images, resets gameScreen to level 0 and hands over to the step
                    // loader in scene 22.
                    switch (menuSelectionIndex) {
                        case 0:
                            gameScreen.isDarkFall = true;
                            gameScreen.isSurvival = false;
                            break;
                        case 1:
                            gameScreen.isDarkFall = false;
                            gameScreen.isSurvival = true;
                            break;
                        default:
                            break;
                    }
                    menuSelectionIndex = 0;
                    blinkingCounter = 0;
                    isBlinkingDown = false;
                    spareImage = null;
                    buttonsImg = null;
                    openImg = null;
                    modeTitleImg = null;
                    helpTitleImg = null;
                    highScoreTitleImg = null;
                    aboutTitleImg = null;
                    optionsTitleImg = null;
                    gameScreen.useAltKeys = true;
                    gameScreen.reset();
                    gameScreen.level = 0;
                    scene = 22;
                } else if (keyCode == backKey) {
                    menuSelectionIndex = 0;
                    tempCount = 0;
                    scene = 16;
                }
                return;
            case 18:
                if (keyCode == -1 || keyCode == KEY_NUM2) {
                    if (pageIndex > 0) {
                        pageIndex--;
                    }
                } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                    // The story and instruction screens have three pages (0-2) and key controls
                    // has two (0-1); at either end the key does nothing.
                    if (pageIndex < 2) {
                        pageIndex++;
                    }
                } else if (keyCode == backKey) {
                    // backKey goes straight back to the help list without the closing animation.
                    // tempCount is still 5, so the help panel appears complete at once.
                    menuSelectionIndex = 0;
                    scene = 6;
                }
                return;
            case 19:
                if (keyCode == -1 || keyCode == KEY_NUM2) {
                    if (pageIndex > 0) {
                        pageIndex--;
                    }
                } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                    if (pageIndex < 2) {
                        pageIndex++;
                    }
                } else if (keyCode == backKey) {
                    menuSelectionIndex = 0;
                    scene = 6;
                }
                return;
            case 20:
                if (keyCode == -1 || keyCode == KEY_NUM2) {
                    if (pageIndex > 0) {
                        pageIndex--;
                    }
                } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                    if (pageIndex < 1) {
                        pageIndex++;
                    }
                } else if (keyCode == backKey) {
                    menuSelectionIndex = 0;
                    scene = 6;
                }
                return;
            case 21:
                if (keyCode == -1 || keyCode == KEY_NUM2) {
                    if (menuSelectionIndex > 0) {
                        menuSelectionIndex--;
                    } else {
                        menuSelectionIndex = 1;
                    }
                } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                    if (menuSelectionIndex < 1) {
                        menuSelectionIndex++;
                    } else {
                        menuSelectionIndex = 0;
                    }
                } else if (keyCode == selectKey || keyCode == -5) {
                    // Each options toggle is saved at once, unlike the pause menu's sound toggle.
                    switch (menuSelectionIndex) {
                        case 0:
                            if (soundOff == 0) {
                                soundOff = 1;
                            } else {
                                soundOff = 0;
                            }
                            setSettingsValues(soundOff, hintOn, SoundPlayer.playCount);
                            saveSettings(settings);
                            break;
                        case 1:
                            if (hintOn == 3) {
                                hintOn = 1;
                            } else {
                                hintOn = 3;
                            }
                            setSettingsValues(soundOff, hintOn, SoundPlayer.playCount);
                            saveSettings(settings);
                            break;
                        default:
                            break;
                    }
                } else if (keyCode == backKey) {
                    menuSelectionIndex = 0;
                    tempCount = 0;
                    scene = 16;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Fills settings in record order; callers follow this with saveSettings(settings).
     */
    public final void setSettingsValues(int musicStatus, int hintStatus, int playcount) {
        settings[0] = musicStatus;
        settings[1] = hintStatus;
        settings[2] = playcount;
    }

    /**
     * In the pause menu any release clears the scroll flags, so gameplay resumes without
     * scrolling. In gameplay, releases go to gameScreen.
     */
    protected final void keyReleased(int keyCode) {
        if (scene == 3) {
            gameScreen.scrollingLeft = false;
            gameScreen.scrollingRight = false;
        }
        if (scene == 8) {
            gameScreen.handleKeyReleased(keyCode);
        }
    }

    public final void run() {
        // Game loop on the thread started by the constructor. Any exception ends it, and with it
        // all loading steps and repaint requests from this thread.
        try {
            while (true) {
                if (scene == 0) {
                    loadNextResource();
                }
                if (scene == 22) {
                    loadNextImage();
                }
                // The frame timer starts after the loader step, so loading time is not counted
                // against frameDelay.
                frameStart = System.currentTimeMillis();
                frameEnd = System.currentTimeMillis();

                // frame delay in milliseconds
                if (scene == 8) {
                    // Gameplay runs at 60 ms per frame, except in states 4 and 5, which use 125 ms
                    // like the pause menu; every other screen uses 80 ms.
                    if (gameScreen.state == 4 || gameScreen.state == 5) {
                        frameDelay = 125;
                    } else {
                        frameDelay = 60;
                    }
                } else if (scene == 3) {
                    frameDelay = 125;
                } else {
                    frameDelay = 80;
                }

                // repaint only queues a paint, so frameTime mostly measures the work above. With
                // frameDelay 60 and frameTime 5, the thread waits 55 ms; if the frame ran over, it
                // just yields.
                repaint();
                frameEnd = System.currentTimeMillis();
                frameTime = frameEnd - frameStart;
                if (frameTime < frameDelay) {
                    synchronized (this) {
                        // wait needs the canvas's monitor, hence the synchronized block; here it
                        // works as a timed sleep.
                        this.wait(frameDelay - frameTime);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception ex) {
            log("App exception: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Called from loader step 0. It sets both store names, creates default records where they are
     * missing, then loads soundOff, hintOn and playCount; the scores are loaded inside
     * ensureScoreRecords.
     */
    final void initStorage(String scoresName, String settingsName) {
        scoreStoreName = scoresName;
        settingsStoreName = settingsName;
        ensureScoreRecords();
        ensureSettingsRecord();
        readSettings();
    }

    /**
     * A new store gets scoreCount default rows "------;0;0" as record ids 1 to 5. loadScores runs
     * in finally, so the table is read even if setup throws.
     */
    public final void ensureScoreRecords() {
        try {
            scoreStore = RecordStore.openRecordStore(scoreStoreName, true);
            if (scoreStore.getNumRecords() < scoreCount) {
                for (int j = 0; j < scoreCount;
                        j++) {
                    scoreStore.addRecord((defaultNames[j] + ";" + defaultLevels[j] + ";" + defaultScores[j]).getBytes(), 0, (defaultNames[j] + ";" + defaultLevels[j] + ";" + defaultScores[j]).getBytes().length);
                }
            }
            scoreStore.closeRecordStore();
        } catch (Exception e) {
            log("error in load records" + e);
        } finally {
            loadScores();
        }
    }

    public final void loadScores() {
        // Reads records 1 to scoreCount in rank order and splits each one at its first two ';'
        // into the three parallel arrays.
        String[] scores = new String[scoreCount];
        try {
            scoreStore = RecordStore.openRecordStore(scoreStoreName, true);
            for (int j = 0; j < scoreCount; j++) {
                scores[j] = new String(scoreStore.getRecord(j + 1));
                int ind = scores[j].indexOf(";");
                // Records have the form name;level;score. A record without ';' makes indexOf return
                // -1, substring throws, and the rest of the table keeps its old values.
                scoreNames[j] = scores[j].substring(0, ind);
                scores[j] = scores[j].substring(ind + 1, scores[j].length());
                int ind1 = scores[j].indexOf(";");
                scoreLevels[j] = scores[j].substring(0, ind1);
                scores[j] = scores[j].substring(ind1 + 1, scores[j].length());
                scoreValues[j] = scores[j];
            }
            scoreStore.closeRecordStore();
        } catch (Exception e) {
            log("error in database opening");
        }
    }

    public final void ensureSettingsRecord() {
        try {
            // An empty store gets one record per default setting. writeSettingsRecords needs the
            // store open, which is why it runs between open and close.
            settingsStore = RecordStore.openRecordStore(settingsStoreName, true);
            if (settingsStore.getNumRecords() < 1) {
                writeSettingsRecords(defaultSettings);
            }

            settingsStore.closeRecordStore();
        } catch (Exception e) {
            log(" error in loadSetings   ");
        }
    }

    public final void writeSettingsRecords(int[] value) {
        try {
            // Each int is written as its own 4-byte record, so record ids 1, 2 and 3 hold
            // value[0], value[1] and value[2]. ba.reset after each add stops a record from also
            // carrying the earlier ints.
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            DataOutputStream da = new DataOutputStream(ba);
            for (int j = 0; j < value.length; j++) {
                da.writeInt(value[j]);
                da.flush();
                byte[] data = ba.toByteArray();
                settingsStore.addRecord(data, 0, data.length);
                ba.reset();
            }
            ba.close();
            da.close();
        } catch (Exception e) {
            log("error in load Stream      " + e);
        }
    }

    public final void readSettings() {
        try {
            settingsStore = RecordStore.openRecordStore(settingsStoreName, true);

            // The 10-byte buffer holds one 4-byte record at a time. Records 1-3 are read in
            // setSettingsValues order. More records than settingsCount would index past val and
            // throw, and the throw is caught below.
            byte[] packet = new byte[10];
            int[] val = new int[settingsCount];
            ByteArrayInputStream bais = new ByteArrayInputStream(packet);
            DataInputStream dis = new DataInputStream(bais);
            // one int per record
            for (int i = 1; i <= settingsStore.getNumRecords(); i++) {
                settingsStore.getRecord(i, packet, 0);
                val[i - 1] = dis.readInt();
                // rewind so the next record is read from the start of the buffer
                bais.reset();
            }
            // The fields are assigned only after every record has been read, so a failure part-way
            // leaves the previous settings in place.
            soundOff = (byte) val[0];
            hintOn = (byte) val[1];
            SoundPlayer.playCount = val[2];

            bais.close();
            dis.close();
            settingsStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println(" error in getSettings " + e);
        }
    }

    public final void saveSettings(int val[]) {
        try {
            // Overwrites records 1 to val.length in place with setRecord, so the records
            // ensureSettingsRecord created must exist. The values are then read back, so the
            // static fields reflect what was stored.
            settingsStore = RecordStore.openRecordStore(settingsStoreName, true);

            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            DataOutputStream da = new DataOutputStream(ba);
            for (int i = 0; i < val.length;
                    i++) {
                da.writeInt(val[i]);
                da.flush();
                byte[] data = ba.toByteArray();
                settingsStore.setRecord(i + 1, data, 0, data.length);
                ba.reset();
            }
            ba.close();
            da.close();
            settingsStore.closeRecordStore();
        } catch (Exception e) {
            log("error in store Settings" + e);
        }
        readSettings();
    }

    // Inserts the score into the sorted table, shifting lower entries down.
    public final void saveScore(String name, int level, int score) {
        // The name is padded with spaces to 5 characters. The table is reloaded first so the
        // shifts below copy the stored rows.
        int nameLength = 5;
        for (int j = name.length(); j < nameLength; j++) {
            name += " ";
        }
        loadScores();
        try {
            scoreStore = RecordStore.openRecordStore(scoreStoreName, true);
            // Finds the first row whose score is not above the new one, so a tie puts the new
            // score above the old. Scores 50, 40, 30, 20, 10 and a new 35: rows 0 and 1 are
            // skipped; at row 2, records 4 and 5 take old rows 2 and 3, record 3 gets 35, and 10
            // drops off.
            for (int i = 0; i < scoreCount; i++) {
                // A stored value that is not a number throws here, and the save is abandoned with
                // only a log line.
                int prevScore = Integer.parseInt(scoreValues[i]);
                if (score < prevScore) {
                    continue;
                }
                // The copies come from the in-memory arrays, which this loop does not change, so
                // writing rows downward in ascending order never overwrites a row before it is
                // copied.
                for (int j = i + 1; j < scoreCount; j++) {
                    scoreStore.setRecord(j + 1, (scoreNames[j - 1] + ";" + scoreLevels[j - 1] + ";" + scoreValues[j - 1]).getBytes(), 0, (scoreNames[j - 1] + ";" + scoreLevels[j - 1] + ";" + scoreValues[j - 1]).getBytes().length);
                }
                // The level is stored as the middle field, which loadScores reads into scoreLevels.
                String record = name + ";" + level + ";" + score;
                scoreStore.setRecord(i + 1, record.getBytes(), 0, record.getBytes().length);
                // One insertion per call. A score below all five leaves the store unchanged.
                break;
            }
            scoreStore.closeRecordStore();
            loadScores();
        } catch (Exception e) {
            log("Errror in save records" + e);
        } finally {
            // Running loadScores in finally keeps scoreNames and scoreValues in step with the
            // store even after a failure.
            loadScores();
        }
    }
}
