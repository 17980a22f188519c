/*
 * Runs one play session of a shooting game on a 240×320 canvas. The paint method dispatches on a
 * state byte (1 play, 2 won, 3 over, 4 save prompt, 5 next level); in play it scrolls a tiled
 * background and a pillar layer, moves a crosshair, advances four enemy slots, draws the HUD and
 * checks end conditions. Each enemy slot is a column across parallel arrays indexed 0–3:
 * chooseAction spawns into an inactive slot after a timed delay, and a per-kind paint method steps
 * slotStates through appear, idle, attack and death phases, timed by isFrameElapsed. The key
 * handlers only set flags that the next paintScene reads. reset has to run before play because it
 * reads last-frame indices from GameCanvas sprite data.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all session state in package-visible fields so the canvas can read flags, level and score
 * directly; level and score are left alone by reset, so one instance carries them from level to
 * level.
 */
final class GameScreen {

    static int worldRows = 18;

    /**
     * Entry 0 is the heading and entries 1 and 2 are the options; paintSavePrompt compares i - 1
     * with menuIndex, so menuIndex 0 selects YES and 1 selects NO.
     */
    String[] labels = {"SAVE HIGHSCORE?", "YES", "NO"};
    /**
     * Picks the spawn rules: when set, chooseAction uses per-level tables and paintScene can end
     * the level on kills. If neither this nor isSurvival is set, chooseAction keeps the previous
     * kind and a spawnDelay of 0.
     */
    boolean isDarkFall;
    boolean isSurvival;

    /**
     * Screen mode read by paint and handleKeyPressed: 1 play, 2 game won, 3 game over, 4
     * save-highscore prompt, 5 next-level notice. It stays 0 until reset runs, and paint draws
     * nothing for 0.
     */
    byte state;
    byte level;
    /**
     * Phase of each slot's enemy. 1 is the entry phase set by reset and after cleanup, 4 is the
     * dying phase entered from tryShootEnemy, 5 is cleanup that frees the slot, and the other
     * values are kind-specific idle and attack phases.
     */
    byte[] slotStates = new byte[4];
    /**
     * Highlighted save-prompt option; the up and down keys wrap it between 0 and 1 while state is
     * 4.
     */
    byte menuIndex;
    /**
     * Points from kills, added in tryShootEnemy. reset does not clear it, so it sums over levels,
     * and submitScore adjusts it once at game over.
     */
    int score;
    /**
     * Grows by 2 or 4 whenever an enemy finishes an attack; it is only used for the parity test
     * before damage is added.
     */
    int combo;
    /**
     * Life lost so far. Enemy attacks raise it by 1 or 2, the HUD tube shrinks by one pixel per
     * point, and above 36 paintScene switches to game over.
     */
    int damage;
    /**
     * Set on the fire press and cleared when the shot animation finishes; while set and not
     * reloading, paintScene draws the muzzle sprite over the crosshair.
     */
    boolean firing;
    /**
     * Set the first time any enemy completes an attack and left set until reset.
     */
    boolean anyAttacked;
    boolean bossAlive;
    /**
     * True from a fire press until the next paintScene clears it in its firing block.
     * updateEnemies runs before that block, so each press gets exactly one pass of enemy hit
     * tests, and the crosshair is hidden for that frame.
     */
    boolean fireHeld;
    /**
     * Set by key 4 or 6 when useAltKeys is on; while set, backgroundX and pillarOffset change each
     * frame.
     */
    boolean scrollingLeft;
    boolean scrollingRight;
    /**
     * Held-key flags for the crosshair; paintScene moves it in only one direction per frame,
     * checking up, down, left, right in that order.
     */
    boolean moveUp;
    boolean moveDown;
    /**
     * Switches keys 4 and 6 to scrolling the world; -3 and -4 move the crosshair either way.
     */
    boolean useAltKeys;
    /**
     * Set when the scroll key is released so the pillar layer is still drawn with that direction's
     * rules while the world has stopped moving.
     */
    boolean stoppingLeft;
    boolean stoppingRight;
    boolean moveRight;
    boolean moveLeft;
    /**
     * True after reset until the first scroll key; while true paintScene draws the pillars with
     * the rightward rules.
     */
    boolean scrollIdle;
    boolean isHintOn;
    /**
     * Tiled background that paintScene draws and positions; paintScene dereferences it and writes
     * its prevX, so it has to be set before state 1 is painted.
     */
    TileWorld scroller;
    /**
     * Kills this level. reset zeroes it, the HUD prints it, and it selects level end and the
     * survival spawn tables.
     */
    short zombiesKilled;
    /**
     * Counts swing loops of the type-3 enemy; it is shared by all slots and is not cleared by
     * reset.
     */
    short cycleCount;
    /**
     * Game-over picture, loaded when damage passes 36 and dropped again when the game-over screen
     * is left.
     */
    Image faceImage;
    /**
     * Pixels per frame that backgroundX moves, and the most one-pixel easing steps animateScroll
     * takes per frame.
     */
    int scrollSpeed = 10;
    /**
     * Crosshair top-left in screen pixels; reset puts it at 120, 160.
     */
    int playerX;
    int playerY;
    /**
     * Crosshair size; hit tests use the inner box at x + w/4, y + h/6 sized w/2 by h/2, which for
     * 24×20 is an offset of 6, 3 and a 12×10 box.
     */
    int hitWidth;
    int hitHeight;
    /**
     * Spawn position picked last for each of the four spawn helpers; each helper rerolls until the
     * pick differs from its lastChoice value.
     */
    int choiceOne;
    int choiceTwo;
    int choiceThree;
    int choiceFour;

    /**
     * World X of each slot's enemy; subtracting TileWorld.cameraX gives its screen X. -799 parks a
     * slot off every visible window.
     */
    short[] enemyX = new short[4];
    /**
     * Screen Y of each slot's enemy; it is not shifted by the camera.
     */
    short[] enemyY = new short[4];
    /**
     * Current animation frame per slot, also the index into the active delay table.
     */
    short[] frameIndex = new short[4];
    /**
     * Per-slot frame counter for the off-screen arrow hint; it is also the arrow's animation frame
     * and runs from 0 to 9.
     */
    short[] hideTicks = new short[4];
    short[] spareCounter = new short[4];
    /**
     * Enemy kind per slot as set by chooseAction: 0, 1, 3 or 4, dispatched by paintEnemy.
     */
    int[] kind = new int[4];
    /**
     * Milliseconds that isSpawnDelayElapsed waits before this slot may spawn. chooseAction sets a
     * new value each time it fires, so the value chosen now governs the next spawn in the slot.
     */
    int[] spawnDelay = new int[4];
    /**
     * True while a slot holds an enemy; updateEnemies paints active slots and tries to spawn into
     * the rest.
     */
    boolean[] active = new boolean[4];
    /**
     * Set on spawn so that, with hints on, paintScene shows an edge arrow for nine frames if the
     * enemy is off-screen.
     */
    boolean[] pending = new boolean[4];

    /**
     * Positions of the five foreground pillar images; entry i pairs with GameCanvas.forImages[i],
     * and tryShootEnemy builds its blocking boxes from entry 0.
     */
    short[] pillarX = {147, 80, -10, 345, 338};
    short[] pillarY = {0, 0, -10, 0, 267};
    /**
     * Per-frame delays in milliseconds, indexed by frameIndex. Each table needs at least as many
     * entries as its animation has frames, because the delay is read for every index from 0 up to
     * the last frame.
     */
    short[] zombieARiseDelays = {50, 50, 50, 50, 50, 50, 50, 50, 1000};
    /**
     * Walk timing for kind 0; the entry at the current frame is read before the frame advances,
     * and hitState changes after frame 15.
     */
    short[] zombieAWalkDelays = {
        150, 100, 100, 100, 100, 700, 150, 150, 150, 700,
        100, 100, 100, 700, 150, 150, 150, 700, 50, 50,
        50, 50, 700, 150, 150, 150, 700, 50, 50, 50,
        700, 150, 150, 700, 50, 50, 50, 700, 50, 150,
        150, 1000
    };
    short[] zombieAAttackDelays = {300, 150, 150, 150, 500};
    short[] zombieBRiseDelays = {150, 150, 100, 100, 100, 1000};
    short[] zombieBIdleDelays = {100, 500, 100};
    short[] zombieBFloatDelays = {500, 100, 100, 150, 150, 150};
    short[] zombieBAttackDelays = {100, 100, 100, 100, 100, 50, 50, 50, 50, 50, 50};
    short[] zombieBDeathDelays = {150, 100, 100, 100, 100, 100};
    short[] zombieCHoverDelays = {150, 150, 150, 150, 150, 150};
    short[] zombieCAttackDelays = {150, 50, 200, 50, 50, 50, 50};
    short[] zombieCDeathDelays = {150, 50, 50, 50, 50};
    short[] zombieDAppearDelays = {250, 250, 250};
    short[] zombieDSwingDelays = {0, 250, 250, 250, 250, 250, 250, 250};
    short[] zombieDAttackDelays = {250, 200, 200, 200, 200, 250, 250};

    /**
     * Last frame index of each animation, filled by reset from the sprite's frame count minus one;
     * the paint methods compare frameIndex with these to end a phase.
     */
    int zombieARiseLast, zombieAWalkLast, zombieAAttackLast, zombieADeathLast, zombieBRiseLast, zombieBIdleLast, zombieBFloatLast, zombieBAttackLast;
    int zombieBDeathLast, zombieCHoverLast, zombieCAttackLast, zombieCHoverLastAlt, zombieCDeathLast, zombieDAppearLast, zombieDSwingLast, zombieDAttackLast;
    int zombieDDeathLast;

    /**
     * Shared generator behind randomRange for spawn delays and positions.
     */
    Random random = new Random();

    /**
     * scrollOffset chases targetOffset one pixel per easing step; updateScroll passes scrollOffset
     * to the background camera.
     */
    int targetOffset, scrollOffset;
    /**
     * Clock state for paintTimer: startMs marks the start of the current second, ticks counts 99
     * ms units within it.
     */
    long elapsedMs = 0L;
    long startMs = 0L;
    long ticks = 0L;
    long seconds = 0L;
    long minutes = 0L;
    /**
     * Reload-warning blink counter; paintScene runs it from 1 to 10 and wraps.
     */
    byte blinkFrame;
    /**
     * Rounds left; 4 is a full clip. It goes down when a shot animation finishes and reaches -1
     * after the fifth shot.
     */
    byte ammo;
    boolean reloading;
    /**
     * Single spawn timer shared by all slots; 0 means not started, and isSpawnDelayElapsed starts
     * it on its next call.
     */
    long spawnStartMs = 0L;
    long spawnNowMs;

