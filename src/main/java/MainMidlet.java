import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    // The game canvas shown on the display
    public static GameView game;
    // Shared byte buffer
    public static byte[] buffer = new byte[10*1024];
    public static Display display;

    public final void startApp() {
        display.setCurrent(game);
        GameView.hidden = false;
    }

    public final void pauseApp() {
        // game stays null when creating the GameView in the constructor threw, so pause and
        // destroy check it first.
        if (game != null) {
            game.hideNotify();
        }

        notifyPaused();
        GameView.hidden = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            GameView.stopGame();
        }
        game = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        // notifyDestroyed runs last, after cleanup and releasing the display, so quit performs the
        // full shutdown through destroyApp.
        notifyDestroyed();
    }

    public final void quit(){
        destroyApp(false);
    }

    public MainMidlet() {
        buffer[0] = 1;
        display = Display.getDisplay(this);
        try {
            game = new GameView(this);
            // start the game's thread
            GameView.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
