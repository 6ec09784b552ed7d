/*
 * Menu slider bound to a game variable through HG.getVar and HG.setVar. With a negative source it
 * keeps its own value instead. Keys, taps and drags all pass through setValue, which clamps the
 * value, stores it and, for sources 4 and 5, calls Gfx.setAttr when the variable changed. paint
 * draws the value as a percentage and places the knob along the track in proportion.
 */
import javax.microedition.lcdui.Graphics;

// A simple slider item
public final class Slider extends Item {
  // Value binding data
  private byte source;

  // Value bounds
  private int min;
  private int max;

  // Value bound steps
  private int step;
  private int steps;

  private int value;

  private Slider() {}

  public Slider(byte varId, int min, int max, int step, int steps) {
    this.visible = true;

    if (steps == 0) {
      // Whichever of step or steps is 0 is derived from the other. For example, 0..100 with step
      // 10 gives steps 10, and with steps 4 gives step 25.
      steps = (max - min) / step;
    } else {
      step = (max - min) / steps;
    }

    this.source = varId;

    this.min = min;
    this.max = max;

    this.step = step;
    this.steps = steps;
  }

  // --- Item implementation ---

  public final void layout() {
    this.height = Gfx.getFontHeight(2);
    this.height += Math.max(Gfx.getFontHeight(
        2), Gfx.getSpriteHeight(1));
  }

  public final boolean handleKey(int key) {
    int newValue, oldValue;
    // Key 3 lowers the value by step and key 4 raises it, each clamped to min or max.
    newValue = oldValue = source >= 0 ? HG.getVar(source) : value;

    switch (key) {
      case 3:
        newValue -= step;

        if (newValue < min)
          newValue = min;

        break;

      case 4:
        newValue += step;

        if (newValue > max)
          newValue = max;

        break;

      default:
        break;
    }

    // Update the value
    if (oldValue != newValue)
      setValue(newValue);

    return false;
  }

  public final boolean handleTouch(int pointX) {
    return handleDrag(pointX);
  }

  public final boolean handleDrag(int pointX) {
    // Example: contentLeft 10, contentWidth 200 and pointX 112 give 51 percent, so 0..100 gives
    // 51, which rounds with step 10 to (51 + 5) / 10 * 10 = 50.
    int percent = (pointX - owner.contentLeft) * 100 / owner.contentWidth;

    // Make sure value stays within bounds
    if (percent < 0) {
      percent = 0;
    } else if (percent > 100) {
      percent = 100;
    }

    int newValue = (max - min) * percent / 100 + min;

    // Align value to step bounds
    if (step > 1)
      newValue = (newValue + step / 2) / step * step;

    // Update the value of the bound variable
    setValue(newValue);

    return false;
  }

  // Stores the value and applies it to the bound variable
  private void setValue(int newValue) {
    if (newValue > max)
      newValue = max;
    if (newValue < min)
      newValue = min;

    final int soundSelected = (Gfx.roll(9) ?
        9 : 11);

    value = newValue;

    // Unbound slider: only the local value is kept.
    if (source < 0)
      return;

    final byte varOld = HG.getVar(source);

    // Update the bound variable
    HG.setVar(source, newValue);

    // Don't bother if the same value was set
    if (newValue == varOld)
      return;

    switch (source) {
      case 4:
        Gfx.setAttr(source, !owner.hasMenuInHistory(9) ? 3 : 1);
        break;

      case 5:
        Gfx.setAttr(source, soundSelected);
        break;

      default:
        break;
    }
  }

  public final void paint(Graphics g) {
    final int SLIDER_WIDTH = Gfx.getSpriteWidth(4);

    Menu.itemCenterY = Menu.drawY;

    // Paint current slider value on top
    final int sliderValue = 100 * ((source >= 0 ? HG.getVar(source) : value) - min) / (max - min);

    owner.paintCenteredText(g, new StringBuffer().append(String.valueOf(sliderValue)).
            append("%").toString(), 2, 17, (
            isFocused() ? 2 : 0), (isFocused() ?
            Gfx.getColor(22) : Gfx.getColor(19)),
        Gfx.getColor(23), Menu.itemCenterY);

    Menu.drawY += Gfx.getFontHeight(2);

    int lineHeight = Math.max(Gfx.getFontHeight(
        2), this.height - Gfx.getFontHeight(2));

    final int sliderMax = owner.contentWidth - SLIDER_WIDTH;
    // The knob centre moves over contentWidth minus the knob width. For example, width 200 and
    // knob 20 at 25 percent give 10 + 45 = 55.
    final int sliderDx = SLIDER_WIDTH / 2 + sliderMax * sliderValue / 100;

    // Outline selection
    if (isFocused()) {
      Gfx.resetClip(g);

      final int TILE_WIDTH = Gfx.getSpriteWidth(1);
      for (int i = 0; i < Gfx.screenWidth; i += TILE_WIDTH)
        Gfx.drawSprite(g, i, Menu.drawY, 1);
    }

    // Paint slider track
    final int CENTER_OFFSET = lineHeight / 2;

    Gfx.drawPanel(g, Menu.drawX, Menu.drawY + CENTER_OFFSET, Menu.itemWidth,
        3);

    Gfx.drawSprite(g, Menu.drawX + sliderDx, Menu.drawY + CENTER_OFFSET, 4, isFocused() ? 0 : 1);
  }
}
