/*
 * Menu item whose height is sprite 162's and which paints its card's icon centred across
 * Menu.itemWidth at Menu.drawY, passing the card's unlocked state.
 */
import javax.microedition.lcdui.Graphics;

/** A menu line showing an Unlockable's card icon, centred. */
public final class IconItem extends Item {
    private final Unlockable card;

    public IconItem(Unlockable card) {
        this.card = card;
    }

    public void layout() {
        height = Gfx.getSpriteHeight(162);
    }

    public void paint(Graphics g) {
        card.paintIconAt(g, Menu.drawX + (Menu.itemWidth - Gfx.getSpriteWidth(162)) / 2, Menu.drawY, true, card.isUnlocked());
    }
}