    /**
     * Per-slot frame timers: start time (0 means not started), the latest reading, and the delay
     * to wait.
     */
    long[] frameStartMs = new long[4];
    long[] frameNowMs = new long[4];
    long[] frameDelayMs = new long[4];

    int lastChoiceOne, lastChoiceTwo, lastChoiceThree, lastChoiceFour;
    /**
     * Occupancy of the three fixed spawn positions of kind 0 and kind 4, so two slots never stand
     * on the same position; cleanup clears a flag by matching the enemy's X against that position.
     */
    boolean spawnedOneA, spawnedOneB, spawnedOneC;
    boolean spawnedThreeA, spawnedThreeB, spawnedThreeC;

    /**
     * Which death offset kind 0 uses: 1 while in walk frames 0 to 15, 2 from frame 16 and
     * throughout its attack.
     */
    short[] hitState = new short[4];
    /**
     * Downward shift of kind 0's hit box during its walk: 2 pixels per frame, so after 10 frames
     * the box is 20 pixels lower; it returns to 0 when the walk ends.
     */
    short[] yShift = new short[4];
    /**
     * Horizontal offset and direction for the bobbing prompt text, running between -5 and 5.
     */
    byte victoryBob;
    boolean victoryBobUp;
    byte menuBob;
    boolean menuBobUp;
    /**
     * Unfilled part of the 40-point life tube, set by submitScore.
     */
    int lifeLeft;
    /**
     * Target camera X for the background; paintScene moves it by scrollSpeed and wraps it between
     * about -240 and 640.
     */
    int backgroundX = 0;
    /**
     * Parallax offset of the pillar layer; it moves by scrollSpeed / 2 + 1 per frame against the
     * background, and paintScene snaps it back at fixed limits.
     */
    int pillarOffset = 0;
    /**
     * Reloads taken; each costs 10 points in submitScore.
     */
    int reloadCount = 0;

    public GameScreen() {
        level = 0;
    }

    /**
     * Prepares a level: play state, crosshair, full clip, cleared timers and flags, parked slots
     * in phase 1, and last-frame indices read from GameCanvas.sprites. It leaves score, level,
     * cycleCount, backgroundX and pillarOffset as they are.
     */
    final void reset() {
        state = 1;
        zombiesKilled = 0;
        playerX = 120;
        playerY = 160;
        ammo = 4;
        hitWidth = 24;
        hitHeight = 20;
        fireHeld = false;
        firing = false;
        reloading = false;
        anyAttacked = false;
        choiceOne = 0;
        choiceTwo = 0;
        choiceThree = 0;
        lastChoiceOne = 0;
        lastChoiceTwo = 0;
        lastChoiceThree = 0;
        reloadCount = 0;
        lifeLeft = 0;
        ticks = 0L;
        seconds = 0L;
        minutes = 0L;
        elapsedMs = 0L;
        startMs = 0L;
        scrollSpeed = 10;
        // Parks every slot at -799 with phase 1 and zero spawnDelay, so on the first play frame
        // every slot passes its spawn test at once.
        for (short slot = 0; slot < 4; slot++) {
            enemyX[slot] = -799;
            enemyY[slot] = -799;
            yShift[slot] = 0;
            frameIndex[slot] = 0;
            hideTicks[slot] = 0;
            active[slot] = false;
            pending[slot] = false;
            spareCounter[slot] = 0;
            kind[slot] = 0;
            spawnDelay[slot] = 0;
            slotStates[slot] = 1;
        }
        scrollIdle = true;
        scrollingRight = false;
        scrollingLeft = false;
        moveRight = false;
        moveLeft = false;
        spawnedOneA = false;
        spawnedOneB = false;
        spawnedOneC = false;
        spawnedThreeA = false;
        spawnedThreeB = false;
        spawnedThreeC = false;
        damage = 0;
        combo = 0;
        // These sprite reads need GameCanvas.sprites already loaded. zombieCHoverLastAlt gets the
        // same value as zombieCHoverLast and is used for the hover phase that follows an attack.
        zombieARiseLast = GameCanvas.sprites[GameCanvas.zombieARiseAnim].frameTypes.length - 1;
        zombieAWalkLast = GameCanvas.sprites[GameCanvas.zombieAWalkAnim].frameTypes.length - 1;
        zombieAAttackLast = GameCanvas.sprites[GameCanvas.zombieAAttackAnim].frameTypes.length - 1;
        zombieADeathLast = GameCanvas.sprites[GameCanvas.zombieADeathAnim].frameTypes.length - 1;
        zombieBRiseLast = GameCanvas.sprites[GameCanvas.zombieBRiseAnim].frameTypes.length - 1;
        zombieBIdleLast = GameCanvas.sprites[GameCanvas.zombieBIdleAnim].frameTypes.length - 1;
        zombieBFloatLast = GameCanvas.sprites[GameCanvas.zombieBFloatAnim].frameTypes.length - 1;
        zombieBAttackLast = GameCanvas.sprites[GameCanvas.zombieBAttackAnim].frameTypes.length - 1;
        zombieBDeathLast = GameCanvas.sprites[GameCanvas.zombieBDeathAnim].frameTypes.length - 1;
        zombieCHoverLast = GameCanvas.sprites[GameCanvas.zombieCHoverAnim].frameTypes.length - 1;
        zombieCAttackLast = GameCanvas.sprites[GameCanvas.zombieCAttackAnim].frameTypes.length - 1;
        zombieCHoverLastAlt = GameCanvas.sprites[GameCanvas.zombieCHoverAnim].frameTypes.length - 1;
        zombieCDeathLast = GameCanvas.sprites[GameCanvas.zombieCDeathAnim].frameTypes.length - 1;
        zombieDAppearLast = GameCanvas.sprites[GameCanvas.zombieDAppearAnim].frameTypes.length - 1;
        zombieDSwingLast = GameCanvas.sprites[GameCanvas.zombieDSwingAnim].frameTypes.length - 1;
        zombieDAttackLast = GameCanvas.sprites[GameCanvas.zombieDAttackAnim].frameTypes.length - 1;
        zombieDDeathLast = GameCanvas.sprites[GameCanvas.zombieDDeathAnim].frameTypes.length - 1;
    }

    /**
     * Draws the screen for the current state; a state outside 1 to 5 draws nothing.
     */
    final void paint(Graphics graphics) {
        switch (state) {
            case 1:
                paintScene(graphics);
                return;
            case 2:
                paintGameWon(graphics);
                return;
            case 3:
                paintGameOver(graphics);
                return;
            case 4:
                paintSavePrompt(graphics);
                return;
            case 5:
                paintNextLevel(graphics);
                return;
        }
    }

    // --- eases the scroll offset toward the target ---------------------
    final void animateScroll(int frames) {
        // Moves scrollOffset one pixel per iteration toward targetOffset and leaves it alone once
        // they are equal. For example, from 0 toward 25 with frames 10 it reads 10, 20 and then 25
        // after three calls.
        for (short step = 0; step < frames; step++) {
            try {
                if (scrollOffset > targetOffset) {
                    scrollOffset--;
                }
                if (scrollOffset < targetOffset) {
                    scrollOffset++;
                }
            } catch (Exception e) {
                System.out.println("error is here");
            }
        }
    }

    /**
     * The camera follows backgroundX with easing. When paintScene wraps backgroundX it also snaps
     * scrollOffset, so the easing does not crawl across the jump.
     */
    final void updateScroll() {
        targetOffset = backgroundX;
        animateScroll(scrollSpeed);
        scroller.setCamera(scrollOffset, 0);
    }

