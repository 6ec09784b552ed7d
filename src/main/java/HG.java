import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and frame loop: the screen stack and its input, the level being played and
 * its states, settings, hints, awards and saving, and the 16.16 fixed-point helpers (65536 is 1.0,
 * 205887 is pi).
 */
public final class HG extends Canvas implements Runnable {
    /**
     * Set by GameMIDlet.startApp before the canvas is built.
     */
    public static MIDlet midlet;
    private static HG canvas;

    /** Milliseconds of game time; each frame adds 34. */
    public static int ticks;
    public static boolean resourcesLoaded;
    private static boolean started;
    private static boolean aborted;
    private static LoaderThread loader;

    /** Menus shown, the current one last. */
    private static Vector screens = new Vector();
    /** The menus under a running level, shown again when it ends. */
    private static Vector menusUnderLevel;

    /** The running level, or null. */
    public static GameConstants focusTarget;
    /** The level card being played. */
    public static FoundationCard selectedCard;
    private static boolean levelDone;
    private static int state;
    private static int mode;

    /** Every card, with its state. */
    public static EntityList cardPool = new EntityList();
    /** The player's deck of bases and cards, taken into each level. */
    public static EntityList deck = new EntityList();
    private static EntityList awards = new EntityList();
    /** The main (tutorial) level while the play menu is open. */
    public static Unlockable mainLevel;

    // Settings: var 0 vibration, 3 control mode (1 keys, 2 touch), 4 music and 5 sound volume.
    private static byte[] vars = new byte[16];
    private static int flags;
    private static boolean[] hintShown = new boolean[1024];
    private static Vector hints = new Vector();
    private static Menu hintMenu;
    private static int hintId = -1;
    /** Id of the level that Continue opens, -1 for none. */
    private static int savedLevel = -1;
    private static byte[] settingsData;

    // Input: game key codes are 2 up, 3 left, 4 right, 5 down, 6 fire, 9 and 10 the soft keys,
    // 12, 14, 18 and 20 the diagonals and 21 the node preview.
    private static boolean[] keyDown = new boolean[32];
    private static int[] keyTime = new int[32];
    private static int pointerState;
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerDown;
    private static int lastX;
    private static int lastY;
    private static int pressTime;
    private static Image shade;
    private static int shadeColor;

    public HG() {
        // Stored before the threads start, since refresh, isDemo and the loader's progress bar use
        // it.
        canvas = this;
        setFullScreenMode(true);
        // Full screen is set first so the size read is the full-screen size.
        Gfx.screenWidth = getWidth();
        Gfx.screenHeight = getHeight();
        // The loader builds the game while the frame loop, started next, draws its progress bar
        // until started is set.
        loader = new LoaderThread(0, 0, 0);
        loader.start();
        new Thread(this).start();
    }

    // --- Frame loop ---

    public void run() {
        while (!aborted) {
            long start = System.currentTimeMillis();
            if (started) {
                // Updates, painting and the input handlers all lock HG.class, so none sees a
                // half-updated frame.
                synchronized (HG.class) {
                    update();
                }
            }
            repaint();
            // serviceRepaints waits for paint, keeping one paint per frame.
            serviceRepaints();
            // Sleeps what is left of the 34 ms frame, at least 1 ms so other threads run; e.g. 30
            // ms of work sleeps 4.
            sleep(Math.max(1, 34 - (System.currentTimeMillis() - start)));
        }
    }

