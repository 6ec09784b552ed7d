/*
 * Tests that drive the running game with key presses, pointer events and frame waits from Game,
 * checking the card collection, the deck editor, a deal from a short pool, EntityList slot
 * allocation and compaction, and the pool's filters. Game.start boots the game only on its first
 * call, so every test shares one running game and HG's static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardTest {
    /**
     * A detail menu is told apart by the current screen no longer being a PlayScreen; once that
     * holds, its first item's text is the title.
     */
    private static String detailTitle() throws Exception {
        Game.waitFor(() -> !(HG.getCurrentScreen() instanceof PlayScreen));
        return Game.text(HG.getCurrentScreen().getItem(0));
    }

    /**
     * True when any TextItem on the current menu contains the text anywhere, so a phrase inside a
     * longer line still matches; other item types are ignored.
     */
    private static boolean detailSays(String text) {
        Menu menu = HG.getCurrentScreen();
        for (int i = 0; i < menu.itemCount; i++) {
            Item item = menu.getItem(i);
            if (item instanceof TextItem && ((TextItem) item).text.indexOf(text) != -1) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theCollectionShowsStacksPilesAndCardDetails() throws Exception {
        Game.start();
        Game.choose("Cards");
        PlayScreen cards = (PlayScreen) HG.getCurrentScreen();
        assertEquals(6, cards.screenId);
        Game.press(Game.FIRE);
        assertEquals(2, cards.screenId);
        Game.closeHints();
        // Unlocked cards come first: the level, then the base, then the locked training level.
        Game.press(Game.LEFT_SOFT);
        assertEquals("Green Valley", detailTitle());
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        Game.frames(10);
        Game.press(Game.LEFT_SOFT);
        assertEquals("Scout", detailTitle());
        assertTrue(detailSays("10 to 30m"));
        assertTrue(detailSays("Two stars"));
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        Game.frames(10);
        Game.press(Game.FIRE);
        assertEquals("Training Hill", detailTitle());
        assertTrue(detailSays("still locked"));
        Game.press(Game.FIRE);
        // Back to the stack chooser, then out to the menus.
        Game.press(Game.RIGHT_SOFT);
        assertEquals(6, cards.screenId);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(9, HG.getCurrentScreen().screenId);
    }

    @Test
    public void theDeckEditorPlacesCardsByTypeAndKeepsTheDeck() throws Exception {
        Game.start();
        HG.setFlag(2);
        Game.choose("Deck");
        PlayScreen deck = (PlayScreen) HG.getCurrentScreen();
        assertEquals(3, deck.screenId);
        // Slot 4 starts empty; the steps below fill it, and the end checks that the kept deck
        // holds that same card object.
        assertNull(deck.tableau.get(4));
        Game.press(Game.DOWN);
        Game.frames(6);
        Game.press(Game.RIGHT);
        Game.frames(6);
        Game.press(Game.FIRE);
        assertEquals(1, deck.screenId);
        // The first stack holds only level cards, which the deck does not take.
        Game.press(Game.LEFT);
        Game.frames(12);
        assertEquals(2, deck.screenId);
        Game.press(Game.FIRE);
        Game.frames(8);
        // Firing on the level stack leaves the screen state at 2, because the deck takes no level
        // cards.
        assertEquals(2, deck.screenId);
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.DOWN);
        Game.frames(12);
        Game.press(Game.FIRE);
        assertEquals(4, deck.screenId);
        // The right key puts the card in hand back on its pile, where it can be taken again.
        Game.frames(6);
        Game.press(Game.RIGHT_SOFT);
        Game.frames(8);
        assertEquals(2, deck.screenId);
        Game.press(Game.FIRE);
        assertEquals(4, deck.screenId);
        Game.frames(6);
        Game.press(Game.FIRE);
        Game.frames(8);
        assertEquals(3, deck.screenId);
        assertEquals("Spare turns", deck.tableau.get(4).name);

        // A long press lifts the card out of its slot and sends it back to its stack.
        int step = field(deck, "slotWidth") + field(deck, "gapX");
        int x = field(deck, "originX") + step / 2 + step + field(deck, "slotWidth") / 2;
        // y skips the first row and the vertical gap, then adds half a slot height to reach the
        // second row's middle.
        int y = field(deck, "boardTop") + field(deck, "slotHeight") + field(deck, "gapY") + field(deck, "slotHeight") / 2;
        // Game.start returns the already running canvas here, needed for the pointer calls.
        HG canvas = Game.start();
        canvas.pointerPressed(x, y);
        Game.frames(16);
        canvas.pointerReleased(x, y);
        Game.frames(8);
        assertNull(deck.tableau.get(4));
        assertEquals(3, deck.screenId);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.frames(12);
        assertEquals(2, deck.screenId);
        Game.press(Game.FIRE);
        Game.frames(6);
        Game.press(Game.FIRE);
        Game.frames(8);
        assertEquals("Spare turns", deck.tableau.get(4).name);
        Game.press(Game.RIGHT_SOFT);
        Game.frames(2);
        assertEquals("Keep this deck", Game.text(HG.getCurrentScreen().getSelectedItem()));
        Game.press(Game.FIRE);
        assertEquals(9, HG.getCurrentScreen().screenId);
        assertEquals(5, HG.deck.size());
        assertSame(deck.tableau.get(4), HG.deck.get(4));
    }

    /**
     * Reads a private int field by reflection; getDeclaredField sees only fields declared on
     * PlayScreen itself, not inherited ones.
     */
    private static int field(PlayScreen screen, String name) throws Exception {
        java.lang.reflect.Field field = PlayScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(screen);
    }

    @Test
    public void aRandomDealFromTooFewCardsLeavesTheRestEmpty() throws Exception {
        Game.start();
        HG.setFlag(2);
        // The pool is groups 2 and 3 plus card 710; the asserts show only card 710 is dealt, into
        // slot 0, leaving slots 1 and 2 empty.
        EntityList few = HG.cardPool.filterByGroup(2);
        few.mergeFrom(HG.cardPool.filterByGroup(3));
        few.addElement(HG.cardPool.findById(710));
        PlayScreen deck = new PlayScreen(few, new EntityList(), 8192 | 512 | 6);
        // Switching screens holds the HG class lock, the same one Game.waitFor takes while reading
        // game state.
        synchronized (HG.class) {
            HG.setScreen(deck);
        }
        Game.press(Game.FIRE);
        assertEquals(1, deck.screenId);
        Game.press(Game.FIRE);
        assertEquals(3, deck.screenId);
        assertSame(HG.cardPool.findById(710), deck.tableau.get(0));
        assertNull(deck.tableau.get(1));
        assertNull(deck.tableau.get(2));
        synchronized (HG.class) {
            HG.exitScreen();
        }
    }

    private static EntityList list(Unlockable... cards) {
        EntityList list = new EntityList();
        for (Unlockable card : cards) {
            list.addElement(card);
        }
        return list;
    }

    @Test
    public void slotsAreFoundAndCompacted() throws Exception {
        Game.start();
        Unlockable a = new VisibleUnlockable(0, 1);
        Unlockable b = new VisibleUnlockable(1, 1);
        EntityList cards = list(a, null, b);
        // With cursor at -1 the first null, index 1, is handed out.
        cards.cursor = -1;
        assertEquals(1, cards.allocSlot());
        cards = list(a, b, null);
        cards.cursor = 2;
        assertEquals(2, cards.allocSlot());
        // With no free slot a new one goes in front and the mark follows its card.
        cards = list(a, b);
        cards.mark = 1;
        // In a full list the new slot is index 0, the size grows from 2 to 3, and mark moves from
        // 1 to 2 so it still points at b.
        assertEquals(0, cards.allocSlot());
        assertEquals(3, cards.size());
        assertEquals(2, cards.mark);
        assertSame(b, cards.get(cards.mark));

        cards = list(null, a, null, null);
        cards.mark = 1;
        cards.cursor = 3;
        // Compaction drops the three nulls, moves mark with a from 1 to 0, and cursor, which
        // pointed at a null, ends at -1.
        cards.compact();
        assertEquals(1, cards.size());
        assertSame(a, cards.get(0));
        assertEquals(0, cards.mark);
        assertEquals(-1, cards.cursor);

        cards = list(null, a, null, b);
        cards.cursor = 3;
        // removeEmpty also leaves cursor at -1 even though index 3 held b, which now sits at index
        // 1.
        cards.removeEmpty();
        assertEquals(2, cards.size());
        assertEquals(-1, cards.cursor);
    }

    @Test
    public void filtersSelectByGroupTypeFlagAndState() throws Exception {
        Game.start();
        EntityList pool = HG.cardPool;
        assertEquals(4, pool.filterByType(1).size());
        assertEquals(6, pool.filterByType(2).size());
        assertEquals(4, pool.filterByType(4).size());
        assertEquals(10, pool.filterByType(6).size());
        // Flag -1 cards start unlocked; flag 0 and -9 cards start locked.
        assertEquals(pool.filterByRange(-1).size(), pool.filterActive().size());
        assertEquals(3, pool.filterByRange(0).size());
        // Every card locked until a level rewards it is some level's reward.
        EntityList rewards = pool.filterByRange(-9);
        // Each type 1 card is cast to FoundationCard and its reward removed from the -9 list,
        // which must then be empty.
        for (int i = 0; i < pool.filterByType(1).size(); i++) {
            rewards.removeElement(pool.findById(((FoundationCard) pool.filterByType(1).get(i)).reward));
        }
        assertEquals(0, rewards.size());
        EntityList first = pool.filterByGroup(0);
        for (int i = 0; i < first.size(); i++) {
            assertEquals(0, first.get(i).kind);
        }
        assertEquals(3, first.size());
    }
}
