/*
 * Runs a shooting gallery of nine slots: each slot keeps a state code in slotState and a start
 * time in slotTime, and drawSlot moves it through timed rise, stay, fire and sink phases sized by
 * the Levels tables. gameLoop, called each frame, handles the soft keys, shakes and places the
 * slots, draws, and lets updateState step gameState through intro, play, level end and the
 * hostage-taker scene. numKeyPressed and pointerPressed turn input into shots and cheat matches on
 * the same static fields. saveGame and loadGame keep the level and totals in a record store.
 * nextLoadPhase steps 0 to 3 must all run before play, since step 2 reads a step 1 image and
 * resetLevel writes into missMarks made in step 2.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, so one session's state is shared through these fields; keys, curScene,
 * txt, parsed, active, gameRS and the record helpers are used here without being declared in this
 * class.
 */
public final class GameScreen extends Menu {
    public static Image background;
    public static Image fireImage;
    /**
     * Each target kind has four rising frames, index 0 lowest to 3 fully up, which rising states
     * draw from 0 to 3 and sinking states from 3 to 0; the matching Death arrays hold five frames
     * each. All are filled in nextLoadPhase step 1.
     */
    public static Image[] targetBImages;
    public static Image[] targetCImages;
    public static Image[] targetAImages;
    public static Image[] targetDImages;
    public static Image[] targetBDeathImages;
    public static Image[] targetCDeathImages;
    public static Image[] targetADeathImages;
    public static Image[] targetDDeathImages;
    public static Image[] hostageImages;
    public static Image treatImage;
    public static Image[] hostageTakerImages;
    public static Image aimImage;
    public static Image[] copImages;
    public static Image shotImage;
    public static Image bloodImage;
    public static Image explosionImage;
    /**
     * Index into copImages, 0 to 2: keys 1, 4 and 7 give 0, keys 2, 5 and 8 give 1, keys 3, 6 and
     * 9 give 2.
     */
    public static byte copPose;
    /**
     * Three rows, one per background chosen by level % 3, of fourteen points each: 0 to 8 are the
     * slots in keypad order, 12 is the anchor of the aim in the hostage-taker scene and 13 the cop
     * at the bottom centre. Each point is the bottom centre of a sprite, as drawCentered places
     * it.
     */
    public static int[][] layoutX;
    public static int[][] layoutY;
    /**
     * Per-frame screen positions: updatePositions rewrites 0 to 8 as layout plus shake and drawAim
     * rewrites 12, while 13 keeps its step 2 value. Slot 4 also places the hostage taker and the
     * bomb cheat's blast.
     */
    public static int[] posX;
    public static int[] posY;
    // per-slot state code; 48 marks an empty slot
    public static short[] slotState;
    /**
     * Time each slot entered its current state; the timed phases in drawSlot compare now minus
     * this value with a Levels duration, which is why resumeGame moves these forward by the pause
     * length.
     */
    public static long[] slotTime;
    /**
     * Set when an empty slot is shot, so drawShotMarks draws a hole there until the level is won,
     * lost or reset; the loops here touch only indexes 0 to 8.
     */
    public static boolean[] missMarks;
    /**
     * Top-level phase: 59 level intro, 60 play, 61 level won, 62 level lost, 63 final summary, 64
     * hostage taker rising, 65 aim countdown, 66 and 67 the two outcomes of that scene, 68 waiting
     * to start.
     */
    public static short gameState;
    /**
     * Last time the spawn delay elapsed in spawnTargets, whether or not a target was placed then.
     */
    public static long lastSpawnTime;
    /**
     * Start of the current gameState phase; the intro, summary, lost and hostage-taker phases time
     * themselves from it.
     */
    public static long stateTime;
    public static int health;
    public static int kills;
    public static int totalKills;
    public static int hostagesLost;
    public static int totalHostagesLost;
    public static short level;
    /**
     * Shake offsets added to the background and the slot positions, each kept within plus or minus
     * shakeRange by updatePositions.
     */
    public static int shakeX;
    public static int shakeY;
    /**
     * Offset of the aim from layout point 12, moved in steps of 3 pixels; a shot while aimX is
     * negative kills the taker, any other aimX the hostage.
     */
    public static int aimX;
    public static int aimY;
    /**
     * Drift direction as drawAim applies it: 0 left, 1 left and down, 2 down, 3 right and down, 4
     * right, 5 right and up, 6 up, 7 left and up, with screen y growing downward.
     */
    public static byte aimDirection;
    public static long lastAimMoveTime;
    /**
     * Recomputed each play frame by updateShaking; shakeRange is Menu.W / 48, so 5 pixels on a 240
     * pixel wide screen.
     */
    public static boolean shaking;
    public static int shakeRange;
    /**
     * The last ten keys passed to numKeyPressed, oldest first and newest at index 9; keysMatch
     * compares its tail with each cheat sequence.
     */
    public static int[] keyHistory;
    // key sequences that trigger cheats
    public static int[] healthCheat;
    public static int[] godCheat;
    public static int[] skipLevelCheat;
    public static int[] finishGameCheat;
    public static int[] bombCheat;
    public static int[] hostageCheat;
    /**
     * Times of the last eight shots that went through recordKill, oldest first. The final entry
     * starts at 10000 instead of 0, so both spans drawMessages measures begin at 10000 ms and no
     * streak shows before any kill; with all zeros both spans would be 0, under the 2000 ms limit.
     */
    public static long[] killTimes;
    /**
     * True while drawExplosion plays; spawning stops and the screen shakes meanwhile.
     */
    public static boolean exploding;
    /**
     * godMode refills health to 100 at the end of every gameLoop frame and recolours the bar;
     * hostageProtect zeroes hostagesLost every frame and makes shots at hostages do nothing.
     */
    public static boolean godMode;
    public static boolean hostageProtect;
    /**
     * Text and start time for drawCheatMessage, which shows the text for 2000 ms after that time.
     */
    public static String cheatMessage;
    public static long cheatMessageTime;
    /**
     * Explosion frames drawn so far; it advances once per gameLoop frame, not by clock time.
     */
    public static int explosionFrame;
    /**
     * Forty precomputed blast sprites: each one's offset from the blast centre and which quarter
     * of explosionImage it shows, tile 0 or 1 on each axis.
     */
    public static int[] explosionOffsetX;
    public static int[] explosionOffsetY;
    public static int[] explosionTileX;
    public static int[] explosionTileY;
    /**
     * Blast centre, taken from the position of the slot that was shot, or of slot 4 for the bomb
     * cheat.
     */
    public static int explosionX;
    public static int explosionY;
    public static boolean showSlotNumbers;
    /**
     * levelStartTime marks the start of play; levelTime is the level's length once won, and
     * totalTime sums those lengths.
     */
    public static long levelStartTime;
    public static long levelTime;
    public static long totalTime;
    /**
     * Start of the current one-second hostage message, which showHostageMessage turns on.
     */
    public static long messageTime;
    public static boolean showHostageMessage;
    /**
     * Last time a treat slot left through state 47 and last time a hostage-taker scene began or
     * ended; spawnTargets allows the next treat or scene only once 6 times stayTime has passed
     * since these.
     */
    public static long lastTreatTime;
    public static long lastHostageSceneTime;
    /**
     * While false gameLoop returns at once and number keys cannot shoot slots; pauseGame clears it
     * and the new game, load and resume paths set it.
     */
    public static boolean running;
    public static long pauseStartTime;
    /**
     * Slot and time of the last shot; drawShotLine draws the tracer for 100 ms after it, and
     * several phase changes reset the slot to 4.
     */
    public static byte lastShotSlot;
    public static long lastShotTime;
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * gameRS names the record store that saveGame writes and loadGame reads.
     */
    public GameScreen() {
        this.setloadCnt(5);
        this.gameRS = "qfairy.save.hostage";
    }

    /**
     * Starts over from level 0 with zeroed totals and saves at once, so a later loadGame also
     * begins at level 0; resetLevel then leaves gameState at 68 for the intro.
     */
    public final void newGame(int lev) {
        this.active = true;
        level = 0;
        totalKills = 0;
        totalHostagesLost = 0;
        totalTime = 0L;
        this.saveGame();
        resetLevel();
        running = true;
    }

    public final void pauseGame() {
        // The pause start lets resumeGame shift the timers by the pause length; gameLoop draws
        // nothing while running is false.
        pauseStartTime = System.currentTimeMillis();
        running = false;
    }

    public final void resumeGame() {
        if (!this.active) {
            // no game in memory: the saved one
            this.loadGame();
            return;
        }
        // Slot timers, the phase timer and the level clock move forward by the pause length, so a
        // target with 200 ms of stay left still has 200 ms. lastSpawnTime, messageTime and the
        // treat and scene timers are not shifted, so those delays count the pause as elapsed.
        for (int i = 0; i < 9; i++) {
            slotTime[i] += System.currentTimeMillis() - pauseStartTime;
        }
        stateTime += System.currentTimeMillis() - pauseStartTime;
        levelStartTime += System.currentTimeMillis() - pauseStartTime;
        Snd.playCycleSound();
        running = true;
    }