    private static void update() {
        ticks += 34;
        Menu top = getCurrentScreen();
        if (top instanceof PlayScreen && (top.screenId == 9 || focusTarget != null && focusTarget.cursor != null)) {
            // A card screen that asked for the menus, or whose base the level has taken, is done.
            exitScreen();
        } else if (top != null) {
            top.updateScroll();
        } else if (focusTarget != null) {
            updateInput();
            // Every held key goes to the level each frame, not only when pressed.
            for (int key = 0; key < keyDown.length; key++) {
                if (keyDown[key]) {
                    focusTarget.handleKeyPress(key, true, true);
                }
            }
            focusTarget.updateFrame();
            focusTarget.updateView();
        }
        // A new hint is taken only when none is shown; exitScreen sets hintId back to -1 when the
        // hint menu closes.
        if (hintId == -1 && hints.size() != 0) {
            hintId = ((Integer) hints.elementAt(0)).intValue();
            hints.removeElementAt(0);
            // Marked shown as it appears, so showHint never queues it again.
            hintShown[hintId] = true;
            hintMenu = Menu.createMenu(Gfx.getText(hintId), -1, 4101, 4101);
        }
    }

    protected void paint(Graphics g) {
        synchronized (HG.class) {
            Gfx.resetClip(g);
            // Until enterMode sets started, only the loading bar is drawn; e.g. progress 50 fills
            // half of a bar half the screen wide.
            if (!started) {
                Gfx.clearColor(g, 0);
                int w = Gfx.screenWidth / 2;
                g.setColor(0xffffff);
                g.drawRect(w / 2, Gfx.screenHeight / 2, w, 6);
                g.fillRect(w / 2, Gfx.screenHeight / 2, w * loader.progress / 100, 6);
                return;
            }
            if (focusTarget != null) {
                Gfx.clearColor(g, 0);
                focusTarget.paint(g);
            }
            for (int i = 0; i < screens.size(); i++) {
                Menu menu = (Menu) screens.elementAt(i);
                Gfx.resetClip(g);
                // Drawn bottom first so the current menu is on top; paintScreen runs only with no
                // level behind and a layout other than 3.
                if (focusTarget == null && menu.layoutType != 3) {
                    Menu.paintScreen(g, menu);
                }
                Menu.paintFrame(g, menu);
            }
            Menu top = getCurrentScreen();
            if (top != null) {
                Menu.paintScrollArrows(g, top);
            }
        }
    }