    /**
     * Runs one play frame. The order matters: input moves first, then the background, then enemies
     * (whose hit tests read fireHeld), then pillars in front of them, hints, crosshair, shot
     * bookkeeping, HUD, and last the end checks that may change state.
     */
    final void paintScene(Graphics graphics) {
        if (scrollingLeft) {
            // Left wrap: below -240 the target jumps forward by 880 minus scrollSpeed and the
            // subtraction below still applies. At speed 10, -250 becomes 620 and then 610. prevX
            // shifts by the same amount and scrollOffset snaps to the new value.
            if (backgroundX < -240) {
                backgroundX += 880 - scrollSpeed;
                scrollOffset = backgroundX;
                scroller.prevX += 880 - scrollSpeed;
            }
            backgroundX -= scrollSpeed;
            // At speed 10 this is 10 / 2 - 1 + 2 = 6, so the pillars move 6 pixels per frame
            // against the background's 10.
            pillarOffset += (scrollSpeed / 2 - 1) + 2;
        } else if (scrollingRight) {
            // Right wrap: at speed 10 the limit is 630, so from 640 the target is set to -240 and
            // then becomes -230.
            if (backgroundX > 880 - scrollSpeed - 240) {
                backgroundX = -240;
                scrollOffset = backgroundX;
                scroller.prevX = backgroundX;
            }
            backgroundX += scrollSpeed;
            pillarOffset -= (scrollSpeed / 2 - 1) + 2;
        }
        // The bounds are checked before the 10-pixel step, so from the start point 160 Y stays
        // within 0 to 260, and from 120 X stays within 0 to 220.
        if (moveUp) {
            if (playerY > 0) {
                playerY -= 10;
            }
        } else if (moveDown) {
            if (playerY < 260) {
                playerY += 10;
            }
        } else if (moveLeft) {
            if (playerX > 0) {
                playerX -= 10;
            }
        } else if (moveRight && playerX < 216) {
            playerX += 10;
        }
        // The background and enemies are drawn before the pillars, so pillars cover enemies and
        // HUD parts cover both.
        updateScroll();
        scroller.paint(graphics);
        updateEnemies(graphics);
        // Each of the five pillars has candidate copies at pillarX - 462, pillarX - 132 and
        // pillarX + 386, shifted by pillarOffset, and each copy is drawn only inside its offset
        // window. Anchor 20 is TOP|LEFT. The resets to 146 and -116 keep pillarOffset cycling
        // while scrolling right.
        if (scrollingRight || stoppingRight || scrollIdle) {
            for (short slot = 0; slot <= 4; slot++) {
                if (pillarOffset > 132) {
                    graphics.drawImage(GameCanvas.forImages[slot], (pillarX[slot] - 366 - 96) + pillarOffset, pillarY[slot], 20);
                    if (pillarOffset >= 462) {
                        pillarOffset = 146;
                    }
                }
                if (pillarOffset < 104) {
                    graphics.drawImage(GameCanvas.forImages[slot], (pillarX[slot] - 36 - 96) + pillarOffset, pillarY[slot], 20);
                }
                if (pillarOffset > -361) {
                    graphics.drawImage(GameCanvas.forImages[slot], (pillarX[slot] - 36 - 96) + pillarOffset, pillarY[slot], 20);
                }
                if (pillarOffset < -34) {
                    graphics.drawImage(GameCanvas.forImages[slot], (pillarX[slot] + 290 + 96) + pillarOffset, pillarY[slot], 20);
                    if (pillarOffset <= -620) {
                        pillarOffset = -116;
                    }
                }
            }
        }
        // Scrolling or stopping left uses the same copies but resets pillarOffset to -381 or -311.
        if (scrollingLeft || stoppingLeft) {
            for (short slot = 0; slot <= 4; slot++) {
                if (pillarOffset < 104) {
                    graphics.drawImage(GameCanvas.forImages[slot], (pillarX[slot] - 36 - 96) + pillarOffset, pillarY[slot], 20);
                }
                if (pillarOffset > 132) {
                    graphics.drawImage(GameCanvas.forImages[slot], (pillarX[slot] - 366 - 96) + pillarOffset, pillarY[slot], 20);
                    if (pillarOffset <= 462) {
                        pillarOffset = -381;
                    }
                }
                if (pillarOffset > -361) {
                    graphics.drawImage(GameCanvas.forImages[slot], (pillarX[slot] - 36 - 96) + pillarOffset, pillarY[slot], 20);
                }
                if (pillarOffset < -34) {
                    graphics.drawImage(GameCanvas.forImages[slot], (pillarX[slot] + 290 + 96) + pillarOffset, pillarY[slot], 20);
                    if (pillarOffset <= -620) {
                        pillarOffset = -311;
                    }
                }
            }
        }
        // With hints on, a newly spawned enemy more than 50 pixels left of the camera gets an
        // arrow at x 0, and one beyond 240 gets a mirrored arrow at x 230. hideTicks runs to 9,
        // and then the hint is switched off and the counter cleared.
        if (GameCanvas.hintOn == 3) {
            for (int slot = 0; slot < 4; slot++) {
                if (pending[slot]) {
                    if (enemyX[slot] - TileWorld.cameraX < -50) {
                        GameCanvas.drawSpriteFrame(graphics, GameCanvas.arrowAnim, GameCanvas.arrowSheet, 0, 50, hideTicks[slot], (byte) 1);
                    }
                    if (enemyX[slot] - TileWorld.cameraX > 240) {
                        GameCanvas.drawSpriteFrame(graphics, GameCanvas.arrowAnim, GameCanvas.arrowSheet, 230, 50, hideTicks[slot], (byte) 0);
                    }
                    if (hideTicks[slot] < 9) {
                        hideTicks[slot]++;
                        if (hideTicks[slot] == 9) {
                            pending[slot] = false;
                            hideTicks[slot] = 0;
                        }
                    }
                }
            }
        }
        // The crosshair is hidden for the one frame after a fire press, while the shot sprite is
        // drawn in its place.
        if (!fireHeld) {
            GameCanvas.drawSpriteFrame(graphics, GameCanvas.crosshairAnim, GameCanvas.playerSheet, playerX, playerY, 0, (byte) 0);
        }
        // The shot animation plays until finished; then the round is counted. From a full clip,
        // shots leave 3, 2, 1 and 0, and the fifth finishes with ammo at 0, sets reloading and
        // leaves -1, which blocks firing until key 5 reloads.
        if (firing) {
            if (!reloading) {
                GameCanvas.drawSprite(graphics, GameCanvas.shotAnim, GameCanvas.playerSheet, playerX, playerY, (byte) 0);
            }
            fireHeld = false;
            if (GameCanvas.sprites[GameCanvas.shotAnim].isFinished()) {
                GameCanvas.sprites[GameCanvas.shotAnim].reset();
                firing = false;
                if (ammo <= 0) {
                    reloading = true;
                }
                ammo--;
            }
        }
        // HUD images are anchored TOP|LEFT along the bottom strip starting at y 264.
        graphics.drawImage(GameCanvas.hudImage, 0, 264, 20);
        graphics.drawImage(GameCanvas.lifeLetteringImage, 85, 304, 20);
        graphics.drawImage(GameCanvas.timerInBetweenImage, 151, 303, 20);
        // One bar per round, removed from the top: at ammo 2 only bars 3 to 5 show, at 0 only bar
        // 5, and at -1 none.
        if (ammo == 4) {
            graphics.drawImage(GameCanvas.barImage1, 39, 286, 20);
            graphics.drawImage(GameCanvas.barImage2, 35, 291, 20);
            graphics.drawImage(GameCanvas.barImage3, 36, 296, 20);
            graphics.drawImage(GameCanvas.barImage4, 39, 301, 20);
            graphics.drawImage(GameCanvas.barImage5, 46, 306, 20);
        } else if (ammo == 3) {
            graphics.drawImage(GameCanvas.barImage2, 35, 291, 20);
            graphics.drawImage(GameCanvas.barImage3, 36, 296, 20);
            graphics.drawImage(GameCanvas.barImage4, 39, 301, 20);
            graphics.drawImage(GameCanvas.barImage5, 46, 306, 20);
        } else if (ammo == 2) {
            graphics.drawImage(GameCanvas.barImage3, 36, 296, 20);
            graphics.drawImage(GameCanvas.barImage4, 39, 301, 20);
            graphics.drawImage(GameCanvas.barImage5, 46, 306, 20);
        } else if (ammo == 1) {
            graphics.drawImage(GameCanvas.barImage4, 39, 301, 20);
            graphics.drawImage(GameCanvas.barImage5, 46, 306, 20);
        } else if (ammo == 0) {
            graphics.drawImage(GameCanvas.barImage5, 46, 306, 20);
        }
        // The visible part of the tube shrinks by one pixel per point of damage. For example,
        // at damage 10 the clip is x 80, width 30. Once damage passes 40 the width goes
        // negative and nothing is drawn.
        graphics.setClip(70 + damage, 296, 40 - damage, 8);
        graphics.drawImage(GameCanvas.lifeTubeImage, 70, 296, 20);
        // Kill count, then the clock, are drawn before the full-screen clip is restored.
        GameCanvas.drawDigits("" + zombiesKilled, 179, 293, graphics);
        paintTimer(graphics);
        // Restores the full 240×320 clip for the rest of the frame.
        graphics.setClip(0, 0, 240, 320);
        // Blink cycle: counts 0 to 4 show the top 26 rows of the reload image, 5 shows nothing,
        // and 6 to 10 draw the image 28 pixels higher so the clip shows its next strip. At 10 it
        // wraps to 0 and is at once raised to 1. The prompt below uses anchor 17, TOP|HCENTER.
        if (reloading) {
            if (blinkFrame < 5) {
                graphics.setClip(85, 115, 77, 26);
                graphics.drawImage(GameCanvas.reloadImage, 85, 115, 20);
            } else if (blinkFrame > 5) {
                graphics.setClip(85, 115, 77, 28);
                graphics.drawImage(GameCanvas.reloadImage, 85, 87, 20);
                if (blinkFrame == 10) {
                    blinkFrame = 0;
                }
            }
            blinkFrame++;
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(GameCanvas.pressKeyImage, 120, 150, 17);
        }
        // damage fills the life tube from the left (see the setClip that uses 70 + damage).
        // Past 36 the game ends and switches to the game-over state 3.
        if (damage > 36) {
            // Music stops and the game-over face and font are loaded; a load failure is swallowed,
            // and the state still changes.
            GameCanvas.soundPlayer.stop();
            try {
                faceImage = Image.createImage("/facedull.png");
                GameCanvas.fontImg = Image.createImage("/horrorfont.png");
            } catch (Exception e) {
            }
            GameCanvas.soundPlayer.playGameOver();
            state = 3;
        }
        // Each level ends after a kill threshold (16, 22 and 28 kills) and only when isDarkFall is
        // set. Levels 0 and 1 go to the interstitial state 5, and level 2 goes to the ending
        // screen state 2.
        if (level == 0 && zombiesKilled > 15 && isDarkFall) {
            GameCanvas.soundPlayer.stop();
            try {
                GameCanvas.fontImg = Image.createImage("/horrorfont.png");
            } catch (Exception e) {
            }
            GameCanvas.soundPlayer.playLevelUp();
            state = 5;
            return;
        } else if (level == 1 && zombiesKilled > 21 && isDarkFall) {
            GameCanvas.soundPlayer.stop();
            try {
                GameCanvas.fontImg = Image.createImage("/horrorfont.png");
            } catch (Exception e) {
            }
            GameCanvas.soundPlayer.playLevelUp();
            state = 5;
            return;
        } else if (level == 2 && zombiesKilled > 27 && isDarkFall) {
            GameCanvas.soundPlayer.stop();
            try {
                GameCanvas.fontImg = Image.createImage("/horrorfont.png");
            } catch (Exception e) {
            }
            GameCanvas.soundPlayer.playGameWin();
            state = 2;
            return;
        }
    }

    /**
     * Draws a mm:ss clock inside a 31, 106 translation, so the text lands at about 143–149, 300 on
     * screen. A second passes once 9 ticks of 99 ms, 891 ms, have gone by. reset sets startMs to
     * 0, so the first call sees a huge elapsed time and goes straight to 1 second, restarting the
     * interval from then.
     */
    public final void paintTimer(Graphics graphics) {
        graphics.translate(31, 106);
        elapsedMs = System.currentTimeMillis() - startMs;
        ticks = elapsedMs / 99L;
        // Seconds are drawn before they are advanced, so the number on screen trails the count by
        // one frame.
        if (seconds < 10L) {
            GameCanvas.drawSmallText(":0" + seconds, 118, 194, graphics);
        } else {
            GameCanvas.drawSmallText(":" + seconds, 118, 194, graphics);
        }
        if (ticks > 8L) {
            ticks = 0L;
            startMs = System.currentTimeMillis();
            seconds += 1L;
        }
        if (seconds > 59L) {
            seconds = 0L;
            minutes += 1L;
        }
        // The minutes are drawn only while below 10, with a leading zero.
        if (minutes < 10L) {
            GameCanvas.drawSmallText("0" + minutes, 112, 194, graphics);
        }
        graphics.translate(-31, -106);
    }

    final boolean isSpawnDelayElapsed(int slot) {
        // One timer serves every slot: the first call starts it, and a call from any slot whose
        // spawnDelay has passed gets true and clears it for the next caller. After reset every
        // delay is 0, so all four slots get true on the first play frame.
        if (spawnStartMs == 0L) {
            spawnStartMs = System.currentTimeMillis();
        }
        spawnNowMs = System.currentTimeMillis();
        if (spawnNowMs - spawnStartMs >= spawnDelay[slot]) {
            spawnStartMs = 0L;
            return true;
        }
        return false;
    }

