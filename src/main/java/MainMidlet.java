import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{   
    public static MainMidlet instance;
    
    public MainMidlet()
    {
        super();
        instance = this;
        Display.getDisplay(this).setCurrent(new Class_e8());
    }
    
    public void startApp()
    {
        Class_53.var_1ec.showNotify();
    }
    
    public void pauseApp()
    {
        Class_53.var_1ec.hideNotify();
    }

    public void destroyApp(final boolean unconditional)
    {
        notifyDestroyed();
    }
}
