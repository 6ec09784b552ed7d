import javax.microedition.lcdui.Graphics;

/**
 * A menu button: a text line that sends its command to HG when activated. ToggleOption and
 * ValueOption build on it.
 */
public class GameWorld extends Item {
    /** The button's text; Menu compares it with texts to hide entries. */
    public String text;
    private final int command;
    private final int param;

    public GameWorld(int textId) {
        // A command of -1 means the button does nothing, and apply then returns false.
        this(textId, -1, -1);
    }

    public GameWorld(int textId, int command) {
        this(textId, command, -1);
    }

    public GameWorld(int textId, int command, int param) {
        this.text = Gfx.getText(textId);
        this.command = command;
        this.param = param;
        this.visible = true;
    }

    public void layout() {
        // The row is the style-2 font's height plus 4 pixels of padding.
        height = Gfx.getFontHeight(2) + 4;
    }

    public boolean apply() {
        // A button without a command sends nothing to HG and reports false.
        if (command == -1) {
            return false;
        }
        HG.sendCommand(command, param);
        return true;
    }

    public void paint(Graphics g) {
        paintBackground(g);
        paintFrame(g);
    }

    /** The highlight behind a focused button. */
    protected final void paintBackground(Graphics g) {
        if (isFocused()) {
            g.setColor(Gfx.getColor(21));
            g.fillRect(Menu.drawX, Menu.drawY, Menu.itemWidth, Menu.itemHeight);
        }
    }

    /** The button's text, centred in what is left of the row. */
    protected final void paintFrame(Graphics g) {
        boolean focused = isFocused();
        // A focused button uses colour 22 instead of 19 and passes 2 where an unfocused one passes
        // 0.
        owner.paintLabel(g, text, 2, Graphics.HCENTER | Graphics.VCENTER, focused ? 2 : 0,
                focused ? Gfx.getColor(22) : Gfx.getColor(19), Gfx.getColor(23), false);
    }
}
