/*
 * MIDlet entry point that publishes itself through two static references, shows a new GameScreen,
 * and forwards start and pause to the Menu singleton's show and hide notifications.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{   
    public static MainMidlet instance;
    
    public MainMidlet()
    {
        super();
        // Assigned before the GameScreen is built, so code running during its construction can
        // already reach this MIDlet.
        instance = this;
        Mid.ins = this;
        Display.getDisplay(this).setCurrent(new GameScreen());
    }
    
    public void startApp()
    {
        Menu.instance.showNotify();
    }
    
    public void pauseApp()
    {
        Menu.instance.hideNotify();
    }

    public void destroyApp(final boolean unconditional)
    {
        notifyDestroyed();
    }
}
