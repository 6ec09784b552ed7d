/*
 * Draws the icon sprite left-aligned at the menu row's current x, then moves Menu.drawX past its
 * width plus two pixels before the inherited text paint.
 */
import javax.microedition.lcdui.Graphics;

/** A text line led by an icon. */
public final class Badge extends TextItem {
    private final int icon;

    public Badge(String text, int icon) {
        super(text);
        this.icon = icon;
    }

    public void paint(Graphics g) {
        Gfx.drawSprite(g, Menu.drawX, Menu.itemCenterY, icon, 0, Graphics.LEFT | Graphics.VCENTER);
        Menu.drawX += Gfx.getSpriteWidth(icon) + 2;
        super.paint(g);
    }
}
