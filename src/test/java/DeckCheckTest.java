/*
 * Checks the deck check that opens after firing a level card: with an empty slot it offers no way
 * to play and leaving returns to the collection, and once the fifth slot is filled, playing sets
 * the focus target to that level with the deck as its units.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeckCheckTest {
    /**
     * Exact match on an item's whole text, skipping Scale items.
     */
    private static boolean shows(String text) {
        Menu menu = HG.getCurrentScreen();
        for (int i = 0; i < menu.itemCount; i++) {
            Item item = menu.getItem(i);
            if (!(item instanceof Scale) && Game.text(item).equals(text)) {
                return true;
            }
        }
        return false;
    }

    /** Fires the first card of the collection's first pile, Green Valley, and waits for its deck. */
    private static PlayScreen playGreenValley() throws Exception {
        // Twenty frames after the press let the deck screen open; screenParam 2 and state 3 are
        // checked before the screen is returned.
        Game.press(Game.FIRE);
        Game.frames(20);
        PlayScreen deck = (PlayScreen) HG.getCurrentScreen();
        assertEquals(2, deck.screenParam);
        assertEquals(3, deck.screenId);
        return deck;
    }

    @Test
    public void aLevelCardOpensTheDeckCheckBeforeItsLevel() throws Exception {
        Game.start();
        HG.setFlag(2);
        Game.choose("Cards");
        PlayScreen cards = (PlayScreen) HG.getCurrentScreen();
        Game.press(Game.FIRE);
        Game.closeHints();
        playGreenValley();
        assertEquals("Green Valley", HG.selectedCard.name);
        // A slot is empty: no "Play with this deck"; leaving returns to the collection.
        Game.press(Game.RIGHT_SOFT);
        assertTrue(shows("Green Valley"));
        assertTrue(shows("The first real level: reach the money goal."));
        assertTrue(shows("Some slots of the deck are still empty."));
        assertFalse(shows("Play with this deck"));
        Game.choose("Leave without playing");
        // The same collection screen instance comes back, and the deck still has its four cards.
        assertSame(cards, HG.getCurrentScreen());
        assertEquals(4, HG.deck.size());

        // Fill the last slot with Spare turns from the fourth stack, then play with that deck.
        PlayScreen deck = playGreenValley();
        Game.press(Game.DOWN);
        Game.frames(6);
        Game.press(Game.RIGHT);
        Game.frames(6);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.frames(12);
        Game.press(Game.FIRE);
        Game.frames(6);
        Game.press(Game.FIRE);
        Game.frames(8);
        // The right soft key leaves the editor with all five slots filled, and the deck check's
        // selected item is then the play button.
        Game.press(Game.RIGHT_SOFT);
        assertEquals("Play with this deck", Game.text(HG.getCurrentScreen().getSelectedItem()));
        Game.press(Game.FIRE);
        assertNotNull(HG.focusTarget);
        assertEquals("Green Valley", HG.focusTarget.level.name);
        assertEquals(5, HG.deck.size());
        assertSame(deck.tableau.get(4), HG.deck.get(4));
        // assertEquals, so the units need only equal the deck, not be the same object.
        assertEquals(HG.deck, HG.focusTarget.units);
    }
}
