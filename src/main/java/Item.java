import javax.microedition.lcdui.Graphics;

// Definition for a menu item
public abstract class Item {
  public boolean visible = false;
  public boolean enabled = true;

  // Item's on-screen height
  public int height = 0;
  // Parent Menu instance of the Item
  public Menu owner;

  protected Item() {}

  public void layout() {}

  /**
   * Requires an owner; a null owner throws.
   */
  public final boolean isFocused() {
    return this == owner.getSelectedItem();
  }

  public boolean handleKey(int key) {
    return false;
  }

  public boolean handleTouch(int pointX) {
    return false;
  }

  public boolean handleDrag(int pointX) {
    return false;
  }

  /**
   * Returns true when the item handled activation; the base item does nothing.
   */
  public boolean apply() {
    return false;
  }

  public void paint(Graphics g) {}
}
