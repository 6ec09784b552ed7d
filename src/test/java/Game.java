import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the real MIDlet once in MicroEmulator's Headless mode and drives it as a player would. */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static HG canvas;

    static synchronized HG start() throws Exception {
        if (canvas == null) {
            // With record stores kept in memory, every test JVM starts without saved game data.
            Thread host = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
                    "--resizableDevice", "240", "320", "GameMIDlet", "--propertiesjad", "game.jad" }));
            // A daemon thread, so the emulator does not keep the JVM alive after the tests end.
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
        // Polls 800 times at 25 ms, so any wait fails after about 20 seconds.
        for (int i = 0; i < 800; i++) {
            // The check reads game state under the same lock the tests use for screen changes.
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
        // One frame is counted as 34 ticks, so frames(10) waits for 340 ticks. An aborted game
        // ends the wait early.
        int end = HG.ticks + 34 * n;
        waitFor(() -> HG.ticks >= end || HG.isAborted());
    }

    /** Presses and releases a key given as its MIDP key code. */
    static void press(int code) throws Exception {
        canvas.keyPressed(code);
        frames(1);
        canvas.keyReleased(code);
        frames(2);
    }

    static void hold(int code, int frames) throws Exception {
        canvas.keyPressed(code);
        frames(frames);
        canvas.keyReleased(code);
        frames(1);
    }

    /** Closes the hint boxes that are showing or about to show. */
    static void closeHints() throws Exception {
        frames(12);
        // More hints can follow each other, so FIRE is pressed until none remains.
        while (HG.currentHintId() != -1) {
            press(FIRE);
            frames(2);
        }
    }

    /** Moves the selection of the current menu down to the button with this text and fires it. */
    static void choose(String text) throws Exception {
        // Gives up after 20 steps down, so a missing button fails instead of looping forever.
        for (int i = 0; i < 20; i++) {
            Item item = HG.getCurrentScreen().getSelectedItem();
            if (item instanceof GameWorld && ((GameWorld) item).text.equals(text)) {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no button " + text);
    }

    static String text(Item item) {
        // Any item that is neither a GameWorld nor a TextItem throws ClassCastException.
        return item instanceof GameWorld ? ((GameWorld) item).text : ((TextItem) item).text;
    }
}
