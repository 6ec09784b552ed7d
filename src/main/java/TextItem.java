/*
 * Menu item holding text that layout wraps to the owner's content width. The wrapped lines are
 * then drawn through the owner's paintTextLines. The text style, anchor and colours are set by the
 * constructors and setStyle; layout can then override the colours and mode for some owner menus.
 * Height is the line count times the font height, plus a margin that depends on mode.
 */
import javax.microedition.lcdui.Graphics;

// Definition for a text item used in menus
public class TextItem extends Item {
  public String text;

  // Rendering style
  protected byte anchor, style;

  protected byte mode = 0;
  protected int color = Gfx.getColor(16);
  protected int outlineColor = 0;

  protected String[] lines;

  public TextItem() {}

  public TextItem(int id) {
    this(id, Graphics.LEFT);
  }

  public TextItem(int id, int anchor) {
    this(id, anchor, 1);
  }

  /**
   * Defaults across the constructors are anchor LEFT and style 1.
   */
  public TextItem(int id, int anchor, int style) {
    this(Gfx.getText(id), anchor, style);
  }

  public TextItem(String text) {
    this(text, Graphics.LEFT);
  }

  public TextItem(String text, int anchor) {
    this(text, anchor, 1);
  }

  private TextItem(String text, int anchor, int style) {
    this.text = text;
    this.anchor = (byte) anchor;
    this.style = (byte) style;
  }

  public final void setStyle(byte mode, int color, int outlineColor) {
    this.mode = mode;
    this.color = color;
    this.outlineColor = outlineColor;
  }

  // --- Item implementation ---

  public void layout() {
    lines =
        Gfx.wrapText(text, Gfx.getFont(style), owner.contentWidth);

    // Color tweaks for particular menus
    if (owner.layoutType == 8)
      color = Gfx.getColor(17);

    // Applied at every layout, so these values replace any set earlier through setStyle.
    if (owner.screenId == 11) {
      color = Gfx.getColor(19);
      outlineColor = Gfx.getColor(20);
      mode = 0x02;
    }

    // Calculate on-screen height of the text item
    height = lines.length * Gfx.getFontHeight(style);
    switch (mode) {
      default:
        break;

      case 0x01:
        height += 2;
        break;

      case 0x02:
      case 0x03:
        height += 1;
        break;
    }
  }

  public void paint(Graphics g) {
    owner.paintTextLines(g, lines, style, anchor, mode, color, outlineColor);
  }
}
