/*
 * Runs the application's menus on a full-screen MIDP Canvas. A thread started by the constructor
 * calls repaint every 20 ms, and each paint either hands over to gameLoop in game scenes or runs
 * updateScene and then renderScene. Key events set flags in keys, which updateScene and
 * processSoft consume one step at a time. setNextScene and constructScene switch scenes from the
 * SC_DATA table and reset the shared static list, text and image state. Options with high-score
 * tables, and a game snapshot, are each kept as record 1 of their own record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Scene state lives in static fields, shared by the static scene methods and by the single object
 * kept in instance. The hook methods gameKey, numKeyPressed, newGame(int), pauseGame, resumeGame,
 * gameLoop and nextLoadPhase have empty bodies in this class and do nothing unless a subclass
 * overrides them.
 */
public class Menu extends Canvas implements Runnable {
    /**
     * Held-key flags indexed by UP to SOFT_R. keyPressed sets a flag and keyReleased clears it.
     * Menu code also clears a flag as soon as it acts on it, so one press moves the selection by
     * one step even though updateScene runs every frame.
     */
    public static boolean keys[] = new boolean[7];
    public static int UP = 0;
    public static int DOWN = 1;
    public static int LEFT = 2;
    public static int RIGHT = 3;
    public static int FIRE = 4;
    public static int SOFT_L = 5;
    public static int SOFT_R = 6;
    /**
     * Milliseconds each logo image stays on screen; lastTime records when the current one was
     * loaded.
     */
    private static long LOGO_DELAY = 3000;
    private static long lastTime;

    /**
     * Picks the active or passive soft-menu sprite, centred horizontally on the button, then
     * renders text number nText at the middle of the itemH-high row. List scenes call this with
     * the text indices from curList.
     */
    private static void drawButton(Graphics g, int x, int y, boolean isActive, int w, int nText) {
        if (isActive)
            ChM.renderSubImage(g, Data.SUB_SOFT_MENU_1, x + w / 2, y, Graphics.TOP | Graphics.HCENTER, RC, false);
        else
            ChM.renderSubImage(g, Data.SUB_SOFT_MENU_2, x + w / 2, y, Graphics.TOP | Graphics.HCENTER, RC, false);

        FontText.renderText(g, nText, x + w / 2, y + itemH / 2, 5);
    }

    /**
     * Same layout as the text-index version, but for an already built byte text, such as the
     * composed level labels on the map.
     */
    private static void drawButton(Graphics g, int x, int y, boolean isActive, int w, byte[] txt) {
        if (isActive)
            ChM.renderSubImage(g, Data.SUB_SOFT_MENU_1, x + w / 2, y, Graphics.TOP | Graphics.HCENTER, RC, false);
        else
            ChM.renderSubImage(g, Data.SUB_SOFT_MENU_2, x + w / 2, y, Graphics.TOP | Graphics.HCENTER, RC, false);
        FontText.renderText(g, txt, x + w / 2, y + itemH / 2, 5);
    }

    /**
     * Unlike the sprite versions, this one paints the button itself. It clips to the button
     * rectangle, fills it and strokes it in the active or passive colours, then passes only the
     * slice num to num+1 of txt to the renderer.
     */
    private static void drawButton(Graphics g, int x, int y, boolean isActive, int w, byte[] txt, int num) {
        g.setClip(x, y, w, itemH);
        g.setColor(isActive ? Data.COLOR_BUTTON_BCKG_ACT : Data.COLOR_BUTTON_BCKG_PAS);
        g.fillRect(x, y, w, itemH);
        g.setColor(isActive ? Data.COLOR_BUTTON_STROKE_ACT : Data.COLOR_BUTTON_STROKE_PAS);
        // drawRect covers width+1 by height+1 pixels, so the minus one keeps the outline inside
        // the filled area.
        g.drawRect(x, y, w - 1, itemH - 1);
        FontText.renderText(g, txt, num, num + 1, x + w / 2, y + itemH / 2, 5);
    }

    private static void drawHeader(Graphics g, int nText) {
        FontText.renderText(g, nText, W / 2, 0, 1);
    }

    private static void drawHighHeader(Graphics g) {
        g.setClip(0, 0, W, 2 * itemH);
        g.setColor(Data.COLOR_HEADER_BCKG);
        g.fillRect(0, 0, W, 2 * itemH);
        g.setColor(Data.COLOR_HEADER_STROKE);
        g.drawRect(0, 0, W - 1, 2 * itemH - 1);
    }

    /**
     * Draws a white strip of itemH height starting half a row above the bottom edge, then the
     * splash image, then a green progress bar whose width follows the loading step.
     */
    public static void drawLoadBar(Graphics g) {
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, W, H);
        g.fillRect(0, H - itemH / 2, W, itemH);

