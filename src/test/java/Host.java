import org.microemu.app.Headless;

/** Runs a MIDlet of the built suite in MicroEmulator's headless mode, inside the test JVM. */
public class Host {
    /**
     * Game key codes as the device sends them.
     */
    public static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    /** Starts the MIDlet and waits for the first run's language list. */
    public static void start(String midlet) throws Exception {
        // Record stores live only in memory, so every run starts with no saved options or game;
        // the JAD supplies the suite properties.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "--propertiesjad", "target/qfairy.jad", midlet});
        scene("language list", Menu.SCENE_LANG);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            // A timeout fails the test with an AssertionError that names what it was waiting for.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    public static void scene(String what, int scene) throws Exception {
        // Scene changes get up to 20 seconds.
        waitFor(what, 20000, () -> Menu.curScene == scene);
    }

    /** A key press as the device sends it: down, a few frames, up. */
    public static void key(int code) throws Exception {
        Menu.instance.keyPressed(code);
        Thread.sleep(120);
        Menu.instance.keyReleased(code);
        Thread.sleep(60);
    }

    public static void keys(int... codes) throws Exception {
        for (int code : codes) key(code);
    }

    /** To the main menu; on the first run through the language list (English) and the sound question (Yes). */
    public static void toMenu() throws Exception {
        if (Menu.curScene == Menu.SCENE_LANG) {
            key(FIRE);
            scene("sound question", Menu.SCENE_SOUND_QUERY);
            key(FIRE);
        } else if (Menu.curScene != Menu.SCENE_MAIN) {
            Menu.setNextScene(Menu.SCENE_MAIN);
        }
        scene("main menu", Menu.SCENE_MAIN);
    }

    /** The text ids of the current list, top to bottom. */
    public static int[] items() {
        // curList holds pairs, with the text id at each even index.
        int[] ids = new int[Menu.curList.length / 2];
        for (int i = 0; i < ids.length; ++i) ids[i] = Menu.curList[i * 2];
        return ids;
    }

    /** Moves down the current list to the item with this text and selects it. */
    public static void choose(int text) throws Exception {
        for (int i = 0; Menu.curList[Menu.curItem * 2] != text; ++i) {
            // Gives up after itemCnt + 1 DOWN presses, once the list has wrapped.
            if (i > Menu.itemCnt) throw new AssertionError("no item " + text);
            key(DOWN);
        }
        key(FIRE);
    }
}
