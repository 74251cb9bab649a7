import org.microemu.app.Headless;

/** Runs a MIDlet of the built suite in MicroEmulator's headless mode, inside the test JVM. */
public class Host {
    public static void start(String midlet) {
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "target/qfairy.jad", midlet});
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(String what, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** A key press as the device sends it: down, one frame or more, up. */
    public static void key(int code) throws Exception {
        Menu.instance.keyPressed(code);
        Thread.sleep(120);
        Menu.instance.keyReleased(code);
        Thread.sleep(60);
    }

    public static void scene(String what, int scene) throws Exception {
        waitFor(what, 20000, () -> Menu.curScene == scene);
    }
}