        g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.setColor(0x1A9505);
        // Progress is curItem out of loadCnt + 2 steps. With loadCnt 5, curItem 7 gives 240 * 7 /
        // 7 = 240, which is full width on a 240-pixel screen.
        g.fillRect(0, H - itemH / 2 + 6, W * curItem / (loadCnt + 2), 4);
    }

    /**
     * The right soft key is not drawn in the language scene; its SC_DATA row has no back target
     * there.
     */
    public static void drawSoftBar(Graphics g, int l, int r) {
        drawSoftL(g, l);
        if (curScene != SCENE_LANG) drawSoftR(g, r);
    }

    /**
     * Anchors the left soft-key sprite to the bottom-left screen corner, clipped by RC.
     */
    public static void drawSoftL(Graphics g, int txtL) {
        ChM.renderSubImage(g, Data.SUB_SOFT_MENU_3, 0, H, Graphics.BOTTOM | Graphics.LEFT, RC, false);
    }

    /**
     * Anchors the right soft-key sprite to the bottom-right screen corner.
     */
    public static void drawSoftR(Graphics g, int txtR) {
        ChM.renderSubImage(g, Data.SUB_SOFT_MENU_4, W, H, Graphics.BOTTOM | Graphics.RIGHT, RC, false);
    }

    /**
     * Set by newGame(). In the main scene it selects the menu list that starts with Continue, and
     * in hideNotify it enables pausing.
     */
    protected static boolean active = false;
    private static final int NUM_SYMB = 26;

    private static boolean isActive() {
        return active;
    }

    public static Menu instance;

    private boolean running;

    /**
     * Builds the 6 by 10 high-score table, publishes this object as instance, then starts the
     * frame thread.
     */
    public Menu() {
        byte emptyName[] = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
        // Record is a non-static inner class, so it can only be created with an enclosing Menu;
        // that is why the table is filled here, with this, and not in a static initializer. Each
        // Record copies emptyName into its own name array.
        for (int i = 0; i < 6; ++i)
            for (int j = 0; j < 10; ++j)
                records[i][j] = new Record(emptyName, 0);

        // instance must be set before the thread starts: the logo update calls instance.getWidth,
        // and scene construction reads instance.gameRS.
        instance = this;
        setFullScreenMode(true);
        new Thread(this).start();
    }

    /**
     * Driven by the repaint calls from run. Each frame either runs the game's own loop or advances
     * and draws a menu scene.
     */
    protected void paint(Graphics g) {
        try {
            // running becomes true only after run has set W, H, RC and the first scene. Paints
            // that arrive earlier do nothing.
            if (!running)
                return;
            // Game-type scenes skip the menu update and render entirely; gameLoop does all of the
            // work there.
            if (SC_DATA[curScene][0] == SC_TYPE_GAME) {
                gameLoop(g);
                return;
            }
            // Updating first means each frame shows the state left after the latest key flags were
            // handled.
            updateScene();
            renderScene(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the menu lists from the application property MoreGamesOn. Only the exact string
     * "true" adds the pair (5, SCENE_MORE) before the final exit pair; a missing or different
     * value leaves it out.
     */
    private static void createSceneInfo() {
        ///////////////// Is more games on? /////////////////
        String list = Mid.ins.getAppProperty("MoreGamesOn");
        boolean isSiteURL = true;
        if (list == null) {
            isSiteURL = false;
        } else if (list.equals("true")) {
        } else {
            isSiteURL = false;
        }
        ///////////////// Is more games on? /////////////////
        if (isSiteURL) {
            // Each list is a flat array of pairs: the button's text index, then the scene to open.
            // In the shorter main list, (1, 11) opens SCENE_MAP, (2, 6) SCENE_OPTIONS, (3, 1)
            // SCENE_HELP, (4, 2) SCENE_ABOUT and (6, 7) SCENE_EXIT_QUERY. The second list is the
            // first with a leading (7, 9) pair for SCENE_CONTINUE.
            itemList = new int[][]{{1, 11, 2, 6, 3, 1, 4, 2, 5, 15, 6, 7},
                    {7, 9, 1, 11, 2, 6, 3, 1, 4, 2, 5, 15, 6, 7},
                    {-2, -1, -3, -1, 12, -1}};
        } else {
            itemList = new int[][]{{1, 11, 2, 6, 3, 1, 4, 2, 6, 7},
                    {7, 9, 1, 11, 2, 6, 3, 1, 4, 2, 6, 7},
                    {-2, -1, -3, -1, 12, -1}};
        }
        try {
            // Pauses briefly before returning; an interruption is ignored.
            Thread.sleep(100);
        } catch (Exception e) {
        }
    }

    /**
     * The frame loop in run keeps going while this stays true; setting it to false ends the thread
     * after its current sleep.
     */
    public static boolean stopThread = true;

    /**
     * Sets a fixed 240 by 320 size and the full-screen clip rectangle RC. The logo update later
     * replaces W and H with the real canvas size, but RC is not updated. running is set only after
     * the first scene is built, so paint never sees half-set state.
     */
    public void run() {
        createSceneInfo();
        W = 240;
        H = 320;
        RC = new int[4];
        RC[0] = RC[1] = 0;
        RC[2] = W;
        RC[3] = H;
        setNextScene(SCENE_LOGO);
        running = true;
        while (stopThread) {
            repaint();
            try {
                Thread.sleep(20);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Clears every held-key flag. setNextScene calls it, so a key still held from the previous
     * scene cannot trigger anything in the new one.
     */
    private static void resetKeys() {
        for (int iter = 0; iter < keys.length; ++iter)
            keys[iter] = false;
    }

    /**
     * Each key matches either its digit code or a game-key code compared by absolute value, so the
     * positive and negative forms of those codes both count.
     */
    protected void keyReleased(int nKey) {
        if ((nKey == KEY_NUM6) || (Math.abs(nKey) == 4)) {
            keys[RIGHT] = false;
        } else if ((nKey == KEY_NUM4) || (Math.abs(nKey) == 3)) {
            keys[LEFT] = false;
        } else if ((nKey == KEY_NUM2) || (Math.abs(nKey) == 1)) {
            keys[UP] = false;
        } else if ((nKey == KEY_NUM8) || (Math.abs(nKey) == 2)) {         // 8 DOWN
            keys[DOWN] = false;
        } else if ((nKey == KEY_NUM5) || (nKey == -5)) {                    // FIRE
            keys[FIRE] = false;
        } else if (nKey == -6) {                                    // Left softbutton
            keys[SOFT_L] = false;
        } else if (nKey == -7) {                                    // Right softbutton
            keys[SOFT_R] = false;
        }
    }

    /**
     * Counts how many keys of the cheatMas sequence have been pressed in a row. A wrong key resets
     * the count to 0 even if it is the sequence's first key: '0', '0', '0' ends at 0, not 1. Once
     * the count equals the array length, the next key resets it.
     */
    protected static short cheatState = 0;
    protected static int cheatMas[] = {'0', '0', '4', '8', '6', '1', '3'};
    private static final short K_UP = 1;
    private static final short K_DOWN = 2;
    private static final short K_LEFT = 3;
    private static final short K_RIGHT = 4;
    private static final short K_FIRE = 5;
    private static final short K_SOFT_L = 6;
    private static final short K_SOFT_R = 7;
    public static final int SCENE_MAIN = 0;
    public static final int SCENE_HELP = 1;
    public static final int SCENE_ABOUT = 2;
    public static final int SCENE_SOUND_QUERY = 3;
    public static final int SCENE_LOAD = 4;
    public static final int SCENE_LOGO = 5;
    public static final int SCENE_OPTIONS = 6;
    public static final int SCENE_EXIT_QUERY = 7;
    public static final int SCENE_GAME = 8;
    public static final int SCENE_CONTINUE = 9;
    public static final int SCENE_LANG = 10;
    public static final int SCENE_MAP = 11;
    public static final int SCENE_LEVEL_DONE = 12;
    public static final int SCENE_LEVEL_FAIL = 13;
    public static final int SCENE_FINAL = 14;
    public static final int SCENE_MORE = 15;

    /**
     * Besides setting the held flag, each direction and fire key calls gameKey with its flag index
     * and numKeyPressed with its keypad digit. The digits 1, 3, 7, 9 and 0 only reach
     * numKeyPressed, and '#' is ignored.
     */
    protected void keyPressed(int nKey) {
        ///////////// Check cheat /////////////
        if ((cheatState < cheatMas.length) && (nKey == cheatMas[cheatState])) {
            // Advance only while the key equals the next expected character; see cheatMas.
            ++cheatState;
        } else
            cheatState = 0;
        ///////////// Check cheat /////////////
        if ((nKey == KEY_NUM6) || (Math.abs(nKey) == 4)) {
            keys[RIGHT] = true;
            gameKey(RIGHT);
            numKeyPressed(6);
        } else if ((nKey == KEY_NUM4) || (Math.abs(nKey) == 3)) {
            keys[LEFT] = true;
            gameKey(LEFT);
            numKeyPressed(4);
        } else if ((nKey == KEY_NUM2) || (Math.abs(nKey) == 1)) {
            keys[UP] = true;
            gameKey(UP);
            numKeyPressed(2);
        } else if ((nKey == KEY_NUM8) || (Math.abs(nKey) == 2)) {
            keys[DOWN] = true;
            gameKey(DOWN);
            numKeyPressed(8);
        } else if (nKey == KEY_POUND) {        //#
        } else if ((nKey == KEY_NUM5) || (Math.abs(nKey) == 5)) {
            keys[FIRE] = true;
            gameKey(FIRE);
            numKeyPressed(5);
        } else if (Math.abs(nKey) == 6) {
            keys[SOFT_L] = true;
            gameKey(SOFT_L);
        } else if (Math.abs(nKey) == 7) {
            keys[SOFT_R] = true;
            gameKey(SOFT_R);
        }
        else if (nKey == KEY_NUM1) {        //1
            numKeyPressed(1);
        } else if (nKey == KEY_NUM3) {        //3
            numKeyPressed(3);
        } else if (nKey == KEY_NUM7) {        //7
            numKeyPressed(7);
        } else if (nKey == KEY_NUM9) {        //9
            numKeyPressed(9);
        } else if (nKey == KEY_NUM0) {        //0
            numKeyPressed(0);
        }
    }

    /**
     * Clears the whole screen to a dark grey with a full-screen clip.
     */
    public static void drawBG(Graphics g) {
        g.setClip(0, 0, W, H);
        g.setColor(0x222222);
        g.fillRect(0, 0, W, H);
    }

    /**
     * Empty hook, called from keyPressed with a keys index.
     */
    public void gameKey(int nKey) {
    }

    /**
     * Empty hook, called from keyPressed with the keypad digit.
     */
    public void numKeyPressed(int nKey) {
    }

    public void newGame(int level) {
    }

    /**
     * Marks a game as started, which changes the main menu list and the behaviour of hideNotify.
     */
    public void newGame() {
        active = true;
    }

    public void pauseGame() {
    }

    public void resumeGame() {
    }

    public void gameLoop(Graphics g) {
    }

    public void nextLoadPhase(int phase) {
    }

    public static final int LIFT_MAP = 0;

    /**
     * itemH is the row height used for buttons, headers and layout; loadCnt is the number of extra
     * loading steps, set through setloadCnt.
     */
    public static int itemH = 26, loadCnt;
    public static int curScene = 0;
    /**
     * Values for column 0 of an SC_DATA row, which decides how a scene is built, updated and
     * drawn.
     */
    public static final int SC_TYPE_LIST = 0, SC_TYPE_LOGO = -2, SC_TYPE_LOAD = -1, SC_TYPE_TEXT = 2, SC_TYPE_GAME = -3, SC_TYPE_MAP = 4, SC_TYPE_BRIEF = 5, SC_TYPE_ENTER = 6, SC_TYPE_SCORE = 7;
    /**
     * The current scene's picture (logo, splash or scene image). It is set to null and System.gc
     * is called before each new load, so the previous image can be collected first.
     */
    public static Image img;

    // Per scene: type, header, soft L, soft R, image, soft R scene, next scene, text, item list
    public static final short[][] SC_DATA = {
            {SC_TYPE_LIST, 8, 18, 6, -1, SCENE_EXIT_QUERY, -1, -1, 0},
            {SC_TYPE_TEXT, 3, -1, 8, -1, SCENE_MAIN, -1, 21},
            {SC_TYPE_TEXT, 4, -1, 8, -1, SCENE_MAIN, -1, 22},
            {SC_TYPE_TEXT, 10, 16, 17, -1, SCENE_MAIN, SCENE_MAIN, 23},
            {-1, -1, -1, -1, -1, -1, -1, -1},
            {SC_TYPE_LOGO, -1, -1, -1, -1, -1, -1, -1},
            {SC_TYPE_LIST, 2, 18, 9, -1, SCENE_MAIN, -1, -1, 2},
            {SC_TYPE_TEXT, 6, 16, 17, -1, SCENE_MAIN, -1, 6},
            {SC_TYPE_GAME, -1, -1, -1, -1, -1, -1},
            {SC_TYPE_GAME, -1, -1, -1, -1, -1, -1},
            {SC_TYPE_LIST, 12, 18, -1, -1, -1, -1, -1, -1},
            {SC_TYPE_MAP, 1, 1, 1, -1, SCENE_MAIN, SCENE_GAME, -1, -1, -1},
            {SC_TYPE_TEXT, -1, 16, 8, -1, SCENE_MAIN, SCENE_MAP, 27},
            {SC_TYPE_TEXT, -1, 16, 17, -1, SCENE_MAIN, SCENE_GAME, 26},
            {SC_TYPE_TEXT, -1, 8, 19, -1, SCENE_MAP, SCENE_MAIN, 29}
    };


    /**
     * Filled by createSceneInfo. Column 8 of an SC_DATA list row is the index into this array, and
     * SC_DATA rows are indexed by the SCENE_ constants, so row 0 is the main menu.
     */
    public static int[][] itemList = {};
    /**
     * List window state: curItem is the absolute selected index, itemShift is the index of the
     * first visible row, and itemMaxVis is the number of visible rows. The navigation code keeps
     * itemShift <= curItem < itemShift + itemMaxVis. itemCntX and curItemX serve the grid and
     * score scenes.
     */
    public static int itemMaxVis, itemCnt, itemCntX, curItem, curItemX, itemShift;
    /**
     * The active list's text and target pairs, so pair k sits at indices 2k and 2k+1.
     */
    public static int[] curList;
    /**
     * Y coordinate of the first visible row, recomputed to centre the visible block vertically.
     */
    public static int itemTop;

    /**
     * Copied from columns 1 to 3 of the current scene's SC_DATA row; -1 means not drawn.
     */
    public static int header, softL, softR;
    /**
     * parsed holds the line layout returned by FontText.parseText. txt is non-null only for text
     * composed at run time, and scroll is the text offset that renderParseText returns each frame.
     */
    public static short[] parsed;
    public static byte[] txt;
    public static int scroll;

    public static final int LEVEL_COUNT = 15;

    public static final int[][] LEVELS = {
            {0x11, 52, 40, 0, 0, 0},
            {3, 47, 40, 180, 130, 120, 0},
            {11, 34, 40, 180, 130, 120, 0},

            {4, 48, 40, 180, 130, 120, 0},

            {1, 52, 40, 180, 130, 120, 0},
            {9, 45, 50, 180, 130, 120, 0},

            {14, 44, 50, 240, 200, 180, 0},
            {12, 47, 50, 240, 200, 180, 0},

            {5, 93, 50, 180, 100, 120, 0},
            {12, 39, 50, 240, 250, 180, 0},

            {4, 49, 60, 280, 275, 180, 0},
            {2, 52, 60, 280, 300, 180, 0},
            {4, 46, 60, 300, 325, 200, 0},
            {7, 58, 60, 300, 350, 200, 0},
            {4, 44, 60, 340, 375, 220, 0},
    };

    private static final int BUTT_DIST = 4;
    private static final int[][] levelDots = {
            {126, 272},
            {141, 248},
            {124, 228},
            {101, 209},
            {73, 200},
            {74, 149},
            {102, 133},
            {133, 129},
            {162, 116},
            {180, 97},
            {110, 53},
            {77, 37},
            {40, 46},
            {24, 73},
            {41, 99},
    };

    /**
     * The map lists levels 0 to maxVisitedLevel, and the value is stored in the options record.
     * level is the map selection passed to newGame. W and H are the screen size used for layout.
     */
    public static int maxVisitedLevel, level, W, H;
    protected static short diff;
    protected static int bonusProbability;
    /**
     * When set, the next switch to the main scene skips starting sound 0 once and clears the flag.
     */
    private static boolean muteOnce = false;

    /**
     * Performs a scene switch. The steps run in this order: clear keys, handle SCENE_MORE, start
     * or stop sound, save options when leaving the options or language scene, release the image
     * held by the loading or map scene, build the new scene, and only then make it current.
     */
    public static void setNextScene(int newScene) {
        resetKeys();
        // SCENE_MORE has no SC_DATA row. It opens the SiteURL property, or a fixed fallback
        // address, through platformRequest and then ends the MIDlet; any failure just keeps the
        // current scene.
        if (newScene == SCENE_MORE) {
            try {
                String siteUrl = Mid.ins.getAppProperty("SiteURL");
                if (siteUrl == null) siteUrl = "http://wap.games.example";
                Mid.ins.platformRequest(siteUrl);
                Mid.ins.notifyDestroyed();
                return;
            } catch (Exception e) {
                return;
            }
        }
        // Entering the main menu starts sound 0 unless muteOnce is set. Any other switch,
        // including one to -1, stops all sounds.
        if (newScene == SCENE_MAIN) {
            if (muteOnce) muteOnce = false;
            else Snd.sndPlay(0);
        } else {
            Snd.stopAllSounds();
        }

        // curScene is still the scene being left here. Options are therefore saved even when the
        // target is -1 and no switch happens.
        if ((curScene == SCENE_OPTIONS) || (curScene == SCENE_LANG)) saveOpt();
        // A target of -1 means no switch: the current scene stays and is not rebuilt.
        if (newScene == -1) return;
        if (newScene >= 18 && newScene <= 21) {
            Snd.sndPlay(4);
        }
        // The splash and map images are dropped when leaving those scenes, so their memory can be
        // reclaimed before the next scene loads its own.
        if ((curScene == SCENE_LOAD) || (curScene == SCENE_MAP)) {
            img = null;
            System.gc();
        }
        // constructScene runs before curScene changes, so anything it calls that reads curScene
        // still sees the previous scene.
        constructScene(newScene);
        curScene = newScene;
    }

    /**
     * Copies the header and soft-key columns of the scene's SC_DATA row, loads the row's image
     * when column 4 is set, then resets the state that this scene type needs.
     */
    public static void constructScene(int nScene) {
        short s[] = SC_DATA[nScene];
        int sctype = s[0];
        header = s[1];
        softL = s[2];
        softR = s[3];
        // The image name is the number in column 4. A failed load, of any Throwable, leaves img
        // null, and the scene draws without it.
        if (s[4] != -1) {
            try {
                img = null;
                System.gc();
                img = Image.createImage("/-/" + s[4] + ".png");
            } catch (Throwable e) {
                img = null;
                System.gc();
            }
        } else {
            System.gc();
        }
        switch (sctype) {
            // With lastTime reset to 0, the first logo update finds the delay already passed and
            // loads image l0 at once.
            case SC_TYPE_LOGO:
                curItem = 0;
                lastTime = 0;
                break;
            case SC_TYPE_GAME: {
                // SCENE_GAME starts the selected level; the other game scene, SCENE_CONTINUE,
                // resumes the paused game.
                if (nScene == SCENE_GAME) {
                    // New game
                    instance.newGame(level);
                } else {
                    instance.resumeGame();
                }
            }
            break;
            // The loading scene's SC_DATA row is all -1, so its type equals SC_TYPE_LOAD; curItem
            // then counts loading steps.
            case SC_TYPE_LOAD:
                curItem = 0;
                try {
                    img = null;
                    System.gc();
                    img = Image.createImage("/-/splash.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case SC_TYPE_LIST: {
                itemTop = itemH;
                curItem = 0;
                itemShift = 0;
                // A -1 list index builds one pair per language, -10 - k for both entries of pair
                // k. With three languages curList is {-10, -10, -11, -11, -12, -12}. processSoft
                // uses curItem itself as the chosen language.
                if (s[8] == -1) {
                    // One entry per language
                    curList = new int[FontText.getLangCount() * 2];
                    for (int iter = 0; iter < curList.length; ++iter)
                        curList[iter] = -10 - iter / 2;
                } else {
                    curList = itemList[s[8]];
                    // The main scene shows the list with Continue when a game save exists or a
                    // game was started in this run.
                    if ((hasRS(instance.gameRS) || isActive()) && nScene == SCENE_MAIN) {
                        curList = itemList[s[8] + 1];
                    }
                }
                // On a 320-pixel screen the space below the first row fits (320 - 26 - 26) / 29 =
                // 9 rows. Six main items therefore all show, and itemTop = 160 - 6 * 29 / 2 = 73
                // centres them.
                itemCnt = curList.length / 2;
                itemMaxVis = Math.min(itemCnt, (H - itemH - itemTop) / (itemH + 3));
                itemTop = H / 2 - itemMaxVis * (itemH + 3) / 2;
            }
            break;
            case SC_TYPE_TEXT:
                txt = null;
                // Builds the level-complete text at run time: the scene's text, the level's points
                // from Game.score, and the total of all 15 entries of scores, joined with the
                // separator bytes passed to concatTexts. Because txt is then non-null, renderScene
                // lays it out over the full screen.
                if (nScene == SCENE_LEVEL_DONE) {
                    txt = FontText.textByIndex(s[7], FontText.curLang);
                    long sum = 0;
                    for (int iter = 0; iter < 15; ++iter) sum += scores[iter];
                    txt = FontText.concatTexts(txt, FontText.stringToByte(""), (byte) 0xfe);
                    txt = FontText.concatTexts(txt, FontText.textByIndex(Data.T_LEVEL_POINTS, FontText.curLang), (byte) 0xff);
                    txt = FontText.concatTexts(txt, FontText.stringToByte("" + Game.score), (byte) 0xff);
                    txt = FontText.concatTexts(txt, FontText.textByIndex(Data.T_TOTAL_POINTS, FontText.curLang), (byte) 0xfe);
                    txt = FontText.concatTexts(txt, FontText.stringToByte("" + sum), (byte) 0xff);
                    parsed = FontText.parseText(txt, 0, txt.length, W);
                } else if (nScene == SCENE_FINAL) {
                    txt = FontText.textByIndex(s[7], FontText.curLang);
                    long sum = 0;
                    for (int iter = 0; iter < 15; ++iter) sum += scores[iter];
                    txt = FontText.concatTexts(txt, FontText.textByIndex(Data.T_TOTAL_POINTS, FontText.curLang), (byte) 0xfe);
                    txt = FontText.concatTexts(txt, FontText.stringToByte("" + sum), (byte) 0xff);
                    parsed = FontText.parseText(txt, 0, txt.length, W);
                } else
                    parsed = FontText.parseText(s[7], W);
                break;
            case SC_TYPE_MAP:
                // Selection starts on the highest level reached, with the window shifted to show
                // it last. With maxVisitedLevel 12 there are 13 items and 9 visible rows, so
                // itemShift is 4 and curItem 12 sits on the bottom row.
                level = maxVisitedLevel;
                itemTop = itemH;
                curItem = maxVisitedLevel;
                itemCnt = maxVisitedLevel + 1;
                itemMaxVis = Math.min(maxVisitedLevel + 1, (H - itemH - itemTop) / (itemH + 3));
                itemShift = itemCnt - itemMaxVis;

                itemTop = H / 2 - itemMaxVis * (itemH + 3) / 2;
                break;
            // Sets up a 5-row by 6-column character grid with both cursors at 0, and an empty
            // 8-byte name with its input cursor at the start.
            case SC_TYPE_ENTER:
                curItem = 0;
                curItemX = 0;
                itemTop = H / 2 - itemH * 4 + 6;
                itemCnt = 5;
                itemCntX = 6;
                nameInput = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
                nameInputCursor = 0;
                break;


            // Shows 10 entries of the high-score table selected by curItemX, spaced by the font
            // height plus 2, starting at the top.
            case SC_TYPE_SCORE:
                itemTop = 2 * itemH;
                itemShift = 0;
                itemCnt = 10;
                itemMaxVis = Math.min(itemCnt, (H - itemH - itemTop) / (FontText.textHeight() + 2));
                itemTop = H / 2 + 2 + itemH - itemMaxVis * (itemH + 3) / 2;
                break;
        }
    }


    /**
     * One high-score entry: an 8-byte name and a score.
     */
    private class Record {
        /**
         * Copies the given name into this entry's own array, so later changes to the argument do
         * not reach it.
         */
        Record(byte[] newName, long newScore) {
            System.arraycopy(newName, 0, name, 0, newName.length);
            score = newScore;
        }

        /**
         * Copies the other entry's name bytes into this entry's own array.
         */
        public void Replace(Record rhs) {
            System.arraycopy(rhs.name, 0, name, 0, rhs.name.length);
            score = rhs.score;
        }

        /**
         * Unlike the other Replace, this one keeps the passed array itself and does not copy it.
         */
        public void Replace(byte[] newName, long newScore) {
            name = newName;
            score = newScore;
        }

        public byte[] name = {-1, -1, -1, -1, -1, -1, -1, -1};
        public long score = 0;
    }

    /**
     * Six tables of ten entries. loadOpt and saveOpt walk all 60, reading and writing 8 name bytes
     * and a long each.
     */
    private static Record[][] records = new Record[6][10];

    private static byte[] nameInput = {-1, -1, -1, -1, -1, -1, -1, -1};

    private static int nameInputCursor = 0;
    private static final long ANIM_TIME = 90;
    private static long lastAnim = 0;
    public static final int DEM_APPEAR = 1;
    public static final int DEM_MOVE = 2;
    public static final int DEM_EXPLODE = 3;
    private static int demState = 1;

    /**
     * Store names: one for a saved game, one for options plus high scores.
     */
    public static final String RS_GAME = "qfairy.save", RS_OPT = "qfairy.save.opt";
    // the running game's own save
    protected String gameRS = RS_GAME;

    /**
     * Clip rectangle {x, y, width, height} passed to the sprite and text renderers; run sets it to
     * the full screen.
     */
    protected static int RC[];

    /**
     * Draws the current scene: a brown background (skipped for loading, which paints its own), the
     * map image when on the map, the header and soft keys when the SC_DATA row sets them, then the
     * scene type's own content.
     */
    public static void renderScene(Graphics g) {
        if (curScene != SCENE_LOAD) {
            g.setClip(0, 0, W, H);
            g.setColor(0x4E3310);
            g.fillRect(0, 0, W, H);
        }
        if (curScene == SCENE_MAP) {
            if ((img != null) && (SC_DATA[curScene][0] >= 0)) {
                g.setClip(0, 0, W, H);
                g.drawImage(img, W / 2, 0, Graphics.TOP | Graphics.HCENTER);

            }
        }
        int buttH = itemH;
        if (header != -1) {
            drawHeader(g, header);
        }
        if ((softL != -1) || (softR != -1)) {
            drawSoftBar(g, softL, softR);
        }
        switch (SC_DATA[curScene][0]) {
            case SC_TYPE_LOGO:
                g.setClip(0, 0, W, H);
                g.setColor(0xffffff);
                g.fillRect(0, 0, W, H);

                g.drawImage(img, W / 2, H / 2, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case SC_TYPE_LOAD:
                drawLoadBar(g);
                break;
            // Draws only the visible window, rows itemShift to itemShift + itemMaxVis - 1,
            // highlighting the row whose absolute index equals curItem.
            case SC_TYPE_LIST: {
                for (int i = 0; i < itemMaxVis; ++i) {
                    drawButton(g, W / 20, itemTop + i * (buttH + 3),
                            (((i + itemShift) == curItem)), W * 9 / 10, curList[(i + itemShift) * 2]);
                }
            }
            // The scroll bar appears only when not every item fits. Its track is H - 2 * itemH
            // high, and the thumb's offset and length are whole track units per item: with 15
            // items, 9 visible and itemShift 6, the unit is 268 / 15 = 17, giving a thumb 153
            // pixels long at offset 102.
            if (itemMaxVis < itemCnt) {
                int height = H - itemH - itemH;
                g.setColor(0x524E31);
                g.fillRect(W - 3, itemH, 3, height);
                g.setColor(0xCDB175);
                g.fillRect(W - 3, itemH + (height / itemCnt) * itemShift, 3, (height / itemCnt) * itemMaxVis);
            }
            break;
            case SC_TYPE_TEXT: {
                if (txt != null) {
                    // Composed text keeps its own byte array and scrolls within the full-screen
                    // RC; indexed text is clipped between the header row and the bottom row.
                    scroll = FontText.renderParseText(g, txt, parsed, scroll, RC, 5);
                } else {
                    scroll = FontText.renderParseText(g, parsed, scroll, new int[]{0, buttH, W, H - buttH}, 5);
                }
            }
            break;
            case SC_TYPE_MAP:
                for (int i = 0; i < itemMaxVis; ++i) {
                    // Labels each row with the level string followed by the one-based level
                    // number, so index 0 shows 1. The highlight follows level, not curItem.
                    byte[] label = FontText.concatTexts(FontText.textByIndex(Data.T_LEVEL_STRING, FontText.curLang), FontText.stringToByte(i + itemShift + 1 + ""), (byte) 0xff);

                    drawButton(g, W / 20, itemTop + i * (buttH + 3),
                            (((i + itemShift) == level)), W * 9 / 10, label);
                }

                if (itemMaxVis < itemCnt) {
                    int height = H - itemH - itemH;
                    g.setColor(0x524E31);
                    g.fillRect(W - 3, itemH, 3, height);
                    g.setColor(0xCDB175);
                    g.fillRect(W - 3, itemH + (height / itemCnt) * itemShift, 3, (height / itemCnt) * itemMaxVis);
                }
                break;
            case SC_TYPE_SCORE: {
                int dist = FontText.textHeight() + 2;

                for (int i = 0; i < itemMaxVis; ++i) {
                    // Each line is the rank, a dot and the name on the left, with the score on the
                    // right.
                    FontText.renderText(g,
                            FontText.concatTexts(
                                    FontText.stringToByte(
                                            (i + itemShift + 1) + "."),
                                    records[curItemX][i + itemShift].name, (byte) 0xff),
                            W / 10, itemTop + dist * i, 0);
                    FontText.renderText(g,
                            FontText.stringToByte(
                                    records[curItemX][i + itemShift].score + ""),
                            W - W / 10, itemTop + dist * i, 2);

                }

                if (itemMaxVis < itemCnt) {
                    int height = H - itemH * 2 - itemH;
                    g.setColor(0x524E31);
                    g.fillRect(W - 3, itemH * 2, 3, height);
                    g.setColor(0xCDB175);
                    g.fillRect(W - 3, itemH * 2 + (height / itemCnt) * itemShift, 3, (height / itemCnt) * itemMaxVis);
                }

                // Draws the arrow marks on either side of the header row.
                FontText.renderText(g, FontText.stringToByte("<"), W / 10, itemH, 6);
                FontText.renderText(g, FontText.stringToByte(">"), W - W / 10, itemH, 4);
            }
            break;
        }
    }

    /**
     * Advances the current scene by one frame. Loading does one step per frame, the logo swaps
     * images on a timer, and lists and the map move the selection on up and down. Every other path
     * that gets past the logo and loading branches ends in processSoft.
     */
    public static void updateScene() {
        if (SC_DATA[curScene][0] == SC_TYPE_LOAD) {
            switch (curItem) {
                case 0:
                    // Steps 0 and 1 load the fonts and the texts; every later step until the last
                    // calls nextLoadPhase.
                    FontText.loadFonts("f");
                    break;
                case 1:
                    FontText.loadTexts("t");
                    break;
                default:
                    // After step loadCnt + 1 the loader finishes. If an options store exists, it
                    // loads it and goes to the sound question when sound is on, or straight to the
                    // main menu. Otherwise it fills default high scores and asks for the language.
                    // The return skips the increment, so finishing happens once.
                    if (curItem > loadCnt + 1) {
                        if (hasRS(RS_OPT)) {
                            loadOpt();
                            if (Data.isSoundOn) setNextScene(SCENE_SOUND_QUERY);
                            else setNextScene(SCENE_MAIN);
                        } else {
                            byte defaultName[] = {26, 25, 21, 10, 35, 14, -1, -1};
                            for (int i = 0; i < 6; ++i)
                                for (int j = 0; j < 10; ++j) {
                                    records[i][j].name = defaultName;
                                    // Default scores run 100, 90, down to 10 from the top entry to
                                    // the bottom.
                                    records[i][j].score = 10 * (10 - j);
                                }
                            setNextScene(SCENE_LANG);
                        } // hasRS(RS_OPT)
                        return;
                    }
                    // With loadCnt 5, curItem runs from 2 to 6 here, calling nextLoadPhase with 0
                    // to 4.
                    instance.nextLoadPhase(curItem - 2);
                    break;
            }
            ++curItem;
            return;
        } else if (SC_DATA[curScene][0] == SC_TYPE_LOGO) {
            try {
                // Here the real canvas size replaces the 240 by 320 set in run.
                W = instance.getWidth();
                H = instance.getHeight();
                long time = System.currentTimeMillis();
                // Each LOGO_DELAY milliseconds the next image, named l followed by curItem,
                // replaces the current one.
                if (time - lastTime > LOGO_DELAY) {
                    img = null;
                    System.gc();
                    img = Image.createImage("/-/l" + curItem + ".png");
                    ++curItem;
                    lastTime = time;
                }
                // When the counter reaches 3 the loading scene starts. Any exception, such as a
                // missing image, also jumps there.
                if (curItem == 3)
                    setNextScene(SCENE_LOAD);
                return;
            } catch (Exception ex) {
                // On any failure go straight to loading
                setNextScene(SCENE_LOAD);
            }
        } else if (SC_DATA[curScene][0] == SC_TYPE_LIST) {
            if (keys[UP]) {
                keys[UP] = false;
                // Moving up from the top visible row either scrolls the window up with the
                // selection, or, at the very top, wraps to the last item and shifts the window so
                // that item is on the bottom row.
                if (curItem <= itemShift) {
                    if (itemShift > 0) {
                        --itemShift;
                        --curItem;
                    } else {
                        curItem = itemCnt - 1;
                        itemShift = Math.max(itemCnt - itemMaxVis, 0);
                    }
                } else
                    --curItem;
            } else if (keys[DOWN]) {
                keys[DOWN] = false;
                // Below the bottom visible row the window scrolls with the selection until it
                // reaches the end; the next press wraps to item 0 with itemShift 0. With 15 items
                // and 9 rows, curItem 8 at shift 0 moves to 9 at shift 1, and curItem 14 at shift
                // 6 wraps to 0.
                if (curItem < itemMaxVis + itemShift - 1) {
                    if (curItem < itemCnt - 1) {
                        ++curItem;
                    }
                    else {
                        curItem = 0;
                    }
                } else {
                    if (itemShift < itemCnt - itemMaxVis) {
                        ++itemShift;
                        ++curItem;
                    } else {
                        curItem = 0;
                        itemShift = 0;
                    }
                }

            }
        } else if (SC_DATA[curScene][0] == SC_TYPE_MAP) {
            if (keys[UP]) {
                keys[UP] = false;
                // The map keeps level and curItem in step: both wrap over the same 0 to
                // maxVisitedLevel range while the window scrolls as in list scenes.
                --level;
                if (level < 0) level = maxVisitedLevel;
                if (curItem <= itemShift) {
                    if (itemShift > 0) {
                        --itemShift;
                        --curItem;
                    } else {
                        curItem = itemCnt - 1;
                        itemShift = Math.max(itemCnt - itemMaxVis, 0);
                    }
                } else
                    --curItem;
            } else if (keys[DOWN]) {
                keys[DOWN] = false;
                ++level;
                if (level > maxVisitedLevel) level = 0;
                if (curItem < itemMaxVis + itemShift - 1) {
                    if (curItem < itemCnt - 1) {
                        ++curItem;
                    }
                    else {
                        curItem = 0;
                    }
                } else {
                    if (itemShift < itemCnt - itemMaxVis) {
                        ++itemShift;
                        ++curItem;
                    } else {
                        curItem = 0;
                        itemShift = 0;
                    }
                }

            }
        }
        processSoft();
    }

    /**
     * Acts on the soft keys and fire. Right soft goes to the row's back target, column 5. Left
     * soft or fire performs the scene's action: the sound question, language and options scenes,
     * and exit, have their own handling. Otherwise it goes to column 6, or, in list scenes, to the
     * chosen pair's target.
     */
    public static void processSoft() {
        if (keys[SOFT_R]) {
            // Right soft in the sound question turns sound off. Its flag is not cleared here, but
            // setNextScene clears every flag.
            if (curScene == SCENE_SOUND_QUERY) {
                Data.isSoundOn = false;
                setNextScene(SCENE_MAIN);
                return;
            }
            keys[SOFT_R] = false;
            setNextScene(SC_DATA[curScene][5]);
        } else if (keys[SOFT_L] || keys[FIRE]) {
            keys[FIRE] = false;
            keys[SOFT_L] = false;
            if (curScene == SCENE_SOUND_QUERY) {
                Data.isSoundOn = true;
                setNextScene(SCENE_MAIN);
                return;
            }
            // Stores the highlighted index as the language. The store check runs before
            // setNextScene, whose options save creates the store, so on a first run this still
            // leads to the sound question.
            if (curScene == SCENE_LANG) {
                FontText.curLang = curItem;
                if (hasRS(RS_OPT)) setNextScene(SCENE_MAIN);
                else
                    setNextScene(SCENE_SOUND_QUERY);
                return;
            }
            // Item 0 toggles sound and item 1 toggles vibration; any other item opens the language
            // scene. The options are then saved and the list stays as it is.
            if (curScene == SCENE_OPTIONS) {
                if (curItem == 0) {
                    Data.isSoundOn = !Data.isSoundOn;
                } else if (curItem == 1) {
                    Data.isVibraOn = !Data.isVibraOn;
                } else
                    setNextScene(SCENE_LANG);
                saveOpt();
                return;
            }
            if (curScene == SCENE_EXIT_QUERY) {
                try {
                    Mid.ins.notifyDestroyed();
                } catch (Exception ex) {
                }
                return;
            }
            // A text scene whose column 6 is -1 stays put, because setNextScene(-1) does not
            // switch.
            int next = SC_DATA[curScene][6];
            if (SC_DATA[curScene][0] == SC_TYPE_LIST)
                next = curList[curItem * 2 + 1];
            setNextScene(next);
        }
    }

    /**
     * Adds two to the count given, so the loader makes c + 2 calls to nextLoadPhase.
     */
    public static void setloadCnt(int c) {
        loadCnt = c + 2;
    }

    /**
     * 15 score slots. They are summed for the totals in the level-complete and final scenes and
     * saved with the options.
     */
    public static long[] scores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Reads the game snapshot in exactly the order saveGame writes it. If the store is missing,
     * recordGet returns null and the first read throws, which the catch prints, with the read
     * stopping at that point.
     */
    public void loadGame() {
        // Open file
        DataInputStream dis = recordGet(RS_GAME);
        // Load file
        try {
            Game.ballSnake = new Vector();
            Game.ballFly = new Vector();
            ChM.iAnimationIndex = dis.readInt();
            //////////////////
            Game.prevFlyIter = System.currentTimeMillis() - dis.readLong();
            Game.prevSnakeIter = System.currentTimeMillis() - dis.readLong();
            //////////////////
            Game.ballsLeft = dis.readInt();
            Game.aimAngle = dis.readInt();
            Game.shiftBalls = dis.readInt();
            Game.anim_tact = dis.readInt();
            Game.bulletX = dis.readInt();
            Game.bulletY = dis.readInt();
            Game.gameLevel = dis.readInt();
            Game.drawingmode = dis.readShort();

            Game.score = dis.readLong();

            // The path point count comes first, and the array is allocated to that size before its
            // x and y pairs are read.
            Ball.numPoints = dis.readShort();
            Ball.positions = new short[Ball.numPoints][2];
            for (int i = 0; i < Ball.numPoints; ++i) {
                Ball.positions[i][0] = dis.readShort();
                Ball.positions[i][1] = dis.readShort();
            }

            // Each ball list is stored as a count followed by that many entries, read by the Ball
            // stream constructor.
            int size = dis.readInt();
            for (int i = 0; i < size; ++i) {
                Ball cur = new Ball(dis);
                Game.ballSnake.addElement(cur);
            }
            size = dis.readInt();
            for (int i = 0; i < size; ++i) {
                Ball cur = new Ball(dis);
                Game.ballFly.addElement(cur);
            }
            Game.ballCurrent = new Ball(dis);
            Game.ballNext = new Ball(dis);
            size = dis.readInt();
            for (int i = 0; i < size; i++) {
                Game.faeries.addElement(new Fairy(dis));
            }

            // Close file
            dis.close();

            // Reloads the images named by the level: bg1 below level 5 and bg2 otherwise, and a
            // road image numbered gameLevel + 1. Image failures are ignored.
            try {
                // Update background
                if (Game.gameLevel < 5)
                    Game.imgBackground = Image.createImage("/-/bg1.png");
                else if (Game.gameLevel < 10)
                    Game.imgBackground = Image.createImage("/-/bg2.png");
                else
                    Game.imgBackground = Image.createImage("/-/bg2.png");
                // Update road
                Game.imgRoad = Image.createImage("/-/r" + (Game.gameLevel + 1) + ".png");
            } catch (Throwable ex) {
            }

        } catch (Exception e) // Load Exception
        {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the game state into memory and stores it as record 1 of RS_GAME. Every field must
     * keep the same order and type as in loadGame, or the snapshot will no longer read back.
     */
    public void saveGame() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(ChM.iAnimationIndex);
            //////////////////
            dos.writeLong(System.currentTimeMillis() - Game.prevFlyIter);
            dos.writeLong(System.currentTimeMillis() - Game.prevSnakeIter);
            //////////////////
            dos.writeInt(Game.ballsLeft);
            dos.writeInt(Game.aimAngle);
            dos.writeInt(Game.shiftBalls);
            dos.writeInt(Game.anim_tact);
            dos.writeInt(Game.bulletX);
            dos.writeInt(Game.bulletY);
            dos.writeInt(Game.gameLevel);
            dos.writeShort(Game.drawingmode);
            dos.writeLong(Game.score);
            dos.writeShort(Ball.numPoints);
            for (int i = 0; i < Ball.numPoints; ++i) {
                dos.writeShort(Ball.positions[i][0]);
                dos.writeShort(Ball.positions[i][1]);
            }
            dos.writeInt(Game.ballSnake.size());

            // Each ball is written as int position, four shorts, a boolean and int anim_start;
            // loadGame passes the stream to new Ball(dis) at these points.
            for (int i = 0; i < Game.ballSnake.size(); ++i) {
                Ball cur = (Ball) Game.ballSnake.elementAt(i);
                dos.writeInt(cur.position);
                dos.writeShort(cur.color);
                dos.writeShort(cur.bonus);
                dos.writeShort(cur.flyAngle);
                dos.writeShort(cur.flyPos);
                dos.writeBoolean(cur.refresh);
                dos.writeInt(cur.anim_start);
            }
            dos.writeInt(Game.ballFly.size());
            for (int i = 0; i < Game.ballFly.size(); ++i) {
                Ball cur = (Ball) Game.ballFly.elementAt(i);
                dos.writeInt(cur.position);
                dos.writeShort(cur.color);
                dos.writeShort(cur.bonus);
                dos.writeShort(cur.flyAngle);
                dos.writeShort(cur.flyPos);
                dos.writeBoolean(cur.refresh);
                dos.writeInt(cur.anim_start);
            }
            Ball cur = Game.ballCurrent;
            dos.writeInt(cur.position);
            dos.writeShort(cur.color);
            dos.writeShort(cur.bonus);
            dos.writeShort(cur.flyAngle);
            dos.writeShort(cur.flyPos);
            dos.writeBoolean(cur.refresh);
            dos.writeInt(cur.anim_start);
            cur = Game.ballNext;
            dos.writeInt(cur.position);
            dos.writeShort(cur.color);
            dos.writeShort(cur.bonus);
            dos.writeShort(cur.flyAngle);
            dos.writeShort(cur.flyPos);
            dos.writeBoolean(cur.refresh);
            dos.writeInt(cur.anim_start);
            dos.writeInt(Game.faeries.size());
            for (int i = 0; i < Game.faeries.size(); ++i) {
                Fairy curF = (Fairy) Game.faeries.elementAt(i);
                curF.save(dos);
            }
            // The store is written before the streams are closed; baos still holds all the bytes
            // at that point.
            recordSet(baos, RS_GAME);
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the options record in saveOpt's order: sound, vibration, language, maxVisitedLevel,
     * then the 60 high-score entries, then the 15 scores. Read failures are printed and leave the
     * fields read so far in place.
     */
    public static void loadOpt() {
        // Open file
        DataInputStream dis = recordGet(RS_OPT);
        // Load file
        try {
            Data.isSoundOn = dis.readBoolean();
            Data.isVibraOn = dis.readBoolean();
            FontText.curLang = dis.readByte();

            maxVisitedLevel = dis.readInt();
            for (short i = 0; i < 6; ++i)
                for (short j = 0; j < 10; ++j) {
                    for (short k = 0; k < 8; ++k)
                        records[i][j].name[k] = dis.readByte();
                    records[i][j].score = dis.readLong();
                }
            for (int iter = 0; iter < 15; ++iter) {
                scores[iter] = dis.readLong();
            }
            // Close file
            dis.close();
        } catch (Exception e) // Load Exception
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes sound, vibration, the language byte, maxVisitedLevel, 60 entries of 8 name bytes plus
     * a long, and 15 longs. That is 1 + 1 + 1 + 4 + 960 + 120 = 1087 bytes in record 1 of RS_OPT.
     */
    public static void saveOpt() {
        // Create data
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeBoolean(Data.isSoundOn);
            dos.writeBoolean(Data.isVibraOn);
            dos.writeByte(FontText.curLang);

            dos.writeInt(maxVisitedLevel);
            for (short i = 0; i < 6; ++i)
                for (short j = 0; j < 10; ++j) {
                    for (short k = 0; k < 8; ++k)
                        dos.writeByte(records[i][j].name[k]);
                    dos.writeLong(records[i][j].score);
                }
            for (int iter = 0; iter < 15; ++iter) {
                dos.writeLong(scores[iter]);
            }
            recordSet(baos, RS_OPT);
            dos.close();
            baos.close();
        } catch (Exception e) // Save Exception
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens the store without creating it and wraps a copy of record 1 in a stream. Any failure,
     * such as a missing store or record, is printed and returns null.
     */
    protected static final DataInputStream recordGet(String recordName) {
        try {
            // Try to get record #1, expect exception if there is no such
            RecordStore record = RecordStore.openRecordStore(recordName, false /* createIfNecessary*/);
            byte[] data = record.getRecord(1); // 1 is first record
            record.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True only if the named store opens without being created; it is closed again right away.
     */
    public static final boolean hasRS(String recordName) {
        try {
            // Try to open the store, expect exception if there is no such
            RecordStore rs = RecordStore.openRecordStore(recordName, false /* createIfNecessary*/);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            // Silently return false on any error
        }
        return false;
    }

    /**
     * Deletes the whole named store; errors, including a missing store, are ignored.
     */
    public static final void delRS(String recordName) {
        try {
            // Try to delete record stores
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception e) {
            // Silently return on any errors
        }
    }

    /**
     * Opens the store, creating it if needed, and overwrites record 1. A new store has no record
     * 1, so setRecord throws and addRecord stores the data as the first record, which takes ID 1.
     * Returns false only if opening or closing fails.
     */
    public static boolean recordSet(ByteArrayOutputStream baos, String name) {
        boolean result = false;
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                rs.setRecord(1, baos.toByteArray(), 0, baos.size());
            } catch (Exception ex) {
                // No record #1 yet
                rs.addRecord(baos.toByteArray(), 0, baos.size());
                ex.printStackTrace();
            }
            rs.closeRecordStore();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True when the resource can be opened from the application's classpath; the stream is closed
     * right away.
     */
    public static boolean fileExist(String fileName) {
        boolean result = false;
        try {
            InputStream is = Mid.ins.getClass().getResourceAsStream(fileName);
            if (is != null) {
                result = true;
                is.close();

            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * When the app is hidden during an active game scene, the game is paused and the main menu
     * shown, so returning lands in the menu with Continue. Sounds stop in every case.
     */
    protected void hideNotify() {
        if (Game.playing || isActive()) {
            if (SC_DATA[curScene][0] == SC_TYPE_GAME) {
                pauseGame();
                setNextScene(SCENE_MAIN);
            }
        }
        Snd.stopAllSounds();
    }

    /**
     * If the app comes back still in a game scene, it switches to the main menu rather than
     * resuming directly.
     */
    protected void showNotify() {
        if (SC_DATA[curScene][0] == Menu.SC_TYPE_GAME) {
            setNextScene(SCENE_MAIN);
        }
    }

}
