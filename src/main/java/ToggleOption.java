/*
 * Menu option that switches a game variable to a set value. Options with group 0 work alone;
 * options that share a non-zero group act as one choice among several.
 */
import javax.microedition.lcdui.Graphics;

public final class ToggleOption extends GameWorld {
  private byte index;
  private byte group;

  private byte value;

  public ToggleOption(int id, byte index, byte group, byte value) {
    super(id);

    this.index = index;
    this.group = group;
    this.value = value;
  }

  private boolean isOn() {
    return HG.getVar(index) == value;
  }

  // --- Item implementation ---

  public final boolean apply() {
    if (group == 0) {
      // Ungrouped: toggles the variable between 0 and value.
      HG.setVar(index, isOn() ? 0 : value);
    } else if (!isOn()) {
      HG.setVar(index, value);

      // Grouped: every other ToggleOption in the owner with this group but a different index gets
      // its variable set to 0. Selecting an option that is already on does nothing.
      for (int i = owner.itemCount; --i >= 0;) {
        if (!(owner.getItem(i) instanceof ToggleOption))
          continue;

        ToggleOption option = (ToggleOption) owner.getItem(i);

        if (option.group == group) {
          if (option.index != index)
            HG.setVar(option.index, 0);
        }
      }
    }

    return true;
  }

  public final void paint(Graphics g) {
    int iconWidth = Gfx.getSpriteWidth(2);

    paintBackground(g);
    Gfx.drawSprite(g, Menu.drawX + 5 + iconWidth / 2, Menu.itemCenterY,
        2, isOn() ? 1 : 0, Graphics.VCENTER | Graphics.HCENTER);

    // The drawing area is moved past the check icon so paintFrame draws beside it.
    Menu.drawX += iconWidth + 5;
    Menu.itemWidth -= iconWidth + 5;

    paintFrame(g);
  }
}
