import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shared framework under the ball game's MIDlet. */
public class FrameworkTest {
    @BeforeClass
    public static void startMid() throws Exception {
        Host.start("Mid");
    }

    @Test
    public void startUpGoesThroughLogosAndLoadingToTheLanguageList() throws Exception {
        Host.scene("language list", Menu.SCENE_LANG);
        assertEquals(2, FontText.getFontCng());
        assertNotNull(ChM.img[0]);
        assertNotNull(Game.imgBackground);
    }
}
