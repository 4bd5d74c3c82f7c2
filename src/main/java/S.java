/*
 * Acts as the MIDlet entry point: it builds the game and starts its thread, shows the game on
 * start, and flips MrGame.p_paused as the app is paused or resumed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet
{
    public static MrGame p_mrgame;
    public static MIDlet p_midlet;
    public static Display p_display;

    public static byte extraHeap[]  = new byte[10 * 1024];

    public final void startApp()
    {
        p_display.setCurrent(p_mrgame);
        MrGame.p_paused = false;
    }

    public final void pauseApp()
    {
        if(p_mrgame != null)
            p_mrgame.hideNotify();

        notifyPaused();
        MrGame.p_paused = true;
    }

    public final void destroyApp(boolean unconditional)
    {
        // The null checks here and in pauseApp cover a MrGame constructor that threw.
        if(p_mrgame != null)
            MrGame.p_exitMrgame();
        p_mrgame = null;

        if(p_display != null)
            p_display.setCurrent(null);
        p_display = null;

        notifyDestroyed();
    }

    public final void exit()
    {
        // Passes false, but destroyApp still tears everything down.
        destroyApp(false);
    }

    public S()
    {
        extraHeap[0] = 1;
        p_midlet = this;
        p_display = Display.getDisplay(this);
        try
        {
            p_mrgame = new MrGame(this);
            // The thread starts here, before startApp shows the game.
            MrGame.p_thread.start();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
