import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** More games, under the hostage game's MIDlet: it ends the MIDlet, so it has a run of its own. */
public class MoreGamesTest {
    @Test
    public void moreGamesAsksTheDeviceToOpenTheSiteFromTheJadThenTheMidletEnds() throws Exception {
        final List<String> messages = new ArrayList<String>();
        // The listener is added before the start so the device's request message is caught.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Host.start("MainMidlet");
        Host.toMenu();
        Host.choose(Data.T_MENU_MORE);
        Host.waitFor("the MIDlet to end", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet));
        // The request carries the site address from the JAD.
        Host.waitFor("the site request", 5000, () -> messages.toString().contains("http://localhost/"));
    }
}
