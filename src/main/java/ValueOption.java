/*
 * Menu option that draws an icon sprite, given by params[2], to the left of its content. The
 * sprite 203 overlay is drawn only when params[6] is 0.
 */
import javax.microedition.lcdui.Graphics;

public final class ValueOption extends GameWorld {
  private int frame;
  private final int[] params;

  public ValueOption(int id, int type, int[] params) {
    super(id, 21, type);

    this.params = params;
    this.frame = this.params[2];
  }

  // --- Item implementation ---

  public final void layout() {
    super.layout();

    // Height is at least sprite 203's height plus 2.
    height = Math.max(height, Gfx.getSpriteHeight(203) + 2);
  }

  public final void paint(Graphics g) {
    int icoHeight = Gfx.getSpriteHeight(203);
    int guideHeight = Gfx.getSpriteHeight(1);
    // baseY is taken before drawY changes, so the icons stay centred on the original row.
    int baseY = Menu.drawY + Menu.itemHeight / 2;

    Menu.drawX += Gfx.getSpriteWidth(frame) + 5 + 5;
    Menu.itemWidth -= Gfx.getSpriteWidth(frame) + 5 + 5;

    // Determine the height of the widget
    if (icoHeight > guideHeight) {
      Menu.drawY += (icoHeight - guideHeight) / 2 + 1;
      Menu.itemHeight = guideHeight;
    }

    // Background graphics
    paintBackground(g);

    Gfx.drawSprite(g, Menu.drawX - 5, baseY, frame, 0,
        Graphics.RIGHT | Graphics.VCENTER);

    if (params[6] == 0)
      Gfx.drawSprite(g, Menu.drawX - 5, baseY, 203, 0,
          Graphics.RIGHT | Graphics.VCENTER);

    paintFrame(g);
  }

  protected final void paintValue(Graphics g, int x, int alignY, int value) {
    owner.paintLabel(g, text, 2,
        6, x, alignY, value, isFocused());
  }
}
