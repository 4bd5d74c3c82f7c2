/*
 * Ties the game screen to the MIDlet lifecycle: the constructor builds the screen and starts its
 * thread, startApp shows it, pauseApp hides it, and destroyApp stops the game and drops the
 * display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
public static byte[] buffer;
    public static GameScreen canvas; public static Display display;
    static { buffer = new byte[10240]; }
    
    public GameMidlet() {
        buffer[0] = 1;
        display = Display.getDisplay( this );
        try {
            canvas = new GameScreen(this);
            // The game thread starts here, before startApp has put the canvas on screen.
            GameScreen.gameThread.start();
        }
        catch ( Exception e ) { e.printStackTrace(); }
    }

    public final void startApp() {
        display.setCurrent (canvas);
        GameScreen.hidden = false;
    }
    
    public final void pauseApp() {
        if(canvas!=null)
            canvas.hideNotify();
        this.notifyPaused();
        GameScreen.hidden = true;
    }
    
    public final void destroyApp(boolean unconditional) {
        // The game is stopped only when the screen was built.
        if(canvas!=null)
        GameScreen.stopGame();
        canvas=null;
        if(display!=null)
            display.setCurrent(null);
        display=null;
        notifyDestroyed();
    }
    
    public final void quit() {
        // Goes through destroyApp, so the game is stopped and notifyDestroyed is called.
        this.destroyApp(false);
    }
    

}
