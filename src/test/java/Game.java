import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the real MIDlet once in MicroEmulator's Headless mode and drives it as a player would. */
final class Game {
    private static HG canvas;

    static synchronized HG start() throws Exception {
        if (canvas == null) {
            Thread host = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                    "--resizableDevice", "240", "320", "GameMIDlet", "--propertiesjad", "game.jad" }));
            host.setDaemon(true);
            host.start();
            waitFor(() -> HG.getCurrentScreen() != null);
            canvas = (HG) Display.getDisplay(HG.midlet).getCurrent();
        }
        return canvas;
    }

    interface Check {
        boolean holds();
    }

    static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 400; i++) {
            synchronized (HG.class) {
                if (check.holds()) {
                    return;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    static void frames(int n) throws Exception {
        int end = HG.ticks + 34 * n;
        waitFor(() -> HG.ticks >= end);
    }

    /** Presses and releases a game key given as its key code. */
    static void press(int code) throws Exception {
        canvas.keyPressed(code);
        frames(1);
        canvas.keyReleased(code);
        frames(1);
    }
}
