/*
 * Menu item that draws one sprite frame, and its height comes from the sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class Label extends Item {
  private int iconId;
  private byte align;

  /**
   * This constructor leaves iconId and align at 0, so the sprite is drawn at the left and top.
   */
  public Label() {}

  public Label(int iconId) {
    this.iconId = iconId;
    this.align = Graphics.HCENTER | Graphics.VCENTER;
  }

  // --- Item implementation ---

  public final void layout() {
    height = Gfx.getSpriteInfo(iconId, 0);
  }

  public final void paint(Graphics g) {
    int drawX, drawY = Menu.drawY;

    // RIGHT is tested before HCENTER, so RIGHT wins when both bits are set.
    if ((align & Graphics.RIGHT) != 0) {
      drawX = owner.contentRight;
    } else if ((align & Graphics.HCENTER) != 0) {
      drawX = owner.contentLeft + owner.contentWidth / 2;
    } else {
      // On the left edge (default)
      drawX = owner.contentLeft;
    }

    // Take the vertical align into account
    if ((align & Graphics.BOTTOM) != 0) {
      drawY += Menu.itemHeight;
    } else if ((align & Graphics.VCENTER) != 0) {
      drawY += Menu.itemHeight / 2;
    }

    // Paint the item
    Gfx.drawSprite(g, drawX, drawY, iconId, 0, align);
  }
}
