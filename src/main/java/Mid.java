/*
 * Entry point that stores itself in a static field, shows a new Game when constructed, and passes
 * start, pause and destroy to Menu, setting Menu.stopThread before ending.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Mid extends MIDlet {
    
    
    public static MIDlet ins;
    
    public Mid() {
        super();
        // Assigned in the constructor, so ins is set before startApp runs.
        ins = this;
       Display.getDisplay(this).setCurrent(new Game());

    }
    
    protected void startApp() throws MIDletStateChangeException {
        Menu.instance.showNotify();
        
    }
    
    protected void pauseApp() {
        Menu.instance.hideNotify();
    }
    
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Menu.stopThread = true;
        notifyDestroyed();
        
    }
}