    /** Fills a box with a colour whose top byte is its opacity. */
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // Only one image is kept, rebuilt when size or colour changes, so boxes that differ
        // rebuild it each time.
        if (shade == null || shade.getWidth() != w || shade.getHeight() != h || shadeColor != argb) {
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }
            // true keeps the alpha byte, so the box blends with what is below.
            shade = Image.createRGBImage(pixels, w, h, true);
            shadeColor = argb;
        }
        g.drawImage(shade, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void refresh() {
        canvas.repaint();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // --- Loading, called by LoaderThread in this order ---

    public static void initialize() {
        // Defaults, overwritten when restoreState finds saved settings: key control, music and
        // sound at 50.
        vars[3] = 1;
        vars[4] = 50;
        vars[5] = 50;
        settingsData = readRecord(1);
    }

    /** The saved settings' format, or -1 when nothing is saved. */
    public static int getSavedState() {
        // The first byte of record 1 is its format; restoreState reads only format 0.
        return settingsData == null ? -1 : settingsData[0];
    }

    public static int getSavedArgument() {
        return settingsData == null ? 0 : settingsData.length;
    }

    public static boolean isAborted() {
        return aborted;
    }

    /** Reads the settings, flags, seen hints and the saved level. */
    public static void restoreState(int format, boolean abort, int length) {
        if (abort || format != 0) {
            return;
        }
        try {
            // Skips the format byte; fields are read in the order saveState writes them. A short
            // record ends in an ignored IOException, keeping what was read.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(settingsData, 1, length - 1));
            in.readFully(vars);
            flags = in.readInt();
            for (int i = 0; i < hintShown.length; i++) {
                hintShown[i] = in.readBoolean();
            }
            savedLevel = in.readInt();
        } catch (IOException e) {
        }
    }

    /** Loads the cards and awards with their saved states and the deck. */
    public static int prepareMode(int mode, int arg) throws IOException {
        cardPool = EntityList.load("/cards");
        awards = new EntityList();
        DataInputStream in = new DataInputStream(Gfx.openResource("/aw"));
        // A short count, then two shorts per award; Java evaluates arguments left to right, so
        // they are read in file order.
        for (int n = in.readShort(); --n >= 0;) {
            awards.addElement(new VisibleUnlockable(in.readShort(), in.readShort()));
        }
        in.close();
        byte[] data = readRecord(2);
        // Without a save the deck is the starting bases.
        deck = createUnits();
        if (data != null) {
            in = new DataInputStream(new ByteArrayInputStream(data));
            cardPool.readEntries(in);
            // Each list is followed by one byte that is skipped here.
            in.readByte();
            awards.readEntries(in);
            in.readByte();
            deck = cardPool.readEntries(in);
        }
        return -1;
    }

    public static void enterMode(int mode, int arg) {
        synchronized (HG.class) {
            // The first menu is pushed before started is set, so the first frame already has a
            // screen.
            setScreen(new Menu(9));
            started = true;
        }
    }

    public static void quit() {
        // Saved before the loop stops and the platform is told the app is gone.
        saveState();
        aborted = true;
        midlet.notifyDestroyed();
    }

    // --- Screens ---

    public static Menu getCurrentScreen() {
        return screens.size() == 0 ? null : (Menu) screens.lastElement();
    }

    public static boolean isActive() {
        return getCurrentScreen() != null;
    }

    /** Shows a menu over the current screen, laid out for it. */
    public static void setScreen(Menu menu) {
        // Laid out before it is pushed, so it is never painted unmeasured.
        menu.layout();
        screens.addElement(menu);
    }

    public static void exitScreen() {
        if (screens.size() == 0) {
            return;
        }
        Menu menu = (Menu) screens.lastElement();
        screens.removeElementAt(screens.size() - 1);
        // Closing the hint menu frees the slot for the next queued hint.
        if (menu == hintMenu) {
            hintMenu = null;
            hintId = -1;
        }
    }

    /** The id of the hint shown now, or -1. */
    public static int currentHintId() {
        return hintId;
    }

    public static boolean isPaused() {
        return hintId != -1;
    }

    public static boolean isDimmed() {
        return isActive();
    }

    /** The y that centres an icon of height h in the top bar. */
    public static int getHudY(int h) {
        return (Gfx.getSpriteHeight(23) - h) / 2;
    }

    /**
     * Runs a command of a menu item or soft key: 1 opens the screen param, 2 leaves the level, 3
     * the card collection, 4 the deck editor, 5 the play menu, 6 plays the level again, 7 the
     * main level, 8 continues the saved level, 16 keeps the edited deck and plays the level it was
     * checked for, 17 drops it, 4101 closes the current menu and 20490 pauses the level.
     */
    public static void sendCommand(int id, int param) {
        Menu top = getCurrentScreen();
        switch (id) {
        case 1:
            // Commands act on the menu that was current when they were sent.
            top.openScreen(param);
            break;
        case 2:
            exitLevel();
            break;
        case 3:
            setScreen(new PlayScreen(cardPool, 8192 | 256 | 1));
            break;
        case 4:
            // The editor works on a copy, so dropping it with 17 leaves the deck unchanged; param
            // is the level to play after keeping, -1 for none.
            setScreen(new PlayScreen(cardPool, deck.copy(), 8192 | 512 | 6));
            getCurrentScreen().screenParam = param;
            break;
        case 5:
            mainLevel = currentLevel();
            top.openScreen(10);
            break;
        case 6:
            exitLevel();
            // Playing again restores the menus under the level first, then starts the same card.
            applyCard(selectedCard);
            break;
        case 7:
            applyCard(currentLevel());
            break;
        case 8:
            applyCard((FoundationCard) cardPool.findById(savedLevel));
            break;
        case 16:
        case 17:
            // The first exitScreen uncovers the deck editor; its tableau is read before it is
            // closed too.
            exitScreen();
            top = getCurrentScreen();
            if (id == 16) {
                deck = ((PlayScreen) top).tableau.copy();
                // Empty slots are dropped before the deck is saved.
                deck.removeEmpty();
                saveState();
            }
            exitScreen();
            // top is the closed editor; its screenParam from command 4 says whether a level waits.
            if (id == 16 && top.screenParam != -1) {
                applyCard(selectedCard);
            }
            break;
        case 4101:
            exitScreen();
            break;
        case 20490:
            setQuit(true);
            break;
        default:
            break;
        }
    }

    public static void sendPointer(int x, int y, int kind) {
        pointerX = x;
        pointerY = y;
        pointerState = kind;
    }

    // --- Input ---

    private static int gameKey(int code) {
        switch (code) {
        case KEY_NUM1:
            return 12;
        case KEY_NUM3:
            return 14;
        case KEY_NUM7:
            return 18;
        case KEY_NUM9:
            return 20;
        case KEY_NUM0:
            return 21;
        // -6 and -7 are the common left and right soft key codes; other codes go through the game
        // actions.
        case -6:
            return 9;
        case -7:
            return 10;
        default:
            switch (canvas.getGameAction(code)) {
            case UP:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case DOWN:
                return 5;
            case FIRE:
                return 6;
            default:
                // 0 is an unmapped key, which keyEvent ignores.
                return 0;
            }
        }
    }

    protected void keyPressed(int code) {
        keyEvent(gameKey(code), false);
    }

    protected void keyRepeated(int code) {
        keyEvent(gameKey(code), true);
    }

    protected void keyReleased(int code) {
        int key = gameKey(code);
        synchronized (HG.class) {
            keyDown[key] = false;
            if (getCurrentScreen() == null && focusTarget != null) {
                focusTarget.handleKeyRelease(key);
            }
        }
    }

    private static void keyEvent(int key, boolean repeat) {
        // Keys before loading ends, and unmapped keys, are ignored.
        if (key == 0 || !started) {
            return;
        }
        synchronized (HG.class) {
            // A key press puts menus in key mode.
            pointerState = 1;
            if (!repeat) {
                // Repeats keep the held time running; only a fresh press restarts it.
                keyDown[key] = true;
                keyTime[key] = 0;
            }
            Menu top = getCurrentScreen();
            if (top != null) {
                if (!top.isKeyConsumed(key)) {
                    top.handleKey(key, repeat);
                }
            } else if (focusTarget != null && !repeat) {
                // The right soft key opens the pause menu when the level does not handle it.
                if (!focusTarget.handleKeyPress(key, false, false) && key == 10) {
                    setQuit(true);
                }
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        if (!started) {
            return;
        }
        synchronized (HG.class) {
            pointerDown = true;
            pointerState = 2;
            pointerX = lastX = x;
            pointerY = lastY = y;
            // The press time lets release tell a long press, over 500 ms of game time, from a tap.
            pressTime = ticks;
            Menu top = getCurrentScreen();
            if (top != null) {
                top.handlePointer(x, y, false, false);
            } else if (focusTarget != null) {
                focusTarget.handlePointer(x, y, true);
            }
        }
    }

    protected void pointerDragged(int x, int y) {
        if (!started) {
            return;
        }
        synchronized (HG.class) {
            pointerX = x;
            pointerY = y;
            Menu top = getCurrentScreen();
            if (top != null) {
                top.handleDrag(x, y, lastX, lastY);
            } else if (focusTarget != null) {
                focusTarget.handleDrag(x, y, lastX, lastY);
            }
            // Updated after the handlers, so they get the move since the previous event.
            lastX = x;
            lastY = y;
        }
    }

    protected void pointerReleased(int x, int y) {
        if (!started) {
            return;
        }
        synchronized (HG.class) {
            pointerDown = false;
            Menu top = getCurrentScreen();
            if (top != null) {
                top.handlePointer(x, y, true, ticks - pressTime > 500);
            } else if (focusTarget != null) {
                focusTarget.refreshCursor();
            }
        }
    }

    public static boolean isKeyDown(int key) {
        return keyDown[key];
    }

    public static int keyHeldTime(int key) {
        return keyTime[key];
    }

    /** Counts how long each key is held. */
    public static void updateInput() {
        for (int key = 0; key < keyDown.length; key++) {
            if (keyDown[key]) {
                // Adds one frame's 34 ms per held key.
                keyTime[key] += 34;
            }
        }
    }

    /** Forgets held keys, so a key that opened a screen does not act on the next. */
    public static void resetInput() {
        for (int key = 0; key < keyDown.length; key++) {
            keyDown[key] = false;
            keyTime[key] = 0;
        }
    }

    public static void clearSelection() {
        pointerState = 0;
    }

    /** 1 after a key, 2 after a pointer press. */
    public static int getPointerState() {
        return pointerState;
    }

    public static int getPointerX() {
        return pointerX;
    }

    public static int getPointerY() {
        return pointerY;
    }

    public static boolean isPointerDown() {
        return pointerDown;
    }

    /** 1 steers the jumper with keys, 2 by touch; touch menus start with nothing selected. */
    public static int controlMode() {
        return vars[3];
    }

    /** Levels show touch icons only where there is a pointer. */
    public static boolean isDemo() {
        return !canvas.hasPointerEvents();
    }

    // --- The level ---

    /** The main (tutorial) level is the first level card. */
    public static FoundationCard currentLevel() {
        return (FoundationCard) cardPool.filterByType(1).get(0);
    }

    /** The bases a player starts with, those unlocked from the start. */
    public static EntityList createUnits() {
        return cardPool.filterByType(2).filterByRange(-1);
    }

    public static EntityList getUnitsRoot() {
        return cardPool;
    }

    public static void applyCard(FoundationCard card) {
        selectedCard = card;
        // The menus are set aside, not dropped, so exitLevel can show them again; the level starts
        // with an empty stack.
        menusUnderLevel = screens;
        screens = new Vector();
        levelDone = false;
        mode = 6;
        state = 4;
        // Keys held as the level starts do not act in it.
        resetInput();
        focusTarget = new GameConstants(card);
        focusTarget.onEnter();
    }

    public static void exitLevel() {
        focusTarget = null;
        // Without saved menus the stack starts empty.
        screens = menusUnderLevel == null ? new Vector() : menusUnderLevel;
        menusUnderLevel = null;
        // The menu screen is read again, so its continue entries follow the save.
        Menu top = getCurrentScreen();
        if (top != null && !(top instanceof PlayScreen)) {
            top.loadScreen(top.screenId, top.screenParam, false);
        }
        mode = 0;
        state = 0;
        Gfx.setMusic(-1);
    }

    /** Each turn starts by choosing a base. */
    public static void beginTurn() {
        state = 4;
    }

    /** After each frame of play: a level waiting for a base, its last jumper gone, opens the base choice. */
    public static void endFrame() {
        // levelDone keeps the base choice from opening again after the end menu closes.
        if (state == 4 && !levelDone && getCurrentScreen() == null && focusTarget.cursor == null) {
            focusTarget.openNextScreen();
        }
    }

    /** The level ends once its end menu closes. */
    public static void closeScreen() {
        levelDone = true;
    }

    /** Opens the pause menu over the level. */
    public static void setQuit(boolean quit) {
        // Outside a level nothing opens.
        if (quit && focusTarget != null) {
            Menu menu = new Menu(12);
            setScreen(menu);
        }
    }

    public static int getState() {
        return state;
    }

    public static void setState(int s) {
        state = s;
    }

    /** 6 while a level is played. */
    public static int getMode() {
        return mode;
    }

    public static void setMode(int m) {
        mode = m;
    }

    /** Debug traces are off in this build. */
    public static void trace(int value) {
    }

    // --- Settings, flags and hints ---

    public static byte getVar(byte index) {
        return vars[index];
    }

    public static void setVar(byte index, int value) {
        // Stored as a byte: values above 127 wrap, e.g. 200 reads back as -56.
        vars[index] = (byte) value;
    }

    public static boolean hasFlag(int flag) {
        // Flags are the 32 bits of one int; Java masks the shift count to five bits, so flag 32 is
        // flag 0.
        return (flags & 1 << flag) != 0;
    }

    public static void setFlag(int flag) {
        flags |= 1 << flag;
    }

    /** Queues a hint unless it was shown before; hints show one after another. */
    public static void showHint(int id) {
        Integer hint = new Integer(id);
        // Duplicates are not queued; id must be below 1024.
        if (!hintShown[id] && !hints.contains(hint)) {
            hints.addElement(hint);
        }
    }

    /** True until the hint has been shown. */
    public static boolean hasPending(int id) {
        return !hintShown[id];
    }

    /** Drops the hints still waiting. */
    public static void clearHints() {
        hints.removeAllElements();
    }

    // --- Awards ---

    private static VisibleUnlockable award(int id) {
        return (VisibleUnlockable) awards.findById(id);
    }

    public static int awardGoal(int id) {
        return award(id).goal;
    }

    public static void unlockAward(int id) {
        if (!award(id).isUnlocked()) {
            award(id).unlock();
        }
    }

    /** An event that earns its award at once. */
    public static void recordEvent(int id) {
        unlockAward(id);
    }

    /** Counts towards an award, which unlocks when its goal is reached. */
    public static void recordEvent(int id, int amount) {
        VisibleUnlockable award = award(id);
        // The count keeps rising past the goal; unlockAward unlocks only an award still locked.
        award.count += amount;
        if (award.count >= award.goal) {
            unlockAward(id);
        }
    }

    /** Starts a run-based award's count again. */
    public static void resetAward(int id) {
        award(id).count = 0;
    }

    /** A newly unlocked card or award shows its detail menu. */
    public static void onUnlocked(Unlockable card) {
        if (card.isNew()) {
            setScreen(card.createDetailMenu());
        }
    }

    /** Whether saved game number n exists; 0 is the level that Continue opens. */
    public static boolean hasItem(int n) {
        // Only saved game 0 exists.
        return n == 0 && savedLevel != -1;
    }

    // --- Saving ---

    /** Marks the level being played as the one Continue opens. */
    public static void refreshState() {
        // Marked as the level starts; commitState clears it once the level is finished.
        savedLevel = selectedCard.id;
    }

    /** After a turn: a finished level is no longer continued. */
    public static void commitState() {
        // levelDone is set when the end menu closes, so only a finished level clears the Continue
        // entry.
        if (levelDone) {
            savedLevel = -1;
        }
        saveState();
    }

    /** Writes the settings (record 1) and the cards, awards and deck (record 2). */
    public static void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Format 0; restoreState skips any other.
            out.writeByte(0);
            out.write(vars);
            out.writeInt(flags);
            for (int i = 0; i < hintShown.length; i++) {
                out.writeBoolean(hintShown[i]);
            }
            out.writeInt(savedLevel);
            writeRecord(1, bytes.toByteArray());
            // The same stream is reused: reset empties it, so record 2 holds only the cards,
            // awards and deck.
            bytes.reset();
            cardPool.save(out);
            awards.save(out);
            deck.save(out);
            writeRecord(2, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    private static byte[] readRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("hg", true);
            try {
                // Record ids start at 1; a record not yet written reads as null.
                return store.getNumRecords() >= id ? store.getRecord(id) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(int id, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("hg", true);
        try {
            // Record ids follow the order records are added, so empty ones are added until id
            // exists.
            while (store.getNumRecords() < id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    // --- 16.16 fixed point ---

    public static int toFixed(int n) {
        return n << 16;
    }

    public static int toInt(int f) {
        return f >> 16;
    }

    public static int add(int a, int b) {
        return a + b;
    }

    public static int mul(int a, int b) {
        // The product goes through a long so it does not overflow; e.g. 131072 times 98304 (2
        // times 1.5) gives 196608, 3.0.
        return (int) ((long) a * b >> 16);
    }

    public static int div(int a, int b) {
        // E.g. 65536 over 131072 (1 over 2) gives 32768, 0.5; b of 0 throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    public static int mulDiv(int a, int b, int c) {
        return (int) ((long) a * b / c);
    }

    public static int ratio(int a, int b) {
        // Two whole numbers to a 16.16 fraction, e.g. 1 and 4 give 16384, 0.25.
        return (int) (((long) a << 16) / b);
    }

    public static int percent(int n) {
        return ratio(n, 100);
    }

    public static int sqrtFixed(int f) {
        // The root of a 16.16 value is 8.8; shifting by 8 brings it back to 16.16, e.g. 262144
        // (4.0) gives 512 << 8 = 131072, 2.0.
        return Gfx.sqrt(f) << 8;
    }

    public static int sin(int angle) {
        // The angle is 16.16 radians; the sine is computed in double and returned in 16.16.
        return (int) (Math.sin(angle / 65536.0) * 65536);
    }

    public static int cos(int angle) {
        return (int) (Math.cos(angle / 65536.0) * 65536);
    }

    /** Sine of whole degrees. */
    public static int angle(int degrees) {
        // Degrees to 16.16 radians with 205887 as pi: e.g. 90 gives 102943, whose sine is about
        // 65536.
        return sin((int) ((long) degrees * 205887 / 180));
    }

    public static int toDegrees(int angle) {
        // The result is 16.16 degrees: 102943 (pi/2) gives 5898211, just under 90.0.
        return (int) ((long) angle * 180 * 65536 / 205887);
    }

    /** The angle of (x, y) from the y axis, x positive to the right: 0 points along y. */
    public static int angleOf(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        double ax = Math.abs((double) x);
        double ay = Math.abs((double) y);
        // The smaller over the larger keeps r in 0 to 1, where the approximation holds.
        double r = Math.min(ax, ay) / Math.max(ax, ay);
        // atan for r in [0, 1], accurate to about 0.005 rad
        double a = r * (Math.PI / 4 + 0.273 * (1 - r));
        if (ax > ay) {
            // Nearer the x axis than the y axis: the angle from y is the complement.
            a = Math.PI / 2 - a;
        }
        if (y < 0) {
            // Pointing against y: mirrored so the angle runs up to pi.
            a = Math.PI - a;
        }
        // Negative x gives a negative angle, so the result runs from -pi to pi in 16.16.
        return (int) ((x < 0 ? -a : a) * 65536);
    }

    /** Eased (type 1) or straight move from a to b at step t of length. */
    public static int interpolate(int type, int a, int b, int t, int length) {
        // A zero or negative length goes straight to b, so there is no division by zero.
        if (length <= 0) {
            return b;
        }
        long f = ((long) t << 16) / length;
        if (type == 1) {
            // Smoothstep 3f² - 2f³ in 16.16; the >> 32 removes the two extra factors of 65536.
            // Halfway, f stays 32768.
            f = f * f * (3 * 65536 - 2 * f) >> 32;
        }
        return a + (int) ((b - (long) a) * f >> 16);
    }

    /** One less than the number of decimal digits. */
    public static int log10(int n) {
        int digits = 0;
        // E.g. 999 gives 2 and 1000 gives 3; the sign is not counted, so -50 gives 1.
        while ((n /= 10) != 0) {
            digits++;
        }
        return digits;
    }
}
