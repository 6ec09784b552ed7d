import javax.microedition.lcdui.Graphics;

public final class Label extends Item {
  private int textId;
  private byte align;

  public Label() {}

  public Label(int textId) {
    this.textId = textId;
    this.align = 3;
  }

  // --- Item implementation ---

  public final void layout() {
    // Item height is taken from the icon's data, not from text metrics.
    height = Gfx.getSpriteInfo(textId, 0);
  }

  public final void paint(Graphics g) {
    int drawX, drawY = Menu.drawY;

    // Bit 8 means right, bit 1 means centre, and the default is left; bit 0x20 means bottom and
    // bit 2 means centre vertically.
    if ((align & 8) != 0) {
      drawX = owner.contentRight;
    } else if ((align & 1) != 0) {
      drawX = owner.contentLeft + owner.contentWidth / 2;
    } else {
      // On the left edge (default)
      drawX = owner.contentLeft;
    }

    // Take the vertical align into account
    if ((align & 0x20) != 0) {
      drawY += Menu.itemHeight;
    } else if ((align & 2) != 0) {
      drawY += Menu.itemHeight / 2;
    }

    // Paint the item
    Gfx.drawSprite(g, drawX, drawY, textId, 0, align);
  }
}