    // --- per-slot animation frame timer --------------------------------
    final boolean isFrameElapsed(int slot) {
        // Starts the slot's timer on the first call and returns true once frameDelayMs has passed,
        // clearing it so the next call restarts it. The restart happens on the next call rather
        // than at expiry, so the time between frames is the delay plus up to one paint interval; a
        // delay of 0 gives true on every call.
        if (frameStartMs[slot] == 0L) {
            frameStartMs[slot] = System.currentTimeMillis();
        }
        frameNowMs[slot] = System.currentTimeMillis();
        if (frameNowMs[slot] - frameStartMs[slot] >= frameDelayMs[slot]) {
            frameStartMs[slot] = 0L;
            return true;
        }
        return false;
    }

    // --- try to spawn/choose type for a slot ---------------------------
    final void chooseAction(int slot) {
        // Nothing happens until the shared spawn timer fires for this slot. Then it picks the next
        // delay and the kind by mode, and spawns. In level mode the kind is fixed per slot: level
        // 0 gives slots 0 and 2 kind 0 and slots 1 and 3 kind 1; level 1 gives kinds 0, 1, 3, 0;
        // level 2 gives kinds 0, 1, 3, 4.
        if (isSpawnDelayElapsed(slot)) {
            if (isDarkFall) {
                if (level == 0) {
                    spawnDelay[slot] = randomRange(1000, 2000);
                    if (slot % 2 == 0) {
                        kind[slot] = 0;
                    } else {
                        kind[slot] = 1;
                    }
                } else if (level == 1) {
                    spawnDelay[slot] = randomRange(500, 2500);
                    if (slot != 0 && slot != 3) {
                        if (slot == 1) {
                            kind[slot] = 1;
                        } else {
                            kind[slot] = 3;
                        }
                    } else {
                        kind[slot] = 0;
                    }
                } else if (level == 2) {
                    spawnDelay[slot] = randomRange(200, 2000);
                    if (slot == 0) {
                        kind[slot] = 0;
                    } else if (slot == 1) {
                        kind[slot] = 1;
                    } else if (slot == 2) {
                        kind[slot] = 3;
                    } else {
                        kind[slot] = 4;
                    }
                }
            } else if (isSurvival) {
                // When isSurvival is set instead of isDarkFall, the mix of enemy kinds depends on
                // the kill count rather than the level. For example, after 25 kills the spawn
                // delay falls to 10–100 ms and all four kinds can appear.
                if (zombiesKilled <= 10) {
                    spawnDelay[slot] = randomRange(3000, 5000);
                    if (slot == 0 || slot == 1) {
                        kind[slot] = 0;
                    } else if (slot == 2 || slot == 3) {
                        kind[slot] = 1;
                    }
                } else if (zombiesKilled > 10 && zombiesKilled <= 15) {
                    spawnDelay[slot] = randomRange(1500, 3000);
                    if (slot == 1) {
                        kind[slot] = 0;
                    } else if (slot == 0 || slot == 2 || slot == 3) {
                        kind[slot] = 1;
                    }
                } else if (zombiesKilled > 15 && zombiesKilled <= 25) {
                    spawnDelay[slot] = randomRange(750, 1500);
                    if (slot == 0) {
                        kind[slot] = 1;
                    } else if (slot == 1 || slot == 2) {
                        kind[slot] = 0;
                    } else if (slot == 3) {
                        kind[slot] = 4;
                    }
                } else if (zombiesKilled > 25) {
                    spawnDelay[slot] = randomRange(10, 100);
                    if (slot == 0) {
                        kind[slot] = 1;
                    } else if (slot == 1) {
                        kind[slot] = 0;
                    } else if (slot == 2) {
                        kind[slot] = 4;
                    } else if (slot == 3) {
                        kind[slot] = 3;
                    }
                }
            }
            // The spawn helper may find its chosen position taken and leave the slot inactive; it
            // then tries again on a later frame.
            if (kind[slot] == 0) {
                spawnTypeOne(slot);
            } else if (kind[slot] == 1) {
                spawnTypeTwo(slot);
            } else if (kind[slot] == 4) {
                spawnTypeThree(slot);
            } else if (kind[slot] == 3) {
                spawnTypeFour(slot);
            }
            // Starting heights are set after the spawn call even if it did not activate the slot.
            // Kind 3 takes its height from spawnTypeFour, and kind 4 starts at 320 and rises in
            // paintZombieC.
            if (kind[slot] == 0) {
                enemyY[slot] = 200;
            } else if (kind[slot] == 1) {
                enemyY[slot] = 240;
            } else if (kind[slot] == 4) {
                enemyY[slot] = 320;
            }
        }
    }

    final void spawnTypeOne(int slot) {
        // Rerolls until the pick differs from the last one, so the same position never comes twice
        // in a row; both start at 0, so the first call always rolls. lastChoiceOne is updated even
        // when the chosen position is taken.
        while (lastChoiceOne == choiceOne) {
            choiceOne = randomRange(1, 3);
        }
        lastChoiceOne = choiceOne;
        // Positions 5, 425 and 588 are world X values. A taken position leaves the slot inactive,
        // and cleanup frees it again by matching these exact values.
        if (choiceOne == 1 && !spawnedOneA) {
            enemyX[slot] = 5;
            yShift[slot] = 0;
            spawnedOneA = true;
            active[slot] = true;
            pending[slot] = true;
            return;
        } else if (choiceOne == 2 && !spawnedOneB) {
            enemyX[slot] = 425;
            yShift[slot] = 0;
            spawnedOneB = true;
            active[slot] = true;
            pending[slot] = true;
            return;
        } else if (choiceOne == 3 && !spawnedOneC) {
            enemyX[slot] = 588;
            yShift[slot] = 0;
            spawnedOneC = true;
            active[slot] = true;
            pending[slot] = true;
        }
    }

    /**
     * Kind 1 uses positions 168, 220 and 279 with no occupancy flags, so only the no-repeat rule
     * keeps two slots apart.
     */
    final void spawnTypeTwo(int slot) {
        while (lastChoiceTwo == choiceTwo) {
            choiceTwo = randomRange(1, 3);
        }
        lastChoiceTwo = choiceTwo;
        if (choiceTwo == 1) {
            enemyX[slot] = 168;
            active[slot] = true;
            pending[slot] = true;
            return;
        } else if (choiceTwo == 2) {
            enemyX[slot] = 220;
            active[slot] = true;
            pending[slot] = true;
            return;
        } else if (choiceTwo == 3) {
            enemyX[slot] = 279;
            active[slot] = true;
            pending[slot] = true;
        }
    }

    /**
     * Kind 4 uses positions 69, 323 and 517, guarded like kind 0 so a taken position means no
     * spawn this time.
     */
    final void spawnTypeThree(int slot) {
        while (lastChoiceThree == choiceThree) {
            choiceThree = randomRange(1, 3);
        }
        lastChoiceThree = choiceThree;
        if (choiceThree == 1 && !spawnedThreeA) {
            enemyX[slot] = 69;
            spawnedThreeA = true;
            active[slot] = true;
            pending[slot] = true;
            return;
        } else if (choiceThree == 2 && !spawnedThreeB) {
            enemyX[slot] = 323;
            spawnedThreeB = true;
            active[slot] = true;
            pending[slot] = true;
            return;
        } else if (choiceThree == 3 && !spawnedThreeC) {
            enemyX[slot] = 517;
            spawnedThreeC = true;
            active[slot] = true;
            pending[slot] = true;
        }
    }

    /**
     * With only two positions and no repeats allowed, after the first roll the pick alternates
     * between 457 and 2; both start at height 49.
     */
    final void spawnTypeFour(int slot) {
        while (lastChoiceFour == choiceFour) {
            choiceFour = randomRange(1, 2);
        }
        lastChoiceFour = choiceFour;
        if (choiceFour == 1) {
            enemyX[slot] = 457;
            enemyY[slot] = 49;
            active[slot] = true;
            pending[slot] = true;
            return;
        } else if (choiceFour == 2) {
            enemyX[slot] = 2;
            enemyY[slot] = 49;
            active[slot] = true;
            pending[slot] = true;
        }
    }

    final void updateEnemies(Graphics graphics) {
        // A slot that spawns this frame is first painted on the next one, because spawning and
        // painting are in separate branches.
        for (short slot = 0; slot < 4; slot++) {
            if (!active[slot]) {
                chooseAction(slot);
            } else {
                paintEnemy(graphics, slot);
            }
        }
    }

    final void paintEnemy(Graphics graphics, int slot) {
        // Kinds 0 and 1 return and kinds 4 and 3 break; either way one paint method runs, and any
        // other kind draws nothing.
        switch (kind[slot]) {
            case 0:
                paintZombieA(graphics, slot);
                return;
            case 1:
                paintZombieB(graphics, slot);
                return;
            case 4:
                paintZombieC(graphics, slot);
                break;
            case 3:
                paintZombieD(graphics, slot);
                break;
        }
    }