    public final void loadGame() {
        // Reads the fields in the order saveGame writes them: short level, int kills, int hostages
        // lost, long time. If reading throws, the error is printed and the fields keep their
        // current values; the level is rebuilt and play resumes either way.
        DataInputStream dis = recordGet(this.gameRS);
        try {
            level = dis.readShort();
            totalKills = dis.readInt();
            totalHostagesLost = dis.readInt();
            totalTime = dis.readLong();
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetLevel();
        this.active = true;
        Snd.playCycleSound();
        running = true;
    }

    public final void saveGame() {
        // Builds an 18 byte record: 2 for level, 4 and 4 for the totals, 8 for totalTime.
        // DataOutputStream hands each value straight to baos, so the bytes are complete when
        // recordSet receives baos, before dos is closed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeShort(level);
            dos.writeInt(totalKills);
            dos.writeInt(totalHostagesLost);
            dos.writeLong(totalTime);
            recordSet(baos, this.gameRS);
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the current level: loads the background for level % 3 (level 4 gives /bckg2.png),
     * clears per-level counters, aim, shake, explosion and slots, and restarts every timer from
     * now. missMarks must already exist from nextLoadPhase step 2.
     */
    private static void resetLevel() {
        try {
            background = Image.createImage("/bckg" + (level % 3 + 1) + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A fresh key history per level, so keys typed in an earlier level cannot complete a cheat
        // here.
        keyHistory = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        godMode = false;
        health = 100;
        kills = 0;
        hostagesLost = 0;
        // 68 makes updateState wait for the game scene and then play the intro.
        gameState = 68;
        shakeX = 0;
        shakeY = 0;
        aimX = 0;
        aimY = 0;
        aimDirection = 7;
        shaking = false;
        exploding = false;
        explosionFrame = 0;
        showSlotNumbers = false;
        copPose = 1;
        for (int i = 0; i < 9; i++) {
            missMarks[i] = false;
        }
        killTimes = new long[]{0L, 0L, 0L, 0L, 0L, 0L, 0L, 10000L};
        slotTime = new long[]{0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L};
        slotState = new short[]{48, 48, 48, 48, 48, 48, 48, 48, 48};
        lastSpawnTime = System.currentTimeMillis();
        stateTime = System.currentTimeMillis();
        levelStartTime = System.currentTimeMillis();
        levelTime = 0L;
        messageTime = System.currentTimeMillis();
        showHostageMessage = false;
        lastTreatTime = System.currentTimeMillis();
        lastHostageSceneTime = System.currentTimeMillis();
    }

    /**
     * Per-frame driver, whose draw order sets the layering: background, hole marks, slot outlines,
     * health bar, slots and phase overlays from updateState, explosion, tracer, cop, messages,
     * cheat text, soft keys, summary text, and the health bar once more.
     */
    public final void gameLoop(Graphics g) {
        if (!running) {
            return;
        }
        // The right soft key pauses, plays sound 0 and returns to the main scene; clearing the
        // flag makes one press act once.
        if (keys[SOFT_R]) {
            keys[SOFT_R] = false;
            this.pauseGame();
            Snd.sndPlay(0);
            this.setNextScene(SCENE_MAIN);
            return;
        }
        // The left soft key toggles the slot outlines and ends the frame without drawing.
        if (keys[SOFT_L]) {
            keys[SOFT_L] = false;
            if (showSlotNumbers) {
                showSlotNumbers = false;
                return;
            }
            showSlotNumbers = true;
            return;
        }
        // With hostage protection on, losses are wiped each frame, so the hostagesAllowed check in
        // updateState never ends the level on hostages.
        if (hostageProtect) {
            hostagesLost = 0;
        }
        // Positions must be updated before any drawing reads posX and posY this frame.
        this.updatePositions();
        g.setClip(0, 0, Menu.W, Menu.H);
        g.drawImage(background, shakeX, shakeY, Graphics.TOP | Graphics.LEFT);
        drawShotMarks(g);
        drawSlotNumbers(g);
        drawHealthBar(g);
        this.updateState(g);
        // Drawn after the slots so the blast covers them; drawExplosion returns at once when
        // nothing is exploding.
        if (gameState == 60) {
            drawExplosion(g);
        }
        drawShotLine(g);
        this.drawCop(g);
        // Messages show in play and in the taker scene, but not while the taker is rising in 64.
        if (gameState == 60 || gameState == 64 || gameState == 65 || gameState == 66 || gameState == 67) {
            drawMessages(g);
        }
        drawCheatMessage(g);
        drawSoftKeys(g);
        if (gameState == 61 || gameState == 63) {
            // this.txt and this.parsed were built by updateState for states 61 and 63 earlier in
            // the same frame.
            BitmapFont.drawTextLines(g, this.txt, this.parsed, 0, new int[]{0, Menu.H / 2 - 15, Menu.W, Menu.H}, 5);
        }
        // God mode restores health after this frame's damage, and the bar is drawn again so it
        // shows the value after damage and refill rather than the one drawn before updateState.
        if (godMode) {
            health = 100;
        }
        drawHealthBar(g);
    }

    /**
     * Loads in four steps that must run in order: fonts, text and the first background; all
     * sprites; layout tables, cheat sequences and blast pattern; timers and sounds. A failed image
     * load is printed and leaves that image, and any later ones in the same try block, null.
     */
    public final void nextLoadPhase(int step) {
        switch (step) {
            case 0:
                Menu.loadOpt();
                BitmapFont.load("f");
                BitmapFont.loadLines("t");
                try {
                    ChM.loadChMData("ch");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    background = Image.createImage("/bckg1.png");
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            case 1:
                targetBImages = new Image[4];
                targetCImages = new Image[4];
                targetAImages = new Image[4];
                targetDImages = new Image[4];
                targetBDeathImages = new Image[5];
                targetCDeathImages = new Image[5];
                targetADeathImages = new Image[5];
                targetDDeathImages = new Image[5];
                hostageImages = new Image[4];
                hostageTakerImages = new Image[4];
                // Each pass loads one frame of every kind inside a single try, so a failure skips
                // the rest of that pass but not the later passes.
                for (int n = 0; n < 4; n++) {
                    try {
                        targetBImages[n] = Image.createImage("/tB" + (n + 1) + ".png");
                        targetCImages[n] = Image.createImage("/tC" + (n + 1) + ".png");
                        targetAImages[n] = Image.createImage("/tA" + (n + 1) + ".png");
                        targetDImages[n] = Image.createImage("/tD" + (n + 1) + ".png");
                        hostageImages[n] = Image.createImage("/h" + (n + 1) + ".png");
                        hostageTakerImages[n] = Image.createImage("/th" + (n + 1) + ".png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                for (int n = 0; n < 5; n++) {
                    try {
                        targetBDeathImages[n] = Image.createImage("/tBd" + (n + 1) + ".png");
                        targetCDeathImages[n] = Image.createImage("/tCd" + (n + 1) + ".png");
                        targetADeathImages[n] = Image.createImage("/tAd" + (n + 1) + ".png");
                        targetDDeathImages[n] = Image.createImage("/tDd" + (n + 1) + ".png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    treatImage = Image.createImage("/treat.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    fireImage = Image.createImage("/fire.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    aimImage = Image.createImage("/miniaim.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                copImages = new Image[3];
                try {
                    copImages[0] = Image.createImage("/cop1.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    copImages[1] = Image.createImage("/cop2.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    copImages[2] = Image.createImage("/cop3.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    shotImage = Image.createImage("/shot.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    bloodImage = Image.createImage("/blood.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    explosionImage = Image.createImage("/explosion.png");
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            case 2: {
                // Apart from the entries based on Menu.W and Menu.H, these are fixed pixel
                // coordinates, one row per background.
                layoutX = new int[][]{{50, 130, 196, 49, 127, 210, 44, 121, 200, Menu.W >> 1, 20, Menu.W - 35, 127, Menu.W >> 1}, {37, 105, 183, 29, 128, 202, 32, 128, 198, Menu.W >> 1, 20, Menu.W - 35, 128, Menu.W >> 1}, {29, 112, 196, 58, 135, 200, 42, 116, 200, Menu.W >> 1, 20, Menu.W - 35, 135, Menu.W >> 1}};
                layoutY = new int[][]{{57, 55, 48, 123, 133, 117, 203, 202, 199, 2, 2, 2, 110, Menu.H}, {40, 35, 37, 120, 122, 143, 200, 197, 199, 2, 2, 2, 99, Menu.H}, {56, 50, 52, 120, 118, 117, 187, 190, 187, 2, 2, 2, 95, Menu.H}};
                // Entries 0 to 8 are replaced by updatePositions on the first play frame; posY
                // reads hostageTakerImages[3], so step 1 must have run.
                posX = new int[]{Menu.W / 6 + 50, Menu.W >> 46, 5 * Menu.W / 6 + 25, Menu.W / 6, (Menu.W >> 1) + 20, 5 * Menu.W / 6 + 20, Menu.W / 6, (Menu.W >> 1) + 10, 5 * Menu.W / 6, Menu.W >> 1, 20, Menu.W - 35, (Menu.W >> 1) + 20, Menu.W >> 1};
                posY = new int[]{Menu.H / 6 + 25, Menu.H / 6 + 25, Menu.H / 6 + 25, Menu.H >> 1, Menu.H >> 1, Menu.H >> 1, 5 * Menu.H / 6, 5 * Menu.H / 6 - 10, 5 * Menu.H / 6 - 10, 2, 2, 2, (Menu.H >> 1) - (hostageTakerImages[3].getHeight() >> 1), Menu.H};
                keyHistory = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                // Cheats are matched against the tail of keyHistory, so each must be at most ten
                // keys, the length of keyHistory.
                healthCheat = new int[]{0, 4, 4, 3, 3, 2, 5, 5, 5, 0};
                godCheat = new int[]{0, 4, 6, 6, 6, 3, 0};
                skipLevelCheat = new int[]{0, 5, 5, 5, 3, 3, 8, 8, 8, 0};
                finishGameCheat = new int[]{0, 4, 2, 6, 3, 3, 0};
                bombCheat = new int[]{0, 5, 5, 4, 4, 4, 5, 5, 5, 0};
                hostageCheat = new int[]{0, 0, 3, 3, 3, 6, 0};
                godMode = false;
                health = 100;
                kills = 0;
                hostagesLost = 0;
                gameState = 68;
                shakeX = 0;
                shakeY = 0;
                aimX = 0;
                aimY = 0;
                aimDirection = 7;
                shaking = false;
                // The shake range scales with screen width: Menu.W / 48 gives 5 on a 240 pixel
                // wide screen.
                shakeRange = Menu.W / 48;
                exploding = false;
                explosionFrame = 0;
                explosionOffsetX = new int[40];
                explosionOffsetY = new int[40];
                explosionTileX = new int[40];
                explosionTileY = new int[40];
                showSlotNumbers = false;
                // Offsets grow with the index: sprite n gets a random offset in -70..69 scaled by
                // n/40, so sprite 0 sits on the centre and sprite 39 up to about 68 pixels away;
                // since drawExplosion shows sprites 0 to frame-1, the blast spreads outward frame
                // by frame.
                for (int n = 0; n < 40; n++) {
                    explosionOffsetX[n] = (randomInt(140) - 70) * n / 40;
                    explosionOffsetY[n] = (randomInt(140) - 70) * n / 40;
                    explosionTileX[n] = randomInt(2);
                    explosionTileY[n] = randomInt(2);
                }
                copPose = 1;
                missMarks = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false};
                killTimes = new long[]{0L, 0L, 0L, 0L, 0L, 0L, 0L, 10000L};
                return;
            }
            case 3:
                // Game timers start from now, and running stays false until newGame, loadGame or
                // resumeGame sets it.
                slotTime = new long[]{0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L};
                slotState = new short[]{48, 48, 48, 48, 48, 48, 48, 48, 48};
                lastSpawnTime = System.currentTimeMillis();
                stateTime = System.currentTimeMillis();
                levelStartTime = System.currentTimeMillis();
                levelTime = 0L;
                totalTime = 0L;
                messageTime = System.currentTimeMillis();
                showHostageMessage = false;
                lastTreatTime = System.currentTimeMillis();
                lastHostageSceneTime = System.currentTimeMillis();
                running = false;
                Snd.load_sounds();
                break;
            default:
                break;
        }
    }

    /**
     * Draws a tracer for 100 ms after a shot, from below the cop toward the slot. The start x
     * depends on the slot's column, offset by half the cop image width, and the line covers the
     * middle third of the path: from x 120 to a target at 50 it runs from 97 to 73, since (50 -
     * 120) / 3 truncates to -23. It reads layoutX and layoutY, so it ignores the shake.
     */
    private static void drawShotLine(Graphics g) {
        if (System.currentTimeMillis() - lastShotTime > 100L) {
            return;
        }
        int x = Menu.W >> 1;
        int y = Menu.H - 4 * copImages[0].getHeight() / 5;
        switch (lastShotSlot) {
            case 0:
            case 3:
            case 6:
                x = (Menu.W >> 1) - (copImages[0].getWidth() >> 1);
                break;
            case 1:
            case 4:
            case 7:
                x = Menu.W >> 1;
                break;
            case 2:
            case 5:
            case 8:
                x = (Menu.W >> 1) + (copImages[0].getWidth() >> 1);
                break;
            default:
                break;
        }
        g.setClip(0, 0, Menu.W, Menu.H);
        g.setColor(255, 191, 0);
        g.drawLine(x + (layoutX[level % 3][lastShotSlot] - x) / 3, y + (layoutY[level % 3][lastShotSlot] - y) / 3,
                layoutX[level % 3][lastShotSlot] - (layoutX[level % 3][lastShotSlot] - x) / 3,
                layoutY[level % 3][lastShotSlot] - (layoutY[level % 3][lastShotSlot] - y) / 3);
        // fireImage is drawn centred on the start point as a muzzle flash.
        g.drawImage(fireImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Outlines each slot with a box the size of a fully risen B frame, ending at the slot's bottom
     * centre, and writes its key number, 1 to 9, inside.
     */
    private static void drawSlotNumbers(Graphics g) {
        if (!showSlotNumbers) {
            return;
        }
        for (int i = 0; i < 9; i++) {
            g.setClip(posX[i] - (targetBImages[3].getWidth() >> 1), posY[i] - targetBImages[3].getHeight(), targetBImages[3].getWidth(), targetBImages[3].getHeight());
            g.setColor(0xFFFFFF);
            g.drawRect(posX[i] - (targetBImages[3].getWidth() >> 1), posY[i] - targetBImages[3].getHeight(), targetBImages[3].getWidth() - 1, targetBImages[3].getHeight() - 1);
            BitmapFont.drawGlyph(g, i + 1, posX[i], posY[i] - (targetBImages[3].getHeight() >> 1), 5);
        }
    }

    /**
     * Two 14 by 14 black squares in the bottom corners with a glyph in each; pointerPressed treats
     * taps in the bottom 30 pixels, more than 20 pixels from the centre, as the soft keys.
     */
    private static void drawSoftKeys(Graphics g) {
        g.setColor(0);
        g.setClip(1, Menu.H - 18, 14, 14);
        g.fillRect(1, Menu.H - 18, 14, 14);
        g.setClip(Menu.W - 15, Menu.H - 18, 14, 14);
        g.fillRect(Menu.W - 15, Menu.H - 18, 14, 14);
        BitmapFont.drawGlyph(g, 206, 8, Menu.H - 11, 5);
        BitmapFont.drawGlyph(g, 230, Menu.W - 8, Menu.H - 14, 5);
    }

    // the screen shakes while any target is firing or an explosion is running
    private static void updateShaking() {
        shaking = false;
        for (int i = 0; i < 9; i++) {
            // 29, 33, 37 and 41 are the firing states of the four target kinds.
            if (slotState[i] == 29 || slotState[i] == 33 || slotState[i] == 37 || slotState[i] == 41) {
                shaking = true;
            }
        }
        if (exploding) {
            shaking = true;
        }
    }

    private static void drawCheatMessage(Graphics g) {
        // cheatMessageTime starts at 0, so nothing is drawn until a cheat sets the time and the
        // text together.
        if (System.currentTimeMillis() - cheatMessageTime < 2000L) {
            g.setClip(0, 0, Menu.W, Menu.H);
            BitmapFont.drawGlyphs(g, BitmapFont.encode(cheatMessage), Menu.W / 2, 2 * Menu.H / 5, 5);
        }
    }

    /**
     * Shake moves only in play (state 60): each frame each axis steps -1, 0 or +1 at random, held
     * within plus or minus shakeRange, and snaps back to 0 once nothing fires or explodes. In
     * other phases the last offset is kept.
     */
    private void updatePositions() {
        if (gameState == 60) {
            updateShaking();
            if (shaking) {
                int dx = randomInt(3);
                int dy = randomInt(3);
                if (dx == 0 && shakeX > -shakeRange) {
                    shakeX--;
                } else if (dx == 2 && shakeX < shakeRange) {
                    shakeX++;
                }
                if (dy == 0 && shakeY > -shakeRange) {
                    shakeY--;
                } else if (dy == 2 && shakeY < shakeRange) {
                    shakeY++;
                }
            } else {
                shakeX = 0;
                shakeY = 0;
            }
        }
        // Slot positions follow the current background's layout plus shake, so the same slot
        // number sits at different pixels on each of the three backgrounds.
        for (int i = 0; i < 9; i++) {
            posX[i] = layoutX[level % 3][i] + shakeX;
            posY[i] = layoutY[level % 3][i] + shakeY;
        }
    }

    /**
     * Draws a non-negative value of up to four digits, one glyph per digit with the digit passed
     * as the glyph code, and returns the total width: 305 draws 3, 0 and 5 and returns their three
     * widths summed. A negative value draws nothing and returns 0.
     */
    private static int drawNumber(Graphics g, int value, int x, int y) {
        if (value >= 1000) {
            int w1 = BitmapFont.drawGlyph(g, value / 1000, x, y, 0);
            int w2 = BitmapFont.drawGlyph(g, value % 1000 / 100, x + w1, y, 0);
            int w3 = BitmapFont.drawGlyph(g, value % 100 / 10, x + w1 + w2, y, 0);
            return w1 + w2 + w3
                    + BitmapFont.drawGlyph(g, value % 10, x + w1 + w2 + w3, y, 0);
        }
        if (value >= 100 && value < 1000) {
            int w1 = BitmapFont.drawGlyph(g, value / 100, x, y, 0);
            int w2 = BitmapFont.drawGlyph(g, value % 100 / 10, x + w1, y, 0);
            return w1 + w2 + BitmapFont.drawGlyph(g, value % 10, x + w1 + w2, y, 0);
        }
        if (value < 100 && value >= 10) {
            int w1 = BitmapFont.drawGlyph(g, value / 10, x, y, 0);
            return w1 + BitmapFont.drawGlyph(g, value % 10, x + w1, y, 0);
        }
        if (value < 10 && value >= 0) {
            return BitmapFont.drawGlyph(g, value, x, y, 0);
        }
        return 0;
    }

    /**
     * Clamps health at 0, then draws a 3 pixel black strip along the bottom and a 2 pixel bar
     * Menu.W * health / 100 wide: health 45 on a 240 pixel screen gives 108 pixels in yellow.
     * Green covers 60 and above, yellow 30 to 59, red below 30, and god mode uses the tracer's
     * colour.
     */
    private static void drawHealthBar(Graphics g) {
        if (health < 0) {
            health = 0;
        }
        g.setClip(0, Menu.H - 3, Menu.W, Menu.H);
        g.setColor(0);
        g.fillRect(0, Menu.H - 3, Menu.W, Menu.H);
        if (health >= 60) {
            g.setColor(0x00FF00);
        } else if (health >= 30 && health < 60) {
            g.setColor(0xFFFF00);
        } else if (health >= 0 && health < 30) {
            g.setColor(0xFF0000);
        }
        if (godMode) {
            g.setColor(255, 191, 0);
        }
        g.fillRect(0, Menu.H - 2, (Menu.W * health) / 100, Menu.H);
    }

    /**
     * Draws a hole image on each slot marked by a miss, bottom-centred on the slot like the
     * targets.
     */
    private static void drawShotMarks(Graphics g) {
        for (int i = 0; i < 9; i++) {
            if (missMarks[i]) {
                g.setClip(posX[i] - (shotImage.getWidth() >> 1), posY[i] - shotImage.getHeight(), shotImage.getWidth(), shotImage.getHeight());
                g.drawImage(shotImage, posX[i] - (shotImage.getWidth() >> 1), posY[i] - shotImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Steers the aim inside the taker image, which spans half its width either side of the anchor,
     * by switching direction at set bands of aimX, with different choices for the upper half (aimY
     * below 0) and the lower half; between bands the current direction stays. With aimX moving in
     * steps of 3 from 0, it always lands in an inner band it crosses, since each spans four
     * integers.
     */
    private void chooseAimDirection() {
        // For a 60 pixel wide image in the upper half: aimX at or below -27 turns down (2), -20 to
        // -17 left and down (1), -10 to -7 left (0), 10 to 13 right (4), 20 to 23 right and down
        // (3), 27 and above down (2).
        if (aimY < 0) {
            if (aimX <= -hostageTakerImages[3].getWidth() / 2 + 3) {
                aimDirection = 2;
                return;
            }
            if (aimX <= -hostageTakerImages[3].getWidth() / 3 + 3 && aimX >= -hostageTakerImages[3].getWidth() / 3) {
                aimDirection = 1;
                return;
            }
            if (aimX <= -hostageTakerImages[3].getWidth() / 6 + 3 && aimX >= -hostageTakerImages[3].getWidth() / 6) {
                aimDirection = 0;
                return;
            }
            // At the centre it picks 5 or 7 with even odds; randomInt(2) only returns 0 or 1.
            if (aimX == 0) {
                int r = randomInt(2);
                if (r != 0) {
                    if (r == 1) {
                        aimDirection = 5;
                    }
                    return;
                }
                aimDirection = 7;
            } else {
                if (aimX <= hostageTakerImages[3].getWidth() / 6 + 3 && aimX >= hostageTakerImages[3].getWidth() / 6) {
                    aimDirection = 4;
                    return;
                }
                if (aimX <= hostageTakerImages[3].getWidth() / 3 + 3 && aimX >= hostageTakerImages[3].getWidth() / 3) {
                    aimDirection = 3;
                    return;
                }
                if (aimX >= hostageTakerImages[3].getWidth() / 2 - 3) {
                    aimDirection = 2;
                    return;
                }
            }
        } else {
            // In the lower half the left bands give 3, 4 and 5 and the right bands 7, 0 and 1,
            // swinging the aim back across the centre.
            if (aimX <= -hostageTakerImages[3].getWidth() / 2 + 3) {
                aimDirection = 3;
                return;
            }
            if (aimX <= -hostageTakerImages[3].getWidth() / 3 + 3 && aimX >= -hostageTakerImages[3].getWidth() / 3) {
                aimDirection = 4;
                return;
            }
            if (aimX <= -hostageTakerImages[3].getWidth() / 6 + 3 && aimX >= -hostageTakerImages[3].getWidth() / 6) {
                aimDirection = 5;
                return;
            }
            if (aimX == 0) {
                int r = randomInt(2);
                if (r != 0) {
                    if (r == 1) {
                        aimDirection = 5;
                    }
                    return;
                }
                aimDirection = 7;
            } else {
                if (aimX <= hostageTakerImages[3].getWidth() / 6 + 3 && aimX >= hostageTakerImages[3].getWidth() / 6) {
                    aimDirection = 7;
                    return;
                }
                if (aimX <= hostageTakerImages[3].getWidth() / 3 + 3 && aimX >= hostageTakerImages[3].getWidth() / 3) {
                    aimDirection = 0;
                    return;
                }
                if (aimX >= hostageTakerImages[3].getWidth() / 2 - 3) {
                    aimDirection = 1;
                }
            }
        }
    }

    /**
     * Moves the aim 3 pixels per call in aimDirection, each axis stopping once it reaches half the
     * taker image size from the anchor, then draws it centred on layout point 12 plus the offset,
     * ignoring shake. The 1 ms gate lets it move on nearly every frame, so its speed follows the
     * frame rate.
     */
    private void drawAim(Graphics g) {
        if (System.currentTimeMillis() - lastAimMoveTime >= 1L) {
            this.chooseAimDirection();
            switch (aimDirection) {
                case 0:
                    if (aimX > -(hostageTakerImages[3].getWidth() >> 1)) {
                        aimX -= 3;
                    }
                    break;
                case 1:
                    if (aimX > -(hostageTakerImages[3].getWidth() >> 1)) {
                        aimX -= 3;
                    }
                    if (aimY < hostageTakerImages[3].getHeight() >> 1) {
                        aimY += 3;
                    }
                    break;
                case 2:
                    if (aimY < hostageTakerImages[3].getHeight() / 2) {
                        aimY += 3;
                    }
                    break;
                case 3:
                    if (aimX < hostageTakerImages[3].getWidth() >> 1) {
                        aimX += 3;
                    }
                    if (aimY < hostageTakerImages[3].getHeight() >> 1) {
                        aimY += 3;
                    }
                    break;
                case 4:
                    if (aimX < hostageTakerImages[3].getWidth() >> 1) {
                        aimX += 3;
                    }
                    break;
                case 5:
                    if (aimX < hostageTakerImages[3].getWidth() >> 1) {
                        aimX += 3;
                    }
                    if (aimY > -(hostageTakerImages[3].getHeight() >> 1)) {
                        aimY -= 3;
                    }
                    break;
                case 6:
                    if (aimY > -(hostageTakerImages[3].getHeight() >> 1)) {
                        aimY -= 3;
                    }
                    break;
                case 7:
                    if (aimX > -(hostageTakerImages[3].getWidth() >> 1)) {
                        aimX -= 3;
                    }
                    if (aimY > -(hostageTakerImages[3].getHeight() >> 1)) {
                        aimY -= 3;
                    }
                    break;
                default:
                    break;
            }
            lastAimMoveTime = System.currentTimeMillis();
        }
        posX[12] = layoutX[level % 3][12] + aimX;
        posY[12] = layoutY[level % 3][12] + aimY;
        g.setClip(posX[12] - (aimImage.getWidth() >> 1), posY[12] - (aimImage.getHeight() >> 1), aimImage.getWidth(), aimImage.getHeight());
        g.drawImage(aimImage, posX[12], posY[12], Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Runs only while kills are short of killsToWin and no blast is playing, at most once per
     * spawnDelay. A target is placed only when kills plus occupied slots stay under killsToWin and
     * occupied slots stay under maxTargets, so the board never holds more targets than the kills
     * still needed.
     */
    private void spawnTargets() {
        if (kills != Levels.killsToWin[level] && !exploding) {
            if (System.currentTimeMillis() - lastSpawnTime >= Levels.spawnDelay[level]) {
                if (kills + countOccupied() < Levels.killsToWin[level] && countOccupied() < Levels.maxTargets[level]) {
                    int slot = this.findFreeSlot();
                    slotTime[slot] = System.currentTimeMillis();
                    // One roll of 0 to 99 picks the content. Above 30 health: B 40%, C 20%, A 10%,
                    // D 10%, hostage 5%, taker scene 10%, treat 5%; at 30 or less C and A drop to
                    // 15% and 5% and treats rise to 15%. A roll of 57 gives C at high health but A
                    // at low. If a scene or treat is rolled during its cooldown, nothing spawns
                    // this round.
                    int roll = randomInt(100);
                    if (health > 30) {
                        if (roll >= 0 && roll < 40) {
                            slotState[slot] = 27;
                        } else if (roll >= 40 && roll < 60) {
                            slotState[slot] = 31;
                        } else if (roll >= 60 && roll < 70) {
                            slotState[slot] = 35;
                        } else if (roll >= 70 && roll < 80) {
                            slotState[slot] = 39;
                        } else if (roll >= 80 && roll < 85) {
                            slotState[slot] = 43;
                        } else if (roll >= 85 && roll < 95
                                && System.currentTimeMillis() - lastHostageSceneTime > 6 * Levels.stayTime[level]) {
                            // The scene takes over: hideTargets sends every live slot to its
                            // closing state and updateState runs state 64 next.
                            hideTargets();
                            stateTime = System.currentTimeMillis();
                            gameState = 64;
                            lastHostageSceneTime = System.currentTimeMillis();
                        } else if (roll >= 95 && roll < 100
                                && System.currentTimeMillis() - lastTreatTime > 6 * Levels.stayTime[level]) {
                            slotState[slot] = 46;
                        }
                    } else if (health <= 30) {
                        if (roll >= 0 && roll < 40) {
                            slotState[slot] = 27;
                        } else if (roll >= 40 && roll < 55) {
                            slotState[slot] = 31;
                        } else if (roll >= 55 && roll < 60) {
                            slotState[slot] = 35;
                        } else if (roll >= 60 && roll < 70) {
                            slotState[slot] = 39;
                        } else if (roll >= 70 && roll < 75) {
                            slotState[slot] = 43;
                        } else if (roll >= 75 && roll < 85
                                && System.currentTimeMillis() - lastHostageSceneTime > 6 * Levels.stayTime[level]) {
                            hideTargets();
                            stateTime = System.currentTimeMillis();
                            gameState = 64;
                            lastHostageSceneTime = System.currentTimeMillis();
                        } else if (roll >= 85 && roll < 100
                                && System.currentTimeMillis() - lastTreatTime > 6 * Levels.stayTime[level]) {
                            slotState[slot] = 46;
                        }
                    }
                }
                // The spawn clock restarts even when nothing was placed.
                lastSpawnTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Picks random slots until one is empty (48). At least one slot must be empty or this never
     * returns; spawnTargets calls it only after checking countOccupied.
     */
    private int findFreeSlot() {
        int slot;
        do {
            slot = randomInt(9);
        } while (slotState[slot] != 48);
        return slot;
    }

    /**
     * Masking to 15 bits gives 0 to 32767 before the modulo, so the result is never negative:
     * bound 9 gives 0 to 8.
     */
    private static int randomInt(int bound) {
        return (random.nextInt() & 0x7fff) % bound;
    }

    /**
     * Counts every slot not in state 48, dying and sinking ones included.
     */
    private static int countOccupied() {
        short count = 0;
        for (int i = 0; i < 9; i++) {
            if (slotState[i] != 48) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sends every live slot to its closing phase with a fresh timer: each B, C, A, D or hostage
     * state that is rising, staying or firing goes to its sink state 28, 32, 36, 40 or 44, and a
     * showing treat (46 or 54) goes to 47. Sinking, dying and empty slots keep their state.
     */
    private static void hideTargets() {
        for (int i = 0; i < 9; i++) {
            if (slotState[i] != 46 && slotState[i] != 54) {
                if (slotState[i] != 43 && slotState[i] != 53) {
                    if (slotState[i] != 27 && slotState[i] != 49 && slotState[i] != 29 && slotState[i] != 55) {
                        if (slotState[i] != 31 && slotState[i] != 50 && slotState[i] != 33 && slotState[i] != 56) {
                            if (slotState[i] != 35 && slotState[i] != 51 && slotState[i] != 37 && slotState[i] != 57) {
                                if (slotState[i] == 39 || slotState[i] == 52 || slotState[i] == 41 || slotState[i] == 58) {
                                    slotState[i] = 40;
                                    slotTime[i] = System.currentTimeMillis();
                                }
                            } else {
                                slotState[i] = 36;
                                slotTime[i] = System.currentTimeMillis();
                            }
                        } else {
                            slotState[i] = 32;
                            slotTime[i] = System.currentTimeMillis();
                        }
                    } else {
                        slotState[i] = 28;
                        slotTime[i] = System.currentTimeMillis();
                    }
                } else {
                    slotState[i] = 44;
                    slotTime[i] = System.currentTimeMillis();
                }
            } else {
                slotTime[i] = System.currentTimeMillis();
                slotState[i] = 47;
            }
        }
    }

    /**
     * Advances gameState once per frame and draws what each phase shows. States 59 and 68 leave
     * the switch by break and run the intro sequence after it; every other case returns.
     */
    private void updateState(Graphics g) {
        switch (gameState) {
            case 59:
                break;
            case 60:
                // Play goes on while kills are short of the target, health is above 0 and hostages
                // lost do not exceed hostagesAllowed: with 2 allowed, the third loss ends the
                // level.
                if (kills < Levels.killsToWin[level]) {
                    if (health > 0 && hostagesLost <= Levels.hostagesAllowed[level]) {
                        this.spawnTargets();
                        for (int i = 0; i < 9; i++) {
                            this.drawSlot(g, i);
                        }
                        return;
                    }
                    // Lost: slots clear at once and state 62 shows the failure for 3000 ms.
                    stateTime = System.currentTimeMillis();
                    for (int i = 0; i < 9; i++) {
                        slotState[i] = 48;
                    }
                    gameState = 62;
                    return;
                }
                // Won: levelTime is taken here, before the summary, so the 5000 ms summary is not
                // counted.
                stateTime = System.currentTimeMillis();
                shaking = false;
                for (int i = 0; i < 9; i++) {
                    slotState[i] = 48;
                }
                levelTime = System.currentTimeMillis() - levelStartTime;
                gameState = 61;
                return;
            case 61:
                // Level 11 is the last: its results go straight into the totals and the final
                // summary (63) replaces the per-level one.
                if (level == 11) {
                    totalTime += levelTime;
                    totalKills += kills;
                    totalHostagesLost += hostagesLost;
                    gameState = 63;
                    return;
                }
                // For 5000 ms the slots keep animating and the result text is rebuilt each frame
                // into this.txt and this.parsed for gameLoop to draw: line codes 44, 46, 42 and 43
                // with the time in whole seconds, the kills and the hostages lost between them.
                if (System.currentTimeMillis() - stateTime < 5000L) {
                    for (int i = 0; i < 9; i++) {
                        this.drawSlot(g, i);
                    }
                    BitmapFont.drawSymbol(g, 34, Menu.W >> 1, Menu.H >> 2, 5);
                    this.txt = BitmapFont.getLineCodes(44, BitmapFont.currentLang);
                    this.txt = BitmapFont.concat(this.txt, BitmapFont.encode("" + (levelTime / 1000L)), (byte) -1);
                    this.txt = BitmapFont.concat(this.txt, BitmapFont.getLineCodes(46, BitmapFont.currentLang), (byte) -1);
                    this.txt = BitmapFont.concat(this.txt, BitmapFont.encode("" + kills), (byte) -2);
                    this.txt = BitmapFont.concat(this.txt, BitmapFont.getLineCodes(42, BitmapFont.currentLang), (byte) -1);
                    this.txt = BitmapFont.concat(this.txt, BitmapFont.encode("" + hostagesLost), (byte) -2);
                    this.txt = BitmapFont.concat(this.txt, BitmapFont.getLineCodes(43, BitmapFont.currentLang), (byte) -1);
                    this.parsed = BitmapFont.wrap(this.txt, 0, this.txt.length, (Menu.W * 9) / 10);
                    return;
                }
                // After the summary the totals absorb this level, counters reset and the next
                // background loads; level 2 moves to /bckg1.png since (2 + 1) % 3 + 1 is 1. The
                // save runs after level++, so loadGame resumes at the next level.
                for (int i = 0; i < 9; i++) {
                    missMarks[i] = false;
                }
                totalTime += levelTime;
                totalHostagesLost += hostagesLost;
                totalKills += kills;
                hostagesLost = 0;
                kills = 0;
                health = 100;
                lastShotSlot = 4;
                try {
                    background = Image.createImage("/bckg" + ((level + 1) % 3 + 1) + ".png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                copPose = 1;
                stateTime = System.currentTimeMillis();
                level++;
                this.saveGame();
                gameState = 59;
                return;
            // Lost: after 3000 ms the same level restarts through the intro; level and totals stay
            // unchanged.
            case 62:
                if (System.currentTimeMillis() - stateTime < 3000L) {
                    BitmapFont.drawSymbol(g, 35, Menu.W / 2, Menu.H / 2, 5);
                    return;
                }
                for (int i = 0; i < 9; i++) {
                    missMarks[i] = false;
                }
                copPose = 1;
                hostagesLost = 0;
                kills = 0;
                health = 100;
                lastShotSlot = 4;
                stateTime = System.currentTimeMillis();
                gameState = 59;
                return;
            case 63:
                // Final summary, rebuilt each frame from the totals; updateState has no exit from
                // 63.
                BitmapFont.drawSymbol(g, 45, Menu.W >> 1, (Menu.H >> 2) - 15, 5);
                BitmapFont.drawSymbol(g, 47, Menu.W >> 1, (Menu.H >> 2) + 15, 5);
                this.txt = BitmapFont.getLineCodes(44, BitmapFont.currentLang);
                this.txt = BitmapFont.concat(this.txt, BitmapFont.encode("" + (totalTime / 1000L)), (byte) -1);
                this.txt = BitmapFont.concat(this.txt, BitmapFont.getLineCodes(46, BitmapFont.currentLang), (byte) -1);
                this.txt = BitmapFont.concat(this.txt, BitmapFont.encode("" + totalKills), (byte) -2);
                this.txt = BitmapFont.concat(this.txt, BitmapFont.getLineCodes(42, BitmapFont.currentLang), (byte) -1);
                this.txt = BitmapFont.concat(this.txt, BitmapFont.encode("" + totalHostagesLost), (byte) -2);
                this.txt = BitmapFont.concat(this.txt, BitmapFont.getLineCodes(43, BitmapFont.currentLang), (byte) -1);
                this.parsed = BitmapFont.wrap(this.txt, 0, this.txt.length, (Menu.W * 9) / 10);
                return;
            case 64:
                // The taker rises in four frames switching at each quarter of popUpTime: with 800
                // ms it changes at 200, 400 and 600 ms and moves on to 65 at 800 ms.
                if (System.currentTimeMillis() - stateTime < Levels.popUpTime[level] >> 2) {
                    drawCentered(g, hostageTakerImages[0], posX[4], posY[4]);
                    return;
                }
                if (System.currentTimeMillis() - stateTime < Levels.popUpTime[level] >> 1) {
                    drawCentered(g, hostageTakerImages[1], posX[4], posY[4]);
                    return;
                }
                if (System.currentTimeMillis() - stateTime < 3 * (Levels.popUpTime[level] >> 2)) {
                    drawCentered(g, hostageTakerImages[2], posX[4], posY[4]);
                    return;
                }
                if (System.currentTimeMillis() - stateTime < Levels.popUpTime[level]) {
                    drawCentered(g, hostageTakerImages[3], posX[4], posY[4]);
                    return;
                }
                copPose = 1;
                stateTime = System.currentTimeMillis();
                gameState = 65;
                return;
            case 65:
                // The player has takerCountdown ms to shoot; the number shown is the remaining
                // whole seconds, so 3000 ms with 1200 gone shows 1.
                if (System.currentTimeMillis() - stateTime < Levels.takerCountdown[level]) {
                    drawCentered(g, hostageTakerImages[3], posX[4], posY[4]);
                    this.drawAim(g);
                    drawNumber(g, (int) ((Levels.takerCountdown[level] - System.currentTimeMillis() + stateTime) / 1000L), Menu.W >> 1, Menu.H >> 2);
                    return;
                }
                // Running out of time costs the hostage and leads to the same outcome state as a
                // shot on the hostage side.
                stateTime = System.currentTimeMillis();
                Snd.sndPlay(1);
                hostagesLost++;
                gameState = 67;
                return;
            case 66:
                // Taker shot: blood shows a quarter image width left of centre for deathTime, then
                // every slot clears and play resumes.
                if (System.currentTimeMillis() - stateTime < Levels.deathTime[level]) {
                    drawCentered(g, hostageTakerImages[3], posX[4], posY[4]);
                    drawCentered(g, bloodImage, posX[4] - (hostageTakerImages[3].getWidth() >> 2), posY[4]);
                    return;
                }
                for (int i = 0; i < 9; i++) {
                    slotState[i] = 48;
                }
                stateTime = System.currentTimeMillis();
                lastShotSlot = 4;
                gameState = 60;
                return;
            case 67:
                // Hostage hit or timeout: blood shows a quarter width right of centre, and this
                // branch also restarts the scene cooldown before play resumes.
                if (System.currentTimeMillis() - stateTime < Levels.deathTime[level]) {
                    drawCentered(g, hostageTakerImages[3], posX[4], posY[4]);
                    drawCentered(g, bloodImage, posX[4] + (hostageTakerImages[3].getWidth() >> 2), posY[4]);
                    return;
                }
                for (int i = 0; i < 9; i++) {
                    slotState[i] = 48;
                }
                stateTime = System.currentTimeMillis();
                lastHostageSceneTime = System.currentTimeMillis();
                gameState = 60;
                lastShotSlot = 4;
                return;
            case 68:
                // Waits for the scene to become SCENE_GAME before restarting the intro clock.
                if (curScene == SCENE_GAME) {
                    Snd.playCycleSound();
                    stateTime = System.currentTimeMillis();
                    gameState = 59;
                }
                break;
            default:
                return;
        }
        // level intro, then "get ready", then play
        Snd.playCycleSound();
        // First 2000 ms: the level number, level + 1, placed right of symbol 1 by half its
        // measured width plus 10, and the kill target; the next 1000 ms show symbol 33.
        // playCycleSound is called on every intro frame.
        if (System.currentTimeMillis() - stateTime < 2000L) {
            BitmapFont.drawSymbol(g, 1, Menu.W >> 1, (Menu.H >> 1) - 60, 5);
            BitmapFont.drawGlyphs(g, BitmapFont.encode("" + (level + 1)), (Menu.W >> 1) + BitmapFont.measureLine(1, BitmapFont.currentLang) / 2 + 10, (Menu.H >> 1) - 60, 4);
            BitmapFont.drawSymbol(g, 38, Menu.W / 2, Menu.H / 2, 5);
            BitmapFont.drawGlyphs(g, BitmapFont.encode("" + Levels.killsToWin[level]), Menu.W / 2, Menu.H / 2 + 15, 5);
            BitmapFont.drawSymbol(g, 39, Menu.W / 2, Menu.H / 2 + 26, 5);
            return;
        }
        if (System.currentTimeMillis() - stateTime >= 2000L && System.currentTimeMillis() - stateTime < 3000L) {
            g.setClip(0, 0, Menu.W, Menu.H);
            BitmapFont.drawSymbol(g, 33, Menu.W / 2, Menu.H / 2, 5);
            return;
        }
        // Play starts with full health, zeroed counters and levelStartTime set now, so levelTime
        // leaves out the intro.
        stateTime = System.currentTimeMillis();
        health = 100;
        hostagesLost = 0;
        kills = 0;
        levelStartTime = System.currentTimeMillis();
        running = true;
        lastShotSlot = 4;
        exploding = false;
        gameState = 60;
    }

    /**
     * Draws an image with its bottom edge on y, centred on x: the image centre goes to y -
     * height/2. The clip is set to that box and stays set after the call.
     */
    private static void drawCentered(Graphics g, Image image, int x, int y) {
        g.setClip(x - (image.getWidth() >> 1), y - image.getHeight(), image.getWidth(), image.getHeight());
        g.drawImage(image, x, y - (image.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Advances one slot's state machine and draws it. Each target kind cycles rise (27, 31, 35,
     * 39), stay (49 to 52), fire (29, 33, 37, 41) with one health hit, stay (55 to 58), sink (28,
     * 32, 36, 40), empty. A shot sends it to death states 30, 34, 38, 42, five frames over
     * deathTime, then empty. Hostages run 43, 53, 44 and die in 45; treats run 46, 54, 47.
     */
    private void drawSlot(Graphics g, int slot) {
        switch (slotState[slot]) {
            case 27:
                // Rising frames change at each quarter of popUpTime; the call that finds the time
                // up switches to staying, restarts the timer and draws the full frame, so that
                // frame is not skipped.
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 2) {
                    drawCentered(g, targetBImages[0], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 1) {
                    drawCentered(g, targetBImages[1], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 3 * (Levels.popUpTime[level] >> 2)) {
                    drawCentered(g, targetBImages[2], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level]) {
                    drawCentered(g, targetBImages[3], posX[slot], posY[slot]);
                    return;
                }
                slotState[slot] = 49;
                slotTime[slot] = System.currentTimeMillis();
                drawCentered(g, targetBImages[3], posX[slot], posY[slot]);
                return;
            case 28:
                // Sinking draws the frames in reverse and empties the slot once popUpTime has
                // passed.
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 2) {
                    drawCentered(g, targetBImages[3], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 1) {
                    drawCentered(g, targetBImages[2], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 3 * (Levels.popUpTime[level] >> 2)) {
                    drawCentered(g, targetBImages[1], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level]) {
                    drawCentered(g, targetBImages[0], posX[slot], posY[slot]);
                    return;
                }
                slotState[slot] = 48;
                return;
            case 29:
                // Firing lasts fireTime; the flash is drawn only when the millisecond clock is
                // even, so it flickers. Its y offset is (flash height - target height) >> 1, as
                // minus binds tighter than the shift: with a 40 pixel target and a 20 pixel flash
                // it is -10, putting the flash centre on the target's centre.
                if (System.currentTimeMillis() - slotTime[slot] < Levels.fireTime[level]) {
                    drawCentered(g, targetBImages[3], posX[slot], posY[slot]);
                    if (System.currentTimeMillis() % 2L == 0L) {
                        drawCentered(g, fireImage, posX[slot], posY[slot] + (fireImage.getHeight() - targetBImages[3].getHeight() >> 1));
                    }
                    return;
                }
                slotTime[slot] = System.currentTimeMillis();
                slotState[slot] = 55;
                drawCentered(g, targetBImages[3], posX[slot], posY[slot]);
                return;
            case 30:
                // Death frames step at fifths of deathTime with blood on the first only: for 1000
                // ms they change at 200, 400, 600 and 800 ms and the slot empties at 1000.
                if (System.currentTimeMillis() - slotTime[slot] < Levels.deathTime[level] / 5) {
                    drawCentered(g, targetBDeathImages[0], posX[slot], posY[slot]);
                    drawCentered(g, bloodImage, posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 2 * Levels.deathTime[level] / 5) {
                    drawCentered(g, targetBDeathImages[1], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 3 * Levels.deathTime[level] / 5) {
                    drawCentered(g, targetBDeathImages[2], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 4 * Levels.deathTime[level] / 5) {
                    drawCentered(g, targetBDeathImages[3], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.deathTime[level]) {
                    drawCentered(g, targetBDeathImages[4], posX[slot], posY[slot]);
                    return;
                }
                slotTime[slot] = System.currentTimeMillis();
                slotState[slot] = 48;
                return;
            case 31:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 2) {
                    drawCentered(g, targetCImages[0], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 1) {
                    drawCentered(g, targetCImages[1], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 3 * (Levels.popUpTime[level] >> 2)) {
                    drawCentered(g, targetCImages[2], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level]) {
                    drawCentered(g, targetCImages[3], posX[slot], posY[slot]);
                    return;
                }
                slotState[slot] = 50;
                slotTime[slot] = System.currentTimeMillis();
                drawCentered(g, targetCImages[3], posX[slot], posY[slot]);
                return;
            case 32:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 2) {
                    drawCentered(g, targetCImages[3], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 1) {
                    drawCentered(g, targetCImages[2], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 3 * (Levels.popUpTime[level] >> 2)) {
                    drawCentered(g, targetCImages[1], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level]) {
                    drawCentered(g, targetCImages[0], posX[slot], posY[slot]);
                    return;
                }
                // The C, A and D sinks draw a last frame on the call that empties the slot; the B
                // sink does not.
                drawCentered(g, targetCImages[0], posX[slot], posY[slot]);
                slotState[slot] = 48;
                return;
            case 33:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.fireTime[level]) {
                    drawCentered(g, targetCImages[3], posX[slot], posY[slot]);
                    if (System.currentTimeMillis() % 2L == 0L) {
                        drawCentered(g, fireImage, posX[slot], posY[slot] + (fireImage.getHeight() - targetCImages[3].getHeight() >> 1));
                    }
                    return;
                }
                slotTime[slot] = System.currentTimeMillis();
                slotState[slot] = 56;
                drawCentered(g, targetCImages[3], posX[slot], posY[slot]);
                return;
            case 34:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.deathTime[level] / 5) {
                    drawCentered(g, targetCDeathImages[0], posX[slot], posY[slot]);
                    drawCentered(g, bloodImage, posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 2 * Levels.deathTime[level] / 5) {
                    drawCentered(g, targetCDeathImages[1], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 3 * Levels.deathTime[level] / 5) {
                    drawCentered(g, targetCDeathImages[2], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 4 * Levels.deathTime[level] / 5) {
                    drawCentered(g, targetCDeathImages[3], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.deathTime[level]) {
                    drawCentered(g, targetCDeathImages[4], posX[slot], posY[slot]);
                    return;
                }
                slotTime[slot] = System.currentTimeMillis();
                slotState[slot] = 48;
                return;
            case 35:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 2) {
                    drawCentered(g, targetAImages[0], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 1) {
                    drawCentered(g, targetAImages[1], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 3 * (Levels.popUpTime[level] >> 2)) {
                    drawCentered(g, targetAImages[2], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level]) {
                    drawCentered(g, targetAImages[3], posX[slot], posY[slot]);
                    return;
                }
                slotState[slot] = 51;
                slotTime[slot] = System.currentTimeMillis();
                drawCentered(g, targetAImages[3], posX[slot], posY[slot]);
                return;
            case 36:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 2) {
                    drawCentered(g, targetAImages[3], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 1) {
                    drawCentered(g, targetAImages[2], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 3 * (Levels.popUpTime[level] >> 2)) {
                    drawCentered(g, targetAImages[1], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level]) {
                    drawCentered(g, targetAImages[0], posX[slot], posY[slot]);
                    return;
                }
                drawCentered(g, targetAImages[0], posX[slot], posY[slot]);
                slotState[slot] = 48;
                return;
            case 37:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.fireTime[level]) {
                    drawCentered(g, targetAImages[3], posX[slot], posY[slot]);
                    if (System.currentTimeMillis() % 2L == 0L) {
                        drawCentered(g, fireImage, posX[slot], posY[slot] + (fireImage.getHeight() - targetAImages[3].getHeight() >> 1));
                    }
                    return;
                }
                slotTime[slot] = System.currentTimeMillis();
                slotState[slot] = 57;
                drawCentered(g, targetAImages[3], posX[slot], posY[slot]);
                return;
            case 38:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.deathTime[level] / 5) {
                    drawCentered(g, targetADeathImages[0], posX[slot], posY[slot]);
                    drawCentered(g, bloodImage, posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 2 * Levels.deathTime[level] / 5) {
                    drawCentered(g, targetADeathImages[1], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 3 * Levels.deathTime[level] / 5) {
                    drawCentered(g, targetADeathImages[2], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 4 * Levels.deathTime[level] / 5) {
                    drawCentered(g, targetADeathImages[3], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.deathTime[level]) {
                    drawCentered(g, targetADeathImages[4], posX[slot], posY[slot]);
                    return;
                }
                slotTime[slot] = System.currentTimeMillis();
                slotState[slot] = 48;
                return;
            case 39:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 2) {
                    drawCentered(g, targetDImages[0], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 1) {
                    drawCentered(g, targetDImages[1], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 3 * (Levels.popUpTime[level] >> 2)) {
                    drawCentered(g, targetDImages[2], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level]) {
                    drawCentered(g, targetDImages[3], posX[slot], posY[slot]);
                    return;
                }
                slotState[slot] = 52;
                slotTime[slot] = System.currentTimeMillis();
                drawCentered(g, targetDImages[3], posX[slot], posY[slot]);
                return;
            case 40:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 2) {
                    drawCentered(g, targetDImages[3], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 1) {
                    drawCentered(g, targetDImages[2], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 3 * (Levels.popUpTime[level] >> 2)) {
                    drawCentered(g, targetDImages[1], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level]) {
                    drawCentered(g, targetDImages[0], posX[slot], posY[slot]);
                    return;
                }
                drawCentered(g, targetDImages[0], posX[slot], posY[slot]);
                slotState[slot] = 48;
                return;
            case 41:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.fireTime[level]) {
                    drawCentered(g, targetDImages[3], posX[slot], posY[slot]);
                    if (System.currentTimeMillis() % 2L == 0L) {
                        drawCentered(g, fireImage, posX[slot], posY[slot] + (fireImage.getHeight() - targetDImages[3].getHeight() >> 1));
                    }
                    return;
                }
                slotTime[slot] = System.currentTimeMillis();
                slotState[slot] = 58;
                drawCentered(g, targetDImages[3], posX[slot], posY[slot]);
                return;
            case 42:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.deathTime[level] / 5) {
                    drawCentered(g, targetDDeathImages[0], posX[slot], posY[slot]);
                    drawCentered(g, bloodImage, posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 2 * Levels.deathTime[level] / 5) {
                    drawCentered(g, targetDDeathImages[1], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 3 * Levels.deathTime[level] / 5) {
                    drawCentered(g, targetDDeathImages[2], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 4 * Levels.deathTime[level] / 5) {
                    drawCentered(g, targetDDeathImages[3], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.deathTime[level]) {
                    drawCentered(g, targetDDeathImages[4], posX[slot], posY[slot]);
                    return;
                }
                slotTime[slot] = System.currentTimeMillis();
                slotState[slot] = 48;
                return;
            case 43:
                // Hostages use the same rise, stay and sink timings as targets but never fire.
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 2) {
                    drawCentered(g, hostageImages[0], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 1) {
                    drawCentered(g, hostageImages[1], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 3 * (Levels.popUpTime[level] >> 2)) {
                    drawCentered(g, hostageImages[2], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level]) {
                    drawCentered(g, hostageImages[3], posX[slot], posY[slot]);
                    return;
                }
                slotState[slot] = 53;
                slotTime[slot] = System.currentTimeMillis();
                drawCentered(g, hostageImages[3], posX[slot], posY[slot]);
                return;
            case 44:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 2) {
                    drawCentered(g, hostageImages[3], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level] >> 1) {
                    drawCentered(g, hostageImages[2], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < 3 * (Levels.popUpTime[level] >> 2)) {
                    drawCentered(g, hostageImages[1], posX[slot], posY[slot]);
                    return;
                }
                if (System.currentTimeMillis() - slotTime[slot] < Levels.popUpTime[level]) {
                    drawCentered(g, hostageImages[0], posX[slot], posY[slot]);
                    return;
                }
                slotState[slot] = 48;
                slotTime[slot] = System.currentTimeMillis();
                drawCentered(g, hostageImages[0], posX[slot], posY[slot]);
                return;
            case 45:
                // A shot or bombed hostage shows its full frame with blood for deathTime.
                if (System.currentTimeMillis() - slotTime[slot] < Levels.deathTime[level]) {
                    drawCentered(g, hostageImages[3], posX[slot], posY[slot]);
                    drawCentered(g, bloodImage, posX[slot], posY[slot]);
                    return;
                }
                slotTime[slot] = System.currentTimeMillis();
                slotState[slot] = 48;
                return;
            case 46:
                // A treat appears whole in one frame: 46 draws it once and moves to 54, which
                // holds it for stayTime.
                drawCentered(g, treatImage, posX[slot], posY[slot]);
                slotState[slot] = 54;
                slotTime[slot] = System.currentTimeMillis();
                return;
            case 47:
                // An expired treat starts the cooldown that spawnTargets checks before placing the
                // next one.
                lastTreatTime = System.currentTimeMillis();
                slotTime[slot] = System.currentTimeMillis();
                slotState[slot] = 48;
                return;
            case 49:
                // After stayTime the B target fires: sound 1 plays and health drops by damageB
                // once, on this change, not on every firing frame.
                if (System.currentTimeMillis() - slotTime[slot] < Levels.stayTime[level]) {
                    drawCentered(g, targetBImages[3], posX[slot], posY[slot]);
                    return;
                }
                Snd.sndPlay(1);
                slotState[slot] = 29;
                health -= Levels.damageB[level];
                slotTime[slot] = System.currentTimeMillis();
                drawCentered(g, targetBImages[3], posX[slot], posY[slot]);
                return;
            case 50:
                // C does the same with sound 2 and damageC; A and D below use sounds 3 and 1 with
                // their own damage tables.
                if (System.currentTimeMillis() - slotTime[slot] < Levels.stayTime[level]) {
                    drawCentered(g, targetCImages[3], posX[slot], posY[slot]);
                    return;
                }
                Snd.sndPlay(2);
                slotState[slot] = 33;
                health -= Levels.damageC[level];
                slotTime[slot] = System.currentTimeMillis();
                drawCentered(g, targetCImages[3], posX[slot], posY[slot]);
                return;
            case 51:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.stayTime[level]) {
                    drawCentered(g, targetAImages[3], posX[slot], posY[slot]);
                    return;
                }
                Snd.sndPlay(3);
                slotState[slot] = 37;
                health -= Levels.damageA[level];
                slotTime[slot] = System.currentTimeMillis();
                drawCentered(g, targetAImages[3], posX[slot], posY[slot]);
                return;
            case 52:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.stayTime[level]) {
                    drawCentered(g, targetDImages[3], posX[slot], posY[slot]);
                    return;
                }
                Snd.sndPlay(1);
                slotState[slot] = 41;
                health -= Levels.damageD[level];
                slotTime[slot] = System.currentTimeMillis();
                drawCentered(g, targetDImages[3], posX[slot], posY[slot]);
                return;
            case 53:
                // A hostage left alone sinks after stayTime with no penalty.
                if (System.currentTimeMillis() - slotTime[slot] < Levels.stayTime[level]) {
                    drawCentered(g, hostageImages[3], posX[slot], posY[slot]);
                    return;
                }
                slotState[slot] = 44;
                slotTime[slot] = System.currentTimeMillis();
                drawCentered(g, hostageImages[3], posX[slot], posY[slot]);
                return;
            case 54:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.stayTime[level]) {
                    drawCentered(g, treatImage, posX[slot], posY[slot]);
                    return;
                }
                slotTime[slot] = System.currentTimeMillis();
                slotState[slot] = 47;
                return;
            case 55:
                // After firing, each target stays up once more for stayTime before sinking, and a
                // shot during this time still kills it.
                if (System.currentTimeMillis() - slotTime[slot] < Levels.stayTime[level]) {
                    drawCentered(g, targetBImages[3], posX[slot], posY[slot]);
                    return;
                }
                slotState[slot] = 28;
                slotTime[slot] = System.currentTimeMillis();
                drawCentered(g, targetBImages[3], posX[slot], posY[slot]);
                return;
            case 56:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.stayTime[level]) {
                    drawCentered(g, targetCImages[3], posX[slot], posY[slot]);
                    return;
                }
                slotState[slot] = 32;
                slotTime[slot] = System.currentTimeMillis();
                drawCentered(g, targetCImages[3], posX[slot], posY[slot]);
                return;
            case 57:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.stayTime[level]) {
                    drawCentered(g, targetAImages[3], posX[slot], posY[slot]);
                    return;
                }
                slotState[slot] = 36;
                slotTime[slot] = System.currentTimeMillis();
                drawCentered(g, targetAImages[3], posX[slot], posY[slot]);
                return;
            case 58:
                if (System.currentTimeMillis() - slotTime[slot] < Levels.stayTime[level]) {
                    drawCentered(g, targetDImages[3], posX[slot], posY[slot]);
                    return;
                }
                slotState[slot] = 40;
                slotTime[slot] = System.currentTimeMillis();
                drawCentered(g, targetDImages[3], posX[slot], posY[slot]);
                return;
            default:
                break;
        }
    }

    // kills every target on screen at once; hostages die too, treats vanish
    private static void explodeAll() {
        for (int i = 0; i < 9; i++) {
            // Dying and empty slots are left alone, so they neither count again nor change. Each
            // live B, C, A or D state, sinking ones included, becomes its death state and adds a
            // kill; hostages in 43, 53 or 44 become 45 and add a loss; treats simply empty.
            if (slotState[i] != 46 && slotState[i] != 54 && slotState[i] != 47) {
                if (slotState[i] != 43 && slotState[i] != 53 && slotState[i] != 44) {
                    if (slotState[i] != 27 && slotState[i] != 49 && slotState[i] != 29 && slotState[i] != 55 && slotState[i] != 28) {
                        if (slotState[i] != 31 && slotState[i] != 50 && slotState[i] != 33 && slotState[i] != 56 && slotState[i] != 32) {
                            if (slotState[i] != 35 && slotState[i] != 51 && slotState[i] != 37 && slotState[i] != 57 && slotState[i] != 36) {
                                if (slotState[i] == 39 || slotState[i] == 52 || slotState[i] == 41 || slotState[i] == 58 || slotState[i] == 40) {
                                    kills++;
                                    slotState[i] = 42;
                                    slotTime[i] = System.currentTimeMillis();
                                }
                            } else {
                                kills++;
                                slotState[i] = 38;
                                slotTime[i] = System.currentTimeMillis();
                            }
                        } else {
                            kills++;
                            slotState[i] = 34;
                            slotTime[i] = System.currentTimeMillis();
                        }
                    } else {
                        kills++;
                        slotState[i] = 30;
                        slotTime[i] = System.currentTimeMillis();
                    }
                } else {
                    hostagesLost++;
                    showHostageMessage = true;
                    slotState[i] = 45;
                    slotTime[i] = System.currentTimeMillis();
                }
            } else {
                slotTime[i] = System.currentTimeMillis();
                slotState[i] = 48;
            }
        }
        // playCycleSound runs again from the intro, resumeGame and loadGame.
        exploding = true;
        Snd.stopPlayCycle();
    }

    /**
     * Each call draws sprites 0 to explosionFrame-1, each clipped to a half-width, half-height
     * window around its offset from the blast centre. The image is shifted so the window shows the
     * quarter chosen by the tile values: tile 0 lines the image's left or top edge up with the
     * window, tile 1 moves it back by half the image size so the right or bottom half shows. At 40
     * the flag and counter reset.
     */
    private static void drawExplosion(Graphics g) {
        if (!exploding) {
            return;
        }
        if (explosionFrame < 40) {
            for (int i = 0; i < explosionFrame; i++) {
                g.setClip(shakeX + (explosionX + explosionOffsetX[i] - (explosionImage.getWidth() >> 2)),
                        shakeY + (explosionY + explosionOffsetY[i] - (explosionImage.getHeight() >> 2)), explosionImage.getWidth() >> 1,
                        explosionImage.getHeight() >> 1);
                g.drawImage(explosionImage,
                        shakeX + (explosionX + explosionOffsetX[i] - (1 + 2 * explosionTileX[i]) * (explosionImage.getWidth() >> 2)),
                        shakeY + (explosionY + explosionOffsetY[i] - (1 + 2 * explosionTileY[i]) * (explosionImage.getHeight() >> 2)), Graphics.TOP | Graphics.LEFT);
            }
            explosionFrame++;
            return;
        }
        exploding = false;
        explosionFrame = 0;
    }

    /**
     * Drawn only when the screen is taller than wide; copPose picks the frame for the column of
     * the last number key.
     */
    private void drawCop(Graphics g) {
        if (Menu.H <= Menu.W) {
            return;
        }
        drawCentered(g, copImages[copPose], posX[13], posY[13]);
    }

    /**
     * Shifts killTimes left by one and appends now, keeping the last eight. A shot on a D target
     * records one time even though explodeAll may add several kills.
     */
    private static void recordKill() {
        for (int i = 0; i < killTimes.length - 1; i++) {
            killTimes[i] = killTimes[i + 1];
        }
        killTimes[killTimes.length - 1] = System.currentTimeMillis();
    }

    /**
     * Shows at most one message per frame, by priority: the remaining hostage allowance for up to
     * 1000 ms after a loss, unless protection is on; then the kills still needed while that number
     * is a multiple of 10 and kills is above 0, as 20 left of 30 after 10 kills, held until the
     * next kill; then a kill streak symbol.
     */
    private static void drawMessages(Graphics g) {
        if (showHostageMessage && Levels.hostagesAllowed[level] - hostagesLost >= 0 && !hostageProtect) {
            BitmapFont.drawGlyphs(g, BitmapFont.encode("" + (Levels.hostagesAllowed[level] - hostagesLost)), Menu.W >> 1, (Menu.H >> 1) - 15, 5);
            BitmapFont.drawSymbol(g, 41, Menu.W >> 1, Menu.H >> 1, 5);
            if (System.currentTimeMillis() - messageTime > 1000L) {
                showHostageMessage = false;
                messageTime = System.currentTimeMillis();
            }
            return;
        }
        if ((Levels.killsToWin[level] - kills) % 10 == 0 && kills > 0) {
            BitmapFont.drawGlyphs(g, BitmapFont.encode("" + (Levels.killsToWin[level] - kills)), Menu.W >> 1, (Menu.H >> 1) - 15, 5);
            BitmapFont.drawSymbol(g, 40, Menu.W >> 1, Menu.H >> 1, 5);
            if (System.currentTimeMillis() - messageTime > 1000L) {
                messageTime = System.currentTimeMillis();
            }
            return;
        }
        // time spans of the last 5 and the last 7 kills
        long lastFive = killTimes[killTimes.length - 1] - killTimes[killTimes.length - 6];
        long lastSeven = killTimes[killTimes.length - 1] - killTimes[killTimes.length - 8];
        // The seven-kill span is checked first, so symbol 36 wins over 37 when both spans are
        // under 2000 ms.
        if (lastSeven < 2000L) {
            g.setClip(0, 0, Menu.W, Menu.H);
            BitmapFont.drawSymbol(g, 36, Menu.W / 2, Menu.H / 2, 5);
            return;
        }
        if (lastFive < 2000L) {
            g.setClip(0, 0, Menu.W, Menu.H);
            BitmapFont.drawSymbol(g, 37, Menu.W / 2, Menu.H / 2, 5);
        }
    }

    // true when the latest keys pressed end with the given sequence
    private static boolean keysMatch(int[] sequence) {
        if (keyHistory.length < sequence.length) {
            return false;
        }
        // The sequence is aligned to the end of keyHistory: godCheat, seven keys long, is compared
        // with keyHistory[3] to keyHistory[9].
        for (int i = sequence.length - 1; i >= 0; i--) {
            if (keyHistory[i + keyHistory.length - sequence.length] != sequence[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles one number key: records it in keyHistory, turns the cop, then acts by phase. In 65
     * key 5 shoots the taker; in 60 cheats are checked and keys 1 to 9 shoot slots; other phases
     * only record the key and pose.
     */
    public final void numKeyPressed(int key) {
        for (int n = 0; n < keyHistory.length - 1; n++) {
            keyHistory[n] = keyHistory[n + 1];
        }
        keyHistory[keyHistory.length - 1] = key;
        System.out.println(key);

        // the cop turns toward the column of the pressed key
        switch (key) {
            case 1:
            case 4:
            case 7:
                copPose = 0;
                break;
            case 2:
            case 5:
            case 8:
                copPose = 1;
                break;
            case 3:
            case 6:
            case 9:
                copPose = 2;
                break;
            default:
                break;
        }

        // In the taker scene only key 5 fires, and only while running; which side of centre the
        // aim is on at that moment decides the outcome, as in pointerPressed. Any other non-zero
        // key marks a miss on slot key - 1.
        if (gameState == 65) {
            if (key == 5 && running) {
                if (aimX < 0) {
                    Snd.sndPlay(5);
                    kills++;
                    stateTime = System.currentTimeMillis();
                    gameState = 66;
                    return;
                }
                Snd.sndPlay(5);
                hostagesLost++;
                stateTime = System.currentTimeMillis();
                showHostageMessage = true;
                messageTime = System.currentTimeMillis();
                gameState = 67;
                return;
            }
            if (key != 0) {
                missMarks[key - 1] = true;
                return;
            }
        } else if (gameState == 60) {
            // Ends the game: the play time so far and this level's counts go into the totals and
            // the final summary (63) appears.
            if (keysMatch(finishGameCheat)) {
                cheatMessageTime = System.currentTimeMillis();
                cheatMessage = "!You are real cheater:)!";
                shaking = false;
                stateTime = System.currentTimeMillis();
                totalTime += System.currentTimeMillis() - levelStartTime;
                totalHostagesLost += hostagesLost;
                totalKills += kills;
                gameState = 63;
            }
            // Treated as a win: slots clear and state 61 shows the summary, after which the next
            // level loads and is saved.
            if (keysMatch(skipLevelCheat)) {
                Snd.sndPlay(9);
                cheatMessageTime = System.currentTimeMillis();
                cheatMessage = "!You are cheater:)!";
                shaking = false;
                for (int n = 0; n < 9; n++) {
                    slotState[n] = 48;
                }
                stateTime = System.currentTimeMillis();
                levelTime = System.currentTimeMillis() - levelStartTime;
                gameState = 61;
            }
            // The blast is centred on slot 4 and kills everything on screen, counting kills but
            // adding no kill times.
            if (keysMatch(bombCheat)) {
                explosionX = posX[4];
                explosionY = posY[4];
                explodeAll();
            }
            if (keysMatch(godCheat)) {
                cheatMessageTime = System.currentTimeMillis();
                if (!godMode) {
                    godMode = true;
                    cheatMessage = "!!GOD!!";
                    Snd.sndPlay(6);
                } else {
                    godMode = false;
                    cheatMessage = "!!GOD - off!!";
                    Snd.sndPlay(7);
                }
            }
            if (keysMatch(healthCheat)) {
                health = 100;
                cheatMessageTime = System.currentTimeMillis();
                cheatMessage = "!health up!";
                Snd.sndPlay(8);
            }
            if (keysMatch(hostageCheat)) {
                cheatMessageTime = System.currentTimeMillis();
                if (!hostageProtect) {
                    hostageProtect = true;
                    cheatMessage = "!!hostage protect!!";
                    Snd.sndPlay(6);
                } else {
                    hostageProtect = false;
                    cheatMessage = "!!hostage protect - off!!";
                    Snd.sndPlay(7);
                }
            }
            // keys 1..9 shoot at slots 0..8
            if (--key >= 0 && key <= 8 && running) {
                lastShotSlot = (byte) key;
                // Shots at treats draw no tracer; every other shot does, even at an empty or dying
                // slot.
                if (slotState[lastShotSlot] != 46 && slotState[lastShotSlot] != 54 && slotState[lastShotSlot] != 47) {
                    lastShotTime = System.currentTimeMillis();
                }
                // The nested checks pick the first group the slot is in: a treat refills health to
                // 100; a hostage is lost unless protection is on, when nothing happens; B, C and A
                // targets in any rising, staying, firing or sinking state die and add a kill; a D
                // target sets off the screen-wide blast; an empty slot gets a miss mark; dying
                // slots ignore the shot.
                if (slotState[key] != 46 && slotState[key] != 54 && slotState[key] != 47) {
                    if (slotState[key] != 43 && slotState[key] != 53 && slotState[key] != 44 || hostageProtect) {
                        if (slotState[key] != 27 && slotState[key] != 49 && slotState[key] != 29 && slotState[key] != 55
                                && slotState[key] != 28) {
                            if (slotState[key] != 31 && slotState[key] != 50 && slotState[key] != 33 && slotState[key] != 56
                                    && slotState[key] != 32) {
                                if (slotState[key] != 35 && slotState[key] != 51 && slotState[key] != 37 && slotState[key] != 57
                                        && slotState[key] != 36) {
                                    if (slotState[key] != 39 && slotState[key] != 52 && slotState[key] != 41 && slotState[key] != 58
                                            && slotState[key] != 40) {
                                        if (slotState[key] == 48) {
                                            Snd.sndPlay(5);
                                            missMarks[key] = true;
                                        }
                                    } else {
                                        // recordKill runs before explodeAll, which counts this D
                                        // target's kill itself along with the others.
                                        recordKill();
                                        Snd.sndPlay(5);
                                        explosionX = posX[key];
                                        explosionY = posY[key];
                                        explodeAll();
                                    }
                                } else {
                                    Snd.sndPlay(5);
                                    kills++;
                                    recordKill();
                                    slotState[key] = 38;
                                    slotTime[key] = System.currentTimeMillis();
                                }
                            } else {
                                Snd.sndPlay(5);
                                kills++;
                                recordKill();
                                slotState[key] = 34;
                                slotTime[key] = System.currentTimeMillis();
                            }
                        } else {
                            Snd.sndPlay(5);
                            kills++;
                            recordKill();
                            slotState[key] = 30;
                            slotTime[key] = System.currentTimeMillis();
                        }
                    } else {
                        Snd.sndPlay(5);
                        showHostageMessage = true;
                        messageTime = System.currentTimeMillis();
                        hostagesLost++;
                        slotState[key] = 45;
                        slotTime[key] = System.currentTimeMillis();
                    }
                } else {
                    health = 100;
                    slotTime[key] = System.currentTimeMillis();
                    slotState[key] = 48;
                }
                // Restarts the message clock whenever the remaining count is a multiple of 10;
                // this runs after misses as well as kills.
                if ((Levels.killsToWin[level] - kills) % 10 == 0) {
                    messageTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Touch input: a tap inside the taker box during 65 resolves the shot like key 5, without
     * checking running. Taps in the bottom 30 pixels act as soft keys, right of centre plus 20 as
     * the right key and left of centre minus 20 as the left. While running they pause or toggle
     * outlines directly; otherwise the press goes through Menu.processSoft with the key flag set
     * and cleared around it.
     */
    public final void pointerPressed(int x, int y) {
        System.out.println(x + ":" + y);
        // The box is the fully risen taker image bottom-centred on slot 4, as drawCentered places
        // it.
        if (gameState == 65 && x >= posX[4] - (hostageTakerImages[3].getWidth() >> 1)
                && x <= posX[4] + (hostageTakerImages[3].getWidth() >> 1) && y >= posY[4] - hostageTakerImages[3].getHeight()
                && y <= posY[4]) {
            if (aimX < 0) {
                Snd.sndPlay(5);
                kills++;
                stateTime = System.currentTimeMillis();
                gameState = 66;
            } else {
                Snd.sndPlay(5);
                hostagesLost++;
                showHostageMessage = true;
                messageTime = System.currentTimeMillis();
                stateTime = System.currentTimeMillis();
                gameState = 67;
            }
        }

        if (y > Menu.H - 30 && x > (Menu.W >> 1) + 20) {
            if (running) {
                keys[SOFT_R] = false;
                this.pauseGame();
                this.setNextScene(SCENE_MAIN);
                return;
            }
            Menu.keys[Menu.SOFT_R] = true;
            Menu.processSoft();
            Menu.keys[Menu.SOFT_R] = false;
        }

        if (y > Menu.H - 30 && x < (Menu.W >> 1) - 20) {
            if (running) {
                keys[SOFT_L] = false;
                if (showSlotNumbers) {
                    showSlotNumbers = false;
                    return;
                }
                showSlotNumbers = true;
                return;
            }
            Menu.keys[Menu.SOFT_L] = true;
            Menu.processSoft();
            Menu.keys[Menu.SOFT_L] = false;
        }
    }

    public final void pointerReleased(int x, int y) {
    }
}
