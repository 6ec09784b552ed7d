/*
 * Checks state that lasts beyond one screen: the hint queue, progress saved and read back at a
 * restart, and card unlock, seen and score data written and read through EntityList. Hints are
 * queued with HG.showHint and dismissed with FIRE between frame steps. Restoring repeats the
 * restart order of initialize, restoreState and prepareMode. Direct calls into HG run inside
 * blocks synchronized on HG.class, while key presses and frame steps run outside them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void hintsShowOneAfterAnotherAndOnlyOnce() throws Exception {
        Game.start();
        synchronized (HG.class) {
            // 423 is queued twice yet appears once: after 423 and 424 are dismissed no hint is
            // showing and 423 is not pending.
            HG.showHint(423);
            HG.showHint(424);
            HG.showHint(423);
        }
        Game.frames(2);
        assertEquals(423, HG.currentHintId());
        assertTrue(HG.hasPending(424));
        Game.press(Game.FIRE);
        Game.frames(2);
        assertEquals(424, HG.currentHintId());
        Game.press(Game.FIRE);
        Game.frames(2);
        assertEquals(-1, HG.currentHintId());
        assertFalse(HG.hasPending(423));
        synchronized (HG.class) {
            HG.showHint(423);
            HG.showHint(425);
            // After clearHints no hint is showing, yet 425 is still pending and screen 9 is
            // current.
            HG.clearHints();
        }
        Game.frames(3);
        assertEquals(-1, HG.currentHintId());
        assertTrue(HG.hasPending(425));
        assertEquals(9, HG.getCurrentScreen().screenId);
    }

    @Test
    public void progressIsSavedAndReadBackAtTheNextStart() throws Exception {
        Game.start();
        synchronized (HG.class) {
            // Var 4, flag 5, the unlock of card 713 and the removal of deck entry 0 must all come
            // back after the restart below.
            HG.setVar((byte) 4, 30);
            HG.setFlag(5);
            HG.cardPool.findById(713).unlock();
            HG.exitScreen();
            HG.deck.removeElementAt(0);
            HG.selectedCard = (FoundationCard) HG.cardPool.findById(702);
            HG.refreshState();
            HG.saveState();

            // What LoaderThread does when the game starts again.
            HG.initialize();
            HG.restoreState(HG.getSavedState(), HG.isAborted(), HG.getSavedArgument());
            HG.prepareMode(0, 0);
        }
        assertEquals(30, HG.getVar((byte) 4));
        assertTrue(HG.hasFlag(5));
        assertTrue(HG.cardPool.findById(713).isNew());
        assertFalse(HG.cardPool.findById(712).isUnlocked());
        // The saved removal of entry 0 leaves 3 entries with card 711 at the front.
        assertEquals(3, HG.deck.size());
        assertSame(HG.cardPool.findById(711), HG.deck.get(0));
        // The main menu now offers to continue the saved level.
        Menu menu = HG.getCurrentScreen();
        synchronized (HG.class) {
            menu.openMenuScreen();
        }
        assertEquals("Continue", Game.text(menu.getSelectedItem()));
        Game.press(Game.FIRE);
        // FIRE on Continue makes card 702, the selectedCard when saving, current again; exitLevel
        // then leaves that level.
        assertSame(HG.cardPool.findById(702), HG.selectedCard);
        synchronized (HG.class) {
            HG.exitLevel();
        }
    }

    /**
     * Header bytes give the id high byte first, then a zero byte and a flag byte; for 701 they are
     * 0, 0, 2, 189, since 2 times 256 plus 189 is 701. A flag of -1 gives an unlocked card and 0 a
     * locked one.
     */
    private static FoundationCard card(int id, int flag) throws Exception {
        byte[] header = { (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id, 0, (byte) flag };
        return new FoundationCard(new DataInputStream(new ByteArrayInputStream(header)));
    }

    @Test
    public void cardStatesRoundTripByIdAndUnknownIdsAreSkipped() throws Exception {
        Game.start();
        synchronized (HG.class) {
            FoundationCard open = card(701, -1);
            FoundationCard locked = card(702, 0);
            assertTrue(open.isUnlocked());
            assertFalse(open.isNew());
            // markSeen leaves a locked card locked; unlock followed by exitScreen makes it new,
            // while unlocking an already open card does not.
            locked.markSeen();
            assertFalse(locked.isUnlocked());
            locked.unlock();
            HG.exitScreen();
            assertTrue(locked.isNew());
            open.unlock();
            assertFalse(open.isNew());
            locked.score = 1234;

            EntityList saved = new EntityList();
            saved.addElement(open);
            saved.addElement(locked);
            // Card 999 has no match among the known cards, so readEntries skips it and returns 2
            // entries.
            saved.addElement(card(999, 0));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            saved.save(new DataOutputStream(bytes));

            EntityList known = new EntityList();
            FoundationCard locked2 = card(702, 0);
            FoundationCard open2 = card(701, 0);
            known.addElement(locked2);
            known.addElement(open2);
            // Saved records are matched to known cards by id, not by position: open2 comes first
            // although it was added second, and each card takes the unlock, new and score data of
            // its saved twin.
            EntityList read = known.readEntries(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            assertEquals(2, read.size());
            assertSame(open2, read.get(0));
            assertTrue(open2.isUnlocked());
            assertFalse(open2.isNew());
            assertTrue(locked2.isNew());
            assertEquals(1234, locked2.score);
            locked2.markSeen();
            assertTrue(locked2.isUnlocked());
            assertFalse(locked2.isNew());
        }
        // No level was entered here, so no focus target is set.
        assertNull(HG.focusTarget);
    }
}