    // --- type 0 (zombie A) ---------------------------------------------
    final void paintZombieA(Graphics graphics, int slot) {
        // Kind 0 runs rise, then walk, then attack (3), then a replay (14) and back to 3, so an
        // unshot enemy attacks again and again; a hit moves it to dying (4) and then cleanup (5).
        // Drawing and hit tests are skipped when its screen X is outside -50 to 240, but its
        // timers still run.
        if (slotStates[slot] == 1) {
            if (enemyX[slot] - TileWorld.cameraX >= -50 && enemyX[slot] - TileWorld.cameraX <= 240) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieARiseAnim, GameCanvas.zombieASheet, enemyX[slot] - TileWorld.cameraX, enemyY[slot], frameIndex[slot], (byte) 0);
            }
            // The delay is read before the increment, and the frame advances while at or below the
            // last index. frameIndex so reaches last + 1, which ends the phase without reading
            // past the table.
            frameDelayMs[slot] = zombieARiseDelays[frameIndex[slot]];
            if (isFrameElapsed(slot) && frameIndex[slot] <= zombieARiseLast) {
                frameIndex[slot]++;
            }
            if (frameIndex[slot] > zombieARiseLast) {
                slotStates[slot] = 2;
                frameIndex[slot] = 0;
                return;
            }
        } else if (slotStates[slot] == 2) {
            if (enemyX[slot] - TileWorld.cameraX >= -50 && enemyX[slot] - TileWorld.cameraX <= 240) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieAWalkAnim, GameCanvas.zombieASheet, enemyX[slot] - TileWorld.cameraX, enemyY[slot], frameIndex[slot], (byte) 0);
                if (frameIndex[slot] <= 15) {
                    hitState[slot] = 1;
                } else if (frameIndex[slot] > 15) {
                    hitState[slot] = 2;
                }
                // The box is 35×75, starting 35 above enemyY and lowered by yShift; a hit only
                // counts while fireHeld is set for this frame.
                if (rectsOverlap(enemyX[slot] - TileWorld.cameraX, (enemyY[slot] - 35) + yShift[slot], 35, 75, playerX + hitWidth / 4, playerY + hitHeight / 6, hitWidth / 2, hitHeight / 2) && fireHeld) {
                    tryShootEnemy(slot);
                }
            }
            frameDelayMs[slot] = zombieAWalkDelays[frameIndex[slot]];
            if (isFrameElapsed(slot) && frameIndex[slot] <= zombieAWalkLast) {
                frameIndex[slot]++;
                yShift[slot] += 2;
            }
            if (frameIndex[slot] > zombieAWalkLast) {
                yShift[slot] = 0;
                slotStates[slot] = 3;
                frameIndex[slot] = 0;
                return;
            }
        } else if (slotStates[slot] == 3) {
            if (enemyX[slot] - TileWorld.cameraX >= -50 && enemyX[slot] - TileWorld.cameraX <= 240) {
                hitState[slot] = 2;
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieAAttackAnim, GameCanvas.zombieASheet, enemyX[slot] - TileWorld.cameraX, enemyY[slot] + 32, frameIndex[slot], (byte) 0);
                if (rectsOverlap(enemyX[slot] - TileWorld.cameraX + 5, enemyY[slot] + 32, GameCanvas.sprites[GameCanvas.zombieAAttackAnim].partWidth / 2, GameCanvas.sprites[GameCanvas.zombieAAttackAnim].partHeight, playerX + hitWidth / 4, playerY + hitHeight / 6, hitWidth / 2, hitHeight / 2) && fireHeld) {
                    tryShootEnemy(slot);
                }
            }
            frameDelayMs[slot] = zombieAAttackDelays[frameIndex[slot]];
            if (isFrameElapsed(slot) && frameIndex[slot] <= zombieAAttackLast) {
                frameIndex[slot]++;
            }
            // The attack ends when frameIndex reaches the last index, one step earlier than the
            // other phases, and costs the player 1 damage each time.
            if (frameIndex[slot] >= zombieAAttackLast) {
                if (!anyAttacked) {
                    anyAttacked = true;
                }
                // combo always grows by an even amount here, so the parity test always passes and
                // damage rises by one each time an attack completes.
                combo += 2;
                if (combo % 2 == 0) {
                    damage++;
                }
                slotStates[slot] = 14;
                frameIndex[slot] = 0;
                return;
            }
        } else if (slotStates[slot] == 5) {
            // Cleanup frees the fixed position by its exact X, counts the kill, parks the slot and
            // returns it to phase 1 inactive so chooseAction can reuse it.
            if (enemyX[slot] == 5) {
                spawnedOneA = false;
            }
            if (enemyX[slot] == 425) {
                spawnedOneB = false;
            }
            if (enemyX[slot] == 588) {
                spawnedOneC = false;
            }
            resetEnemy(slot);
            zombiesKilled++;
            slotStates[slot] = 1;
            frameIndex[slot] = 0;
            return;
        } else if (slotStates[slot] == 4) {
            if (enemyX[slot] - TileWorld.cameraX >= -50 && enemyX[slot] - TileWorld.cameraX <= 240) {
                if (hitState[slot] == 1) {
                    GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieADeathAnim, GameCanvas.zombieASheet, (enemyX[slot] - TileWorld.cameraX) - 20, enemyY[slot] - 30, frameIndex[slot], (byte) 0);
                } else if (hitState[slot] == 2) {
                    GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieADeathAnim, GameCanvas.zombieASheet, (enemyX[slot] - TileWorld.cameraX) - 10, enemyY[slot], frameIndex[slot], (byte) 0);
                }
            }
            // Death frames run 50 ms each; when the last frame's delay has passed, the slot moves
            // to cleanup.
            frameDelayMs[slot] = 50L;
            if (isFrameElapsed(slot)) {
                if (frameIndex[slot] < zombieADeathLast) {
                    frameIndex[slot]++;
                    return;
                }
                if (frameIndex[slot] == zombieADeathLast) {
                    slotStates[slot] = 5;
                    return;
                }
            }
        } else if (slotStates[slot] == 14) {
            // Shows attack frame 0 while the attack delays run again, with a box 15 pixels wider;
            // when they end it goes back to phase 3 for another strike.
            if (enemyX[slot] - TileWorld.cameraX >= -50 && enemyX[slot] - TileWorld.cameraX <= 240) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieAAttackAnim, GameCanvas.zombieASheet, enemyX[slot] - TileWorld.cameraX, enemyY[slot] + 32, 0, (byte) 0);
                if (rectsOverlap(enemyX[slot] - TileWorld.cameraX, enemyY[slot] + 32, GameCanvas.sprites[GameCanvas.zombieAAttackAnim].partWidth / 2 + 15, GameCanvas.sprites[GameCanvas.zombieAAttackAnim].partHeight, playerX + hitWidth / 4, playerY + hitHeight / 6, hitWidth / 2, hitHeight / 2) && fireHeld) {
                    tryShootEnemy(slot);
                }
            }
            frameDelayMs[slot] = zombieAAttackDelays[frameIndex[slot]];
            if (isFrameElapsed(slot) && frameIndex[slot] <= zombieAAttackLast) {
                frameIndex[slot]++;
            }
            if (frameIndex[slot] > zombieAAttackLast) {
                frameIndex[slot] = 0;
                slotStates[slot] = 3;
            }
        }
    }

    // --- type 1 (zombie B) ---------------------------------------------
    final void paintZombieB(Graphics graphics, int slot) {
        // Kind 1 goes rise (1), idle (6), idle again (14), float (7), rise again (8), attack (9),
        // float (10), then cleanup (5). It strikes once per appearance, for 2 damage, and leaves.
        // Its box is 36×30, starting 40 above enemyY, in every phase but the final float and
        // death.
        if (slotStates[slot] == 1) {
            if (enemyX[slot] - TileWorld.cameraX >= -40 && enemyX[slot] - TileWorld.cameraX <= 240) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieBRiseAnim, GameCanvas.zombieBSheet, enemyX[slot] - TileWorld.cameraX, enemyY[slot], frameIndex[slot], (byte) 0);
                if (rectsOverlap(enemyX[slot] - TileWorld.cameraX, enemyY[slot] - 40, 36, 30, playerX + hitWidth / 4, playerY + hitHeight / 6, hitWidth / 2, hitHeight / 2) && fireHeld) {
                    tryShootEnemy(slot);
                }
            }
            frameDelayMs[slot] = zombieBRiseDelays[frameIndex[slot]];
            // Here the frame only advances while below the last index, so frameIndex stops at the
            // last one and the phase ends there.
            if (isFrameElapsed(slot) && frameIndex[slot] < zombieBRiseLast) {
                frameIndex[slot]++;
            }
            if (frameIndex[slot] >= zombieBRiseLast) {
                slotStates[slot] = 6;
                frameIndex[slot] = 0;
                return;
            }
        } else if (slotStates[slot] == 6) {
            if (enemyX[slot] - TileWorld.cameraX >= -40 && enemyX[slot] - TileWorld.cameraX <= 240) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieBIdleAnim, GameCanvas.zombieBSheet, enemyX[slot] - TileWorld.cameraX, enemyY[slot], frameIndex[slot], (byte) 0);
                if (rectsOverlap(enemyX[slot] - TileWorld.cameraX, enemyY[slot] - 40, 36, 30, playerX + hitWidth / 4, playerY + hitHeight / 6, hitWidth / 2, hitHeight / 2) && fireHeld) {
                    tryShootEnemy(slot);
                }
            }
            frameDelayMs[slot] = zombieBIdleDelays[frameIndex[slot]];
            if (isFrameElapsed(slot) && frameIndex[slot] < zombieBIdleLast) {
                frameIndex[slot]++;
            }
            if (frameIndex[slot] >= zombieBIdleLast) {
                slotStates[slot] = 14;
                frameIndex[slot] = 0;
                return;
            }
        } else if (slotStates[slot] == 14) {
            if (enemyX[slot] - TileWorld.cameraX >= -40 && enemyX[slot] - TileWorld.cameraX <= 240) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieBIdleAnim, GameCanvas.zombieBSheet, enemyX[slot] - TileWorld.cameraX, enemyY[slot], frameIndex[slot], (byte) 0);
                if (rectsOverlap(enemyX[slot] - TileWorld.cameraX, enemyY[slot] - 40, 36, 30, playerX + hitWidth / 4, playerY + hitHeight / 6, hitWidth / 2, hitHeight / 2) && fireHeld) {
                    tryShootEnemy(slot);
                }
            }
            frameDelayMs[slot] = zombieBIdleDelays[frameIndex[slot]];
            if (isFrameElapsed(slot) && frameIndex[slot] < zombieBIdleLast) {
                frameIndex[slot]++;
            }
            if (frameIndex[slot] >= zombieBIdleLast) {
                slotStates[slot] = 7;
                frameIndex[slot] = 0;
                return;
            }
        } else if (slotStates[slot] == 7) {
            if (enemyX[slot] - TileWorld.cameraX >= -40 && enemyX[slot] - TileWorld.cameraX <= 240) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieBFloatAnim, GameCanvas.zombieBSheet, enemyX[slot] - TileWorld.cameraX, enemyY[slot], frameIndex[slot], (byte) 0);
                if (rectsOverlap(enemyX[slot] - TileWorld.cameraX, enemyY[slot] - 40, 36, 30, playerX + hitWidth / 4, playerY + hitHeight / 6, hitWidth / 2, hitHeight / 2) && fireHeld) {
                    tryShootEnemy(slot);
                }
            }
            frameDelayMs[slot] = zombieBFloatDelays[frameIndex[slot]];
            if (isFrameElapsed(slot) && frameIndex[slot] < zombieBFloatLast) {
                frameIndex[slot]++;
            }
            if (frameIndex[slot] >= zombieBFloatLast) {
                slotStates[slot] = 8;
                frameIndex[slot] = 0;
                return;
            }
        } else if (slotStates[slot] == 8) {
            if (enemyX[slot] - TileWorld.cameraX >= -40 && enemyX[slot] - TileWorld.cameraX <= 240) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieBRiseAnim, GameCanvas.zombieBSheet, enemyX[slot] - TileWorld.cameraX, enemyY[slot], frameIndex[slot], (byte) 0);
                if (rectsOverlap(enemyX[slot] - TileWorld.cameraX, enemyY[slot] - 40, 36, 30, playerX + hitWidth / 4, playerY + hitHeight / 6, hitWidth / 2, hitHeight / 2) && fireHeld) {
                    tryShootEnemy(slot);
                }
            }
            frameDelayMs[slot] = zombieBRiseDelays[frameIndex[slot]];
            if (isFrameElapsed(slot) && frameIndex[slot] < zombieBRiseLast) {
                frameIndex[slot]++;
            }
            if (frameIndex[slot] >= zombieBRiseLast) {
                slotStates[slot] = 9;
                frameIndex[slot] = 0;
                return;
            }
        } else if (slotStates[slot] == 9) {
            if (enemyX[slot] - TileWorld.cameraX >= -40 && enemyX[slot] - TileWorld.cameraX <= 240) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieBAttackAnim, GameCanvas.zombieBSheet, enemyX[slot] - TileWorld.cameraX, enemyY[slot] - 40, frameIndex[slot], (byte) 0);
                if (rectsOverlap(enemyX[slot] - TileWorld.cameraX, enemyY[slot] - 40, 36, 30, playerX + hitWidth / 4, playerY + hitHeight / 6, hitWidth / 2, hitHeight / 2) && fireHeld) {
                    tryShootEnemy(slot);
                }
            }
            frameDelayMs[slot] = zombieBAttackDelays[frameIndex[slot]];
            if (isFrameElapsed(slot) && frameIndex[slot] < zombieBAttackLast) {
                frameIndex[slot]++;
            }
            if (frameIndex[slot] >= zombieBAttackLast) {
                if (!anyAttacked) {
                    anyAttacked = true;
                }
                // With +4 the combo stays even, so each completed type-1 attack always adds 2 to
                // damage.
                combo += 4;
                if (combo % 2 == 0) {
                    damage += 2;
                }
                slotStates[slot] = 10;
                frameIndex[slot] = 0;
                return;
            }
        } else if (slotStates[slot] == 10) {
            if (enemyX[slot] - TileWorld.cameraX >= -40 && enemyX[slot] - TileWorld.cameraX <= 240) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieBFloatAnim, GameCanvas.zombieBSheet, enemyX[slot] - TileWorld.cameraX, enemyY[slot], frameIndex[slot], (byte) 0);
            }
            frameDelayMs[slot] = zombieBFloatDelays[frameIndex[slot]];
            if (isFrameElapsed(slot) && frameIndex[slot] < zombieBFloatLast) {
                frameIndex[slot]++;
            }
            if (frameIndex[slot] >= zombieBFloatLast) {
                slotStates[slot] = 5;
                return;
            }
        } else if (slotStates[slot] == 4) {
            // Death starts at frame 1 because tryShootEnemy starts kinds 1 and 4 there. The kill
            // is counted when death ends, so leaving through phase 10 counts none.
            if (enemyX[slot] - TileWorld.cameraX >= -40 && enemyX[slot] - TileWorld.cameraX <= 240) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieBDeathAnim, GameCanvas.zombieBSheet, enemyX[slot] - TileWorld.cameraX, enemyY[slot] - 40, frameIndex[slot], (byte) 0);
            }
            frameDelayMs[slot] = zombieBDeathDelays[frameIndex[slot]];
            if (isFrameElapsed(slot)) {
                if (frameIndex[slot] < zombieBDeathLast) {
                    frameIndex[slot]++;
                    return;
                }
                if (frameIndex[slot] == zombieBDeathLast) {
                    slotStates[slot] = 5;
                    zombiesKilled++;
                    return;
                }
            }
        } else if (slotStates[slot] == 5) {
            // resetEnemy parks only the Y of a kind 1 enemy; its X stays until the next spawn
            // overwrites it.
            frameIndex[slot] = 0;
            resetEnemy(slot);
            slotStates[slot] = 1;
        }
    }

    // --- type 4 (zombie C) ---------------------------------------------
    final void paintZombieC(Graphics graphics, int slot) {
        // Kind 4 rises from Y 320 by 1 pixel per frame until 238, 82 frames on frame 0, then
        // hovers (14), attacks (13) for 1 damage, hovers (12) and attacks again until shot. Its
        // box is 30×80, offset 32 right and 10 down.
        if (slotStates[slot] == 1) {
            if (enemyX[slot] - TileWorld.cameraX >= -60 && enemyX[slot] - TileWorld.cameraX <= 240) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieCDescendAnim, GameCanvas.zombieCSheet, enemyX[slot] - TileWorld.cameraX, enemyY[slot], 0, (byte) 0);
                if (rectsOverlap(enemyX[slot] - TileWorld.cameraX + 32, enemyY[slot] + 10, 30, 80, playerX + hitWidth / 4, playerY + hitHeight / 6, hitWidth / 2, hitHeight / 2) && fireHeld) {
                    tryShootEnemy(slot);
                }
            }
            if (enemyY[slot] > 238) {
                enemyY[slot]--;
                return;
            } else {
                slotStates[slot] = 14;
                return;
            }
        } else if (slotStates[slot] == 14) {
            if (enemyX[slot] - TileWorld.cameraX >= -60 && enemyX[slot] - TileWorld.cameraX <= 240) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieCHoverAnim, GameCanvas.zombieCSheet, enemyX[slot] - TileWorld.cameraX, enemyY[slot], frameIndex[slot], (byte) 0);
                if (rectsOverlap(enemyX[slot] - TileWorld.cameraX + 32, enemyY[slot] + 10, 30, 80, playerX + hitWidth / 4, playerY + hitHeight / 6, hitWidth / 2, hitHeight / 2) && fireHeld) {
                    tryShootEnemy(slot);
                }
            }
            frameDelayMs[slot] = zombieCHoverDelays[frameIndex[slot]];
            if (isFrameElapsed(slot) && frameIndex[slot] < zombieCHoverLast) {
                frameIndex[slot]++;
            }
            // This phase ends as soon as frameIndex equals the last index, so the last hover frame
            // shows only until the next paint.
            if (frameIndex[slot] == zombieCHoverLast) {
                slotStates[slot] = 13;
                frameIndex[slot] = 0;
                return;
            }
        } else if (slotStates[slot] == 13) {
            if (enemyX[slot] - TileWorld.cameraX >= -60 && enemyX[slot] - TileWorld.cameraX <= 240) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieCAttackAnim, GameCanvas.zombieCSheet, enemyX[slot] - TileWorld.cameraX, enemyY[slot], frameIndex[slot], (byte) 0);
                if (rectsOverlap(enemyX[slot] - TileWorld.cameraX + 32, enemyY[slot] + 10, 30, 80, playerX + hitWidth / 4, playerY + hitHeight / 6, hitWidth / 2, hitHeight / 2) && fireHeld) {
                    tryShootEnemy(slot);
                }
            }
            frameDelayMs[slot] = zombieCAttackDelays[frameIndex[slot]];
            if (isFrameElapsed(slot) && frameIndex[slot] < zombieCAttackLast) {
                frameIndex[slot]++;
            }
            if (frameIndex[slot] >= zombieCAttackLast) {
                if (!anyAttacked) {
                    anyAttacked = true;
                }
                combo += 2;
                if (combo % 2 == 0) {
                    damage++;
                }
                slotStates[slot] = 12;
                frameIndex[slot] = 0;
                return;
            }
        } else if (slotStates[slot] == 12) {
            if (enemyX[slot] - TileWorld.cameraX >= -60 && enemyX[slot] - TileWorld.cameraX <= 240) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieCHoverAnim, GameCanvas.zombieCSheet, enemyX[slot] - TileWorld.cameraX, enemyY[slot], frameIndex[slot], (byte) 0);
                if (rectsOverlap(enemyX[slot] - TileWorld.cameraX + 32, enemyY[slot] + 10, 30, 80, playerX + hitWidth / 4, playerY + hitHeight / 6, hitWidth / 2, hitHeight / 2) && fireHeld) {
                    tryShootEnemy(slot);
                }
            }
            frameDelayMs[slot] = zombieCHoverDelays[frameIndex[slot]];
            if (isFrameElapsed(slot)) {
                if (frameIndex[slot] < zombieCHoverLastAlt) {
                    frameIndex[slot]++;
                    return;
                }
                if (frameIndex[slot] == zombieCHoverLastAlt) {
                    slotStates[slot] = 13;
                    frameIndex[slot] = 0;
                    return;
                }
            }
        } else if (slotStates[slot] == 5) {
            // Frees the fixed position by its exact X; for kind 4 the kill is counted here in
            // cleanup, after death moved it to 5.
            if (enemyX[slot] == 69) {
                spawnedThreeA = false;
            }
            if (enemyX[slot] == 323) {
                spawnedThreeB = false;
            }
            if (enemyX[slot] == 517) {
                spawnedThreeC = false;
            }
            zombiesKilled++;
            resetEnemy(slot);
            frameIndex[slot] = 0;
            slotStates[slot] = 1;
            return;
        } else if (slotStates[slot] == 4) {
            if (enemyX[slot] - TileWorld.cameraX >= -60 && enemyX[slot] - TileWorld.cameraX <= 240) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieCDeathAnim, GameCanvas.zombieCSheet, (enemyX[slot] - TileWorld.cameraX) - 15, enemyY[slot], frameIndex[slot], (byte) 0);
            }
            frameDelayMs[slot] = zombieCDeathDelays[frameIndex[slot]];
            if (isFrameElapsed(slot)) {
                if (frameIndex[slot] < zombieCDeathLast) {
                    frameIndex[slot]++;
                    return;
                }
                if (frameIndex[slot] == zombieCDeathLast) {
                    slotStates[slot] = 5;
                }
            }
        }
    }

    // --- type 3 (zombie D, boss) ---------------------------------------
    final void paintZombieD(Graphics graphics, int slot) {
        // Kind 3 appears (1), loops its swing (14), and after enough loops attacks (3) for 1
        // damage and leaves through cleanup (5). Its draw window is wider than the other kinds',
        // up to 300 on the right and, after appearing, down to -150 on the left.
        if (slotStates[slot] == 1) {
            if (enemyX[slot] - TileWorld.cameraX >= -70 && enemyX[slot] - TileWorld.cameraX <= 300) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieDAppearAnim, GameCanvas.zombieDSheet, enemyX[slot] - TileWorld.cameraX, enemyY[slot], frameIndex[slot], (byte) 0);
            }
            frameDelayMs[slot] = zombieDAppearDelays[frameIndex[slot]];
            if (isFrameElapsed(slot)) {
                if (frameIndex[slot] < zombieDAppearLast) {
                    frameIndex[slot]++;
                    return;
                }
                if (frameIndex[slot] == zombieDAppearLast) {
                    slotStates[slot] = 14;
                    frameIndex[slot] = 0;
                    return;
                }
            }
        } else if (slotStates[slot] == 14) {
            if (enemyX[slot] - TileWorld.cameraX >= -150 && enemyX[slot] - TileWorld.cameraX <= 300) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieDSwingAnim, GameCanvas.zombieDSheet, (enemyX[slot] - TileWorld.cameraX) - 16, enemyY[slot] - 45, frameIndex[slot], (byte) 0);
                // The hit box follows the current frame, offset by entries 2 and 3 of the frame's
                // bounds.
                short[] bounds = GameCanvas.sprites[GameCanvas.zombieDSwingAnim].getFrameBounds(frameIndex[slot]);
                if (rectsOverlap((enemyX[slot] - TileWorld.cameraX) + bounds[2] - 10, (enemyY[slot] + bounds[3]) - 40, 60, 30, playerX + hitWidth / 4, playerY + hitHeight / 6, hitWidth / 2, hitHeight / 2) && fireHeld) {
                    tryShootEnemy(slot);
                }
            }
            // The first swing delay is 0, so frame 0 advances on the next call.
            frameDelayMs[slot] = zombieDSwingDelays[frameIndex[slot]];
            if (isFrameElapsed(slot)) {
                if (frameIndex[slot] < zombieDSwingLast) {
                    frameIndex[slot]++;
                    return;
                }
                if (frameIndex[slot] == zombieDSwingLast) {
                    // cycleCount is incremented after the test, including right after it is
                    // zeroed. From 0 the first attack comes after three swing loops and later ones
                    // after two. The counter is shared, so several kind 3 slots advance it
                    // together.
                    if (cycleCount > 1) {
                        slotStates[slot] = 3;
                        cycleCount = 0;
                    } else {
                        slotStates[slot] = 14;
                    }
                    cycleCount++;
                    frameIndex[slot] = 0;
                    return;
                }
            }
        } else if (slotStates[slot] == 3) {
            short[] bounds = GameCanvas.sprites[GameCanvas.zombieDAttackAnim].getFrameBounds(frameIndex[slot]);
            if (enemyX[slot] - TileWorld.cameraX >= -150 && enemyX[slot] - TileWorld.cameraX <= 300) {
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieDAttackAnim, GameCanvas.zombieDSheet, enemyX[slot] - TileWorld.cameraX, enemyY[slot] - 45, frameIndex[slot], (byte) 0);
                // The attack can only be shot while it shows frame 2.
                if (frameIndex[slot] == 2 && rectsOverlap((enemyX[slot] - TileWorld.cameraX) + bounds[2] - 5, (enemyY[slot] - 75) + bounds[3] + 60, 50, 80, playerX + hitWidth / 4, playerY + hitHeight / 6, hitWidth / 2, hitHeight / 2) && fireHeld) {
                    tryShootEnemy(slot);
                }
            }
            frameDelayMs[slot] = zombieDAttackDelays[frameIndex[slot]];
            if (isFrameElapsed(slot) && frameIndex[slot] < zombieDAttackLast) {
                frameIndex[slot]++;
            }
            if (frameIndex[slot] >= zombieDAttackLast) {
                if (!anyAttacked) {
                    anyAttacked = true;
                }
                combo += 2;
                if (combo % 2 == 0) {
                    damage++;
                }
                slotStates[slot] = 5;
                return;
            }
        } else if (slotStates[slot] == 4) {
            if (enemyX[slot] - TileWorld.cameraX >= -150 && enemyX[slot] - TileWorld.cameraX <= 300) {
                // The death animation is drawn at the crosshair, 48 left and 37 above its inner
                // box, not at the enemy; its frame times come from the attack table, which
                // therefore needs an entry for every death frame.
                GameCanvas.drawSpriteFrame(graphics, GameCanvas.zombieDDeathAnim, GameCanvas.zombieDSheet, (playerX + hitWidth / 4) - 48, (playerY + hitHeight / 6) - 37, frameIndex[slot], (byte) 0);
            }
            frameDelayMs[slot] = zombieDAttackDelays[frameIndex[slot]];
            if (isFrameElapsed(slot)) {
                if (frameIndex[slot] < zombieDDeathLast) {
                    frameIndex[slot]++;
                    return;
                }
                if (frameIndex[slot] == zombieDDeathLast) {
                    if (bossAlive) {
                        bossAlive = false;
                    }
                    zombiesKilled++;
                    slotStates[slot] = 5;
                    return;
                }
            }
        } else if (slotStates[slot] == 5) {
            frameIndex[slot] = 0;
            resetEnemy(slot);
            slotStates[slot] = 1;
        }
    }

    /**
     * Clears active so updateEnemies offers the slot to chooseAction on the next frame. Only kind
     * 0 has its X parked; other kinds keep theirs until respawned. The frame timer is not cleared,
     * so a running start time carries into the next enemy.
     */
    final void resetEnemy(int slot) {
        if (kind[slot] == 0) {
            enemyX[slot] = -799;
        }
        enemyY[slot] = -799;
        frameIndex[slot] = 0;
        active[slot] = false;
    }

    /**
     * Draws the level-end panel inside a 35, 80 translation. level is still the finished 0-based
     * level, so level 0 shows LEVEL 2.
     */
    final void paintNextLevel(Graphics graphics) {
        graphics.translate(35, 80);
        graphics.setColor(0);
        graphics.fillRect(30, 43, 115, 93);
        graphics.drawImage(GameCanvas.pVertImg, 30, 42, 20);
        graphics.drawImage(GameCanvas.pVertImg, 30, 90, 20);
        graphics.drawImage(GameCanvas.pVertImg, 143, 42, 20);
        graphics.drawImage(GameCanvas.pVertImg, 143, 90, 20);
        graphics.drawImage(GameCanvas.pHorzImg, 30, 136, 20);
        graphics.drawImage(GameCanvas.pHorzImg, 86, 136, 20);
        graphics.drawImage(GameCanvas.pHorzImg, 30, 41, 20);
        graphics.drawImage(GameCanvas.pHorzImg, 86, 41, 20);
        GameCanvas.drawText("VICTORY IS NEAR", 42, 48, graphics);
        GameCanvas.drawText("KEEP FAITH", 55, 65, graphics);
        GameCanvas.drawText("LEVEL " + (level + 2), 67, 85, graphics);
        GameCanvas.drawText("BEGINS", 69, 100, graphics);
        GameCanvas.drawText("PRESS JOYSTICK", victoryBob + 44, 125, graphics);
        // The bob counts 1 up to 5, flips, counts down to -5, flips, and climbs from there, moving
        // the prompt between 39 and 49.
        if (victoryBob <= 5 && !victoryBobUp) {
            victoryBob++;
            if (victoryBob == 5) {
                victoryBobUp = true;
                return;
            }
        } else if (victoryBobUp) {
            victoryBob--;
            if (victoryBob == -5) {
                victoryBobUp = false;
            }
        }
    }

    /**
     * Plays the victory animation once, then the end animation with the prompt, and the victory
     * text once that has finished too; handleKeyPressed resets both when leaving.
     */
    final void paintGameWon(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
        if (!GameCanvas.sprites[GameCanvas.victoryAnim].isFinished()) {
            GameCanvas.drawSprite(graphics, GameCanvas.victoryAnim, GameCanvas.victorySheet, 65, 70, (byte) 0);
        }
        if (GameCanvas.sprites[GameCanvas.victoryAnim].isFinished()) {
            GameCanvas.drawSprite(graphics, GameCanvas.victoryEndAnim, GameCanvas.victorySheet, 35, 70, (byte) 0);
            GameCanvas.drawText("PRESS JOYSTICK", 80, 310, graphics);
        }
        if (GameCanvas.sprites[GameCanvas.victoryEndAnim].isFinished()) {
            GameCanvas.drawText("VICTORIOUS... YOU HAVE SAVED ", 40, 25, graphics);
            GameCanvas.drawText("EARTH FROM THESE HORRIFYING ", 37, 40, graphics);
            GameCanvas.drawText(" ZOMBIES AND DEMONS.", 55, 55, graphics);
        }
    }

    final void paintGameOver(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.gameWidth, GameCanvas.gameHeight);
        graphics.drawImage(faceImage, 35, 66, 20);
        // The face animation restarts each time it finishes, so it loops while the screen is
        // shown.
        GameCanvas.drawSprite(graphics, GameCanvas.faceAnim, GameCanvas.gameOverSheet, 75, 115, (byte) 0);
        if (GameCanvas.sprites[GameCanvas.faceAnim].isFinished()) {
            GameCanvas.sprites[GameCanvas.faceAnim].reset();
        }
        // Survival mode adds the kill count and two lines of text, drawn 40 pixels to the right
        // through a translation that is undone afterwards.
        if (isSurvival) {
            graphics.translate(40, 0);
            GameCanvas.drawText("YOU GOT " + zombiesKilled + " OF THEM", 33, 25, graphics);
            GameCanvas.drawText("FOCUS AND U CAN KILL MORE", 7, 40, graphics);
            GameCanvas.drawText("DONT LET THEM ENSLAVE U", 15, 55, graphics);
            graphics.translate(-40, 0);
        }
        GameCanvas.drawText("PRESS JOYSTICK", 80, 310, graphics);
    }

    /**
     * Options are drawn at y 80 and 96 from 64 + i × 16; only the highlighted one bobs, and its
     * bob advances only while it is drawn.
     */
    final void paintSavePrompt(Graphics graphics) {
        GameCanvas.clearScreen(graphics);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.setColor(255, 255, 255);
        GameCanvas.drawText(labels[0], 75, 36, graphics);
        for (int i = 1; i < labels.length; i++) {
            if (i - 1 == menuIndex) {
                if (menuBob <= 5 && !menuBobUp) {
                    menuBob++;
                    if (menuBob == 5) {
                        menuBobUp = true;
                    }
                } else if (menuBobUp) {
                    menuBob--;
                    if (menuBob == -5) {
                        menuBobUp = false;
                    }
                }
                GameCanvas.drawText(labels[i], menuBob + GameCanvas.gameWidth / 2 - 15, 64 + i * 16, graphics);
            } else {
                GameCanvas.drawText(labels[i], GameCanvas.gameWidth / 2 - 15, 64 + i * 16, graphics);
            }
        }
        GameCanvas.drawText("PRESS JOYSTICK", 80, 310, graphics);
    }

    final void submitScore() {
        try {
            // lifeLeft counts the units of the 40-point tube left unfilled. For example, with
            // damage 10 and 3 reloads, 1,000 + 3,000 = 4,000 minus 30 is added to the running
            // score.
            lifeLeft = 40 - damage;
            score = (score - (reloadCount * 10)) + (lifeLeft * 100);
            // The score qualifies when it reaches the entry at scoreCount - 1 of
            // GameCanvas.scoreValues and then opens the prompt (state 4); otherwise, or if the
            // lookup or number parse throws, it returns to scene 2.
            if (score >= Integer.parseInt(GameCanvas.scoreValues[GameCanvas.scoreCount - 1])) {
                state = 4;
            } else {
                GameCanvas.scene = 2;
            }
        } catch (Exception exception) {
            GameCanvas.scene = 2;
        }
    }

    final void handleKeyPressed(int key) {
        // -5 is the select key; it and key 5 share this branch, and the state decides what each
        // does.
        if (key == Canvas.KEY_NUM5 || key == -5) {
            // In play select fires and key 5 reloads; on the end screens either key leaves. State
            // 2 waits for the victory animation, state 3 submits a positive survival score or goes
            // to scene 2, state 4 acts on the highlighted option, and state 5 starts the next
            // level.
            switch (state) {
                case 1:
                    // A fire press is taken only when no shot is pending and ammo is 0 or more, so
                    // at -1 the player must reload first.
                    if (key == -5 && !fireHeld) {
                        if (ammo >= 0) {
                            fireHeld = true;
                            firing = true;
                        }
                        break;
                    } else if (key == Canvas.KEY_NUM5 && reloading) {
                        reloading = false;
                        ammo = 4;
                        reloadCount++;
                        break;
                    }
                    break;
                case 2:
                    if (GameCanvas.sprites[GameCanvas.victoryAnim].isFinished()) {
                        GameCanvas.sprites[GameCanvas.victoryAnim].reset();
                        GameCanvas.sprites[GameCanvas.victoryEndAnim].reset();
                        GameCanvas.soundPlayer.stop();
                        // Menu images are reloaded only while GameCanvas.spareImage is null; a
                        // load failure prints a message and the scene still changes.
                        if (GameCanvas.spareImage == null) {
                            try {
                                GameCanvas.loadGameSprites();
                                GameCanvas.buttonsImg = Image.createImage("/buttons.png");
                                GameCanvas.openImg = Image.createImage("/redbigopen.png");
                                GameCanvas.modeTitleImg = Image.createImage("/selectmodecut.png");
                                GameCanvas.helpTitleImg = Image.createImage("/helpcut.png");
                                GameCanvas.highScoreTitleImg = Image.createImage("/highscorecut.png");
                                GameCanvas.aboutTitleImg = Image.createImage("/aboutcut.png");
                                GameCanvas.optionsTitleImg = Image.createImage("/optionscut.png");
                                GameCanvas.exitTitleImg = Image.createImage("/exitcut.png");
                                GameCanvas.helpButtonsImage = Image.createImage("/helpbuttons.png");
                            } catch (Exception e1) {
                                System.out.println("err in CONT MENU");
                            }
                        }
                        level = 0;
                        menuIndex = 0;
                        GameCanvas.menuSelectionIndex = 0;
                        GameCanvas.scene = 2;
                        break;
                    }
                    break;
                case 3:
                    GameCanvas.sprites[GameCanvas.gameOverAnim].reset();
                    faceImage = null;
                    GameCanvas.soundPlayer.stop();
                    if (GameCanvas.spareImage == null) {
                        try {
                            GameCanvas.loadGameSprites();
                            GameCanvas.buttonsImg = Image.createImage("/buttons.png");
                            GameCanvas.openImg = Image.createImage("/redbigopen.png");
                            GameCanvas.modeTitleImg = Image.createImage("/selectmodecut.png");
                            GameCanvas.helpTitleImg = Image.createImage("/helpcut.png");
                            GameCanvas.highScoreTitleImg = Image.createImage("/highscorecut.png");
                            GameCanvas.aboutTitleImg = Image.createImage("/aboutcut.png");
                            GameCanvas.optionsTitleImg = Image.createImage("/optionscut.png");
                            GameCanvas.exitTitleImg = Image.createImage("/exitcut.png");
                            GameCanvas.helpButtonsImage = Image.createImage("/helpbuttons.png");
                        } catch (Exception e2) {
                            System.out.println("err in CONT MENU");
                        }
                    }
                    if (score > 0 && isSurvival) {
                        level = 0;
                        menuIndex = 0;
                        GameCanvas.menuSelectionIndex = 0;
                        submitScore();
                        break;
                    } else {
                        menuIndex = 0;
                        GameCanvas.menuSelectionIndex = 0;
                        level = 0;
                        GameCanvas.scene = 2;
                        break;
                    }
                case 4:
                    switch (menuIndex) {
                        case 0:
                            // YES clears the entered name and opens scene 10; NO returns to scene
                            // 2 without saving.
                            GameCanvas.nameInput = "";
                            GameCanvas.scene = 10;
                            return;
                        case 1:
                            GameCanvas.scene = 2;
                            return;
                        default:
                            return;
                    }
                case 5:
                    GameCanvas.soundPlayer.stop();
                    // level goes up before reset, which keeps it, so the next round uses that
                    // level's spawn table and kill target.
                    state = 1;
                    level++;
                    reset();
                    GameCanvas.soundPlayer.playInGame();
                    break;
            }
        } else if (key == -1 || key == Canvas.KEY_NUM2) {
            switch (state) {
                case 1:
                    if (key == -1) {
                        moveUp = true;
                        return;
                    }
                    return;
                case 4:
                    if (menuIndex > 0) {
                        menuIndex--;
                        return;
                    } else {
                        menuIndex = 1;
                        return;
                    }
            }
        } else if (key == -2 || key == Canvas.KEY_NUM8) {
            switch (state) {
                case 1:
                    if (key == -2) {
                        moveDown = true;
                        return;
                    }
                    return;
                case 4:
                    if (menuIndex < 1) {
                        menuIndex++;
                        return;
                    } else {
                        menuIndex = 0;
                        return;
                    }
            }
        } else if (key == Canvas.KEY_NUM4 && useAltKeys) {
            scrollIdle = false;
            scrollingRight = false;
            stoppingRight = false;
            stoppingLeft = false;
            scrollingLeft = true;
        } else if (key == -3 && useAltKeys) {
            moveLeft = true;
        } else if (key == -3 && !useAltKeys) {
            moveLeft = true;
        } else if (key == -4 && !useAltKeys) {
            moveRight = true;
        } else if (key == Canvas.KEY_NUM6 && useAltKeys) {
            scrollIdle = false;
            stoppingLeft = false;
            stoppingRight = false;
            scrollingLeft = false;
            scrollingRight = true;
        } else if (key == -4 && useAltKeys) {
            moveRight = true;
        }
    }

    /**
     * Releasing 4 or 6 turns an active scroll into the matching stopping state, which halts the
     * background but keeps that side's pillar rules. Releasing a direction key clears its flag,
     * and left or right clear both horizontal flags.
     */
    final void handleKeyReleased(int key) {
        if (key == Canvas.KEY_NUM4) {
            if (scrollingLeft) {
                scrollingLeft = false;
                scrollingRight = false;
                stoppingRight = false;
                stoppingLeft = true;
            }
        } else if (key == Canvas.KEY_NUM6 && scrollingRight) {
            scrollingRight = false;
            scrollingLeft = false;
            stoppingLeft = false;
            stoppingRight = true;
        }
        if (key == -1) {
            if (moveUp) {
                moveUp = false;
                return;
            }
            return;
        } else if (key == -2) {
            if (moveDown) {
                moveDown = false;
                return;
            }
            return;
        } else if (key == -4) {
            if (moveRight) {
                moveRight = false;
                moveLeft = false;
                return;
            }
            return;
        } else if (key == -3 && moveLeft) {
            moveLeft = false;
            moveRight = false;
            return;
        }
    }

    final void tryShootEnemy(int slot) {
        // A shot counts only if the crosshair's inner box misses three 70×285 pillar boxes placed
        // from pillarX[0] and pillarOffset; at offset 0 they start at x 29, -299 and 565.
        if (!rectsOverlap((pillarX[0] - 22 - 96) + pillarOffset, pillarY[0], 70, 285, playerX + hitWidth / 4, playerY + hitHeight / 6, hitWidth / 2, hitHeight / 2)
                && !rectsOverlap((pillarX[0] - 350 - 96) + pillarOffset, pillarY[0], 70, 285, playerX + hitWidth / 4, playerY + hitHeight / 6, hitWidth / 2, hitHeight / 2)
                && (!rectsOverlap((pillarX[0] + 322 + 96) + pillarOffset, pillarY[0], 70, 285, playerX + hitWidth / 4, playerY + hitHeight / 6, hitWidth / 2, hitHeight / 2) || !fireHeld)) {
            // Any hit sends the slot to dying. Kinds 0, 2 and 3 restart the frame at 0, and other
            // kinds at 1.
            slotStates[slot] = 4;
            if (kind[slot] == 0 || kind[slot] == 2 || kind[slot] == 3) {
                frameIndex[slot] = 0;
            } else {
                frameIndex[slot] = 1;
            }
            // Points per kill: kind 0 gives 200, kind 1 300, kind 2 400, kind 3 350, and any other
            // kind, kind 4 among them, adds nothing.
            if (kind[slot] == 0) {
                score += 200;
                return;
            } else if (kind[slot] == 1) {
                score += 300;
                return;
            } else if (kind[slot] == 2) {
                score += 400;
                return;
            } else if (kind[slot] == 3) {
                score += 350;
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Returns a number from min to max inclusive. The unsigned shift clears the sign bit, so the
     * remainder is never negative; for example randomRange(1000, 2000) takes it modulo 1001,
     * giving 1000 to 2000.
     */
    final int randomRange(int min, int max) {
        return min + (Math.abs(random.nextInt() >>> 1) % ((max - min) + 1));
    }

    /**
     * Edges count as touching: boxes at x 0 width 10 and at x 10 overlap, because 0 + 10 >= 10.
     */
    private static final boolean rectsOverlap(int x, int y, int w, int h, int px, int py, int pw, int ph) {
        if (y + h >= py && y <= py + ph && x + w >= px && x <= px + pw) {
            return true;
        }
        return false;
    }
}
