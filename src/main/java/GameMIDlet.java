import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start class: shows HG's canvas, which loads and runs the game; HG.quit ends it. */
public final class GameMIDlet extends MIDlet {
    protected void startApp() {
        // startApp runs again after every pause; this check keeps a second canvas and frame loop
        // from starting.
        if (HG.midlet == null) {
            HG.midlet = this;
            Display.getDisplay(this).setCurrent(new HG());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        HG.saveState();
    }
}
