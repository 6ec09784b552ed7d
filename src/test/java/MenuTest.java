/*
 * Drives the game's Menu through the Game helper and checks screen navigation, selection movement,
 * scrolling of long text and the values that options store. Most tests call Game.start and then
 * act only through simulated keys, reading back screenId, the selected item's text and HG
 * variables. Tests that build their own Menu call layout, handleKey and paintItems inside a block
 * synchronized on HG.class, the lock these tests hold whenever they call into HG or a Menu
 * directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {
    @Test
    public void startsOnTheMainMenuAndNavigatesScreens() throws Exception {
        Game.start();
        Menu menu = HG.getCurrentScreen();
        // After start the current screen has id 9, and About and Options open ids 8 and 11; the
        // right soft key returns to id 9 each time.
        assertEquals(9, menu.screenId);
        // Without a save the continue entry is hidden.
        assertEquals("Play", Game.text(menu.getSelectedItem()));
        Game.choose("About");
        assertEquals(8, menu.screenId);
        assertTrue(Game.text(menu.getItem(0)).startsWith("(c) 2010"));
        assertEquals("1.0.0", Game.text(menu.getItem(3)));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(9, menu.screenId);
        // Going back leaves the selection on the entry that was chosen, not on the first entry.
        assertEquals("About", Game.text(menu.getSelectedItem()));
        Game.choose("Options");
        assertEquals(11, menu.screenId);
        // History holds an entry while Options is open and none after backing out of it.
        assertTrue(menu.hasMenuInHistory(0));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(9, menu.screenId);
        assertFalse(menu.hasMenuInHistory(0));
    }

    @Test
    public void selectionSkipsTextAndWraps() throws Exception {
        Game.start();
        // Text items sit at positions 0 and 2 and selectable entries at 1 and 3; layout must run
        // before the selection is read, and it puts the selection on Play, skipping the Title
        // text.
        Menu menu = new Menu();
        menu.addItem(new TextItem("Title"));
        menu.addItem(new GameWorld(300));
        menu.addItem(new TextItem("Note"));
        menu.addItem(new GameWorld(301));
        synchronized (HG.class) {
            menu.layout();
            assertEquals("Play", Game.text(menu.getSelectedItem()));
            // Key code 5 moves down and 2 moves up; moving down from Play passes over the Note
            // text and lands on Cards.
            menu.handleKey(5, false);
            assertEquals("Cards", Game.text(menu.getSelectedItem()));
            // Past the last item the selection wraps to the first selectable one.
            assertTrue(menu.handleKey(5, false));
            assertEquals("Play", Game.text(menu.getSelectedItem()));
            // Moving up from Play wraps to Cards, the last selectable item, and handleKey returns
            // true for the wrapping moves.
            assertTrue(menu.handleKey(2, false));
            assertEquals("Cards", Game.text(menu.getSelectedItem()));
            // A repeated key does not move between short items.
            menu.handleKey(2, true);
            assertEquals("Cards", Game.text(menu.getSelectedItem()));
        }
    }

    @Test
    public void longTextScrollsBeforeTheSelectionMoves() throws Exception {
        Game.start();
        Menu menu = new Menu();
        // Forty lines make a text item large enough that one down key leaves the selection on it.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            text.append("line ").append(i).append('\n');
        }
        menu.addItem(new TextItem(text.toString()));
        menu.addItem(new GameWorld(300));
        synchronized (HG.class) {
            menu.layout();
            assertTrue(menu.getSelectedItem() instanceof TextItem);
            menu.handleKey(5, false);
            assertTrue(menu.getSelectedItem() instanceof TextItem);
            // Capping the loop at 100 presses means a text item that never gives up the selection
            // fails the assert below instead of hanging the test.
            for (int i = 0; i < 100 && menu.getSelectedItem() instanceof TextItem; i++) {
                menu.handleKey(5, false);
            }
            assertEquals("Play", Game.text(menu.getSelectedItem()));
        }
    }

    @Test
    public void optionsChangeTheirValues() throws Exception {
        Game.start();
        Menu menu = HG.getCurrentScreen();
        Game.choose("Options");
        assertEquals(11, menu.screenId);
        Game.choose("Vibration");
        // Var 0 reads 1 once Vibration is chosen, and FIRE flips it to 0.
        assertEquals(1, HG.getVar((byte) 0));
        Game.press(Game.FIRE);
        assertEquals(0, HG.getVar((byte) 0));
        // Keys and Touch are a radio group on var 3.
        Game.choose("Touch");
        // FIRE on the already chosen Touch entry keeps var 3 at 2, while the entry above it stores
        // 1.
        assertEquals(2, HG.getVar((byte) 3));
        Game.press(Game.FIRE);
        assertEquals(2, HG.getVar((byte) 3));
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(1, HG.getVar((byte) 3));
        // The music slider moves in steps of 10 between 0 and 100.
        while (!(menu.getSelectedItem() instanceof Slider)) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.RIGHT);
        assertEquals(60, HG.getVar((byte) 4));
        // Eight more steps of 10 would reach 140, so the value stops at the maximum of 100.
        for (int i = 0; i < 8; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals(100, HG.getVar((byte) 4));
        Game.press(Game.LEFT);
        assertEquals(90, HG.getVar((byte) 4));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(9, menu.screenId);
    }

    @Test
    public void aSliderSnapsToItsStepsAndPaintsItsOwnValue() throws Exception {
        Game.start();
        Menu menu = new Menu();
        // The second slider takes var index -1 and is only laid out and painted, never dragged.
        Slider music = new Slider((byte) 4, 0, 120, 10, 0);
        menu.addItem(music);
        menu.addItem(new Slider((byte) -1, 0, 120, 10, 0));
        synchronized (HG.class) {
            byte volume = HG.getVar((byte) 4);
            menu.layout();
            // Half way along 0 to 120 in steps of 10 is 60.
            music.handleDrag(menu.contentLeft + menu.contentWidth / 2);
            assertEquals(60, HG.getVar((byte) 4));
            // Puts var 4 back to the value read before the drag.
            HG.setVar((byte) 4, volume);
            // Painting onto an offscreen 240 by 320 image only checks that paintItems completes
            // with both sliders laid out; no pixel is checked.
            menu.paintItems(Image.createImage(240, 320).getGraphics());
        }
    }
}
