import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit, under the ball game's MIDlet: it ends the MIDlet, so it has a run of its own. */
public class ExitTest {
    @Test
    public void exitAsksFirstNoGoesBackAndYesEndsTheMidlet() throws Exception {
        Host.start("Mid");
        Host.toMenu();
        Host.choose(Data.T_MENU_EXIT);
        Host.scene("exit question", Menu.SCENE_EXIT_QUERY);
        // SOFT_R answers no, and the MIDlet keeps running.
        Host.key(Host.SOFT_R);
        Host.scene("main menu", Menu.SCENE_MAIN);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Mid);

        Host.choose(Data.T_MENU_EXIT);
        Host.scene("exit question", Menu.SCENE_EXIT_QUERY);
        // FIRE answers yes, and the MIDlet ends.
        Host.key(Host.FIRE);
        Host.waitFor("the MIDlet to end", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof Mid));
    }
}
