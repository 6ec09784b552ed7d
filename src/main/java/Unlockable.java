/*
 * Base for rewards the player can unlock: it holds an id, a display name and its formatted label,
 * a kind that picks colours and icon sprite, a flag, and a three-value state. save and load
 * persist only the state byte; the stream constructor reads the id, kind and flag. unlock moves a
 * locked item to new and notifies HG; markSeen turns new into unlocked. createDetailMenu and the
 * paint helpers show the item differently for locked, unlocked and new.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Unlockable
{
    public final int id;
    public String label;
    public String name;
    public byte flag;
    public byte kind = 0;
    /**
     * Looks up the display name from the text table by id.
     */
    private Unlockable(final int id, final byte kind) {
        this(Gfx.getText(id), id, kind);
    }
    
    /**
     * RGB colour for each kind 0 to 3; any other kind gives 0.
     */
    public static int getLightColor(final int kind) {
        int color = 0;
        switch (kind) {
            default: {
                color = 0;
                break;
            }
            case 0: {
                color = 16777215;
                break;
            }
            case 1: {
                color = 12320767;
                break;
            }
            case 2: {
                color = 16768477;
                break;
            }
            case 3: {
                color = 16777147;
                break;
            }
        }
        return color;
    }
    
    /**
     * Darker partner of getLightColor with the same kind-to-index rule.
     */
    public static int getDarkColor(final int kind) {
        int color = 0;
        switch (kind) {
            default: {
                color = 0;
                break;
            }
            case 0: {
                color = 4210752;
                break;
            }
            case 1: {
                color = 4210848;
                break;
            }
            case 2: {
                color = 10485760;
                break;
            }
            case 3: {
                color = 10526720;
                break;
            }
        }
        return color;
    }
    
    public static int getIconInset() {
        // Left inset that centres an 88-pixel-wide area inside sprite 162; a 120-pixel sprite
        // gives 16.
        return (Gfx.getSpriteWidth(162) - 88) / 2;
    }
    
    /**
     * Reads an int id, a byte kind and a byte flag in that order; a flag of -1 starts the item
     * unlocked.
     */
    protected Unlockable(final DataInputStream dataInputStream) throws IOException {
        this(dataInputStream.readInt(), dataInputStream.readByte());
        this.flag = dataInputStream.readByte();
        if (this.flag == -1) {
            this.state = 1;
        }
    }
    
    public abstract int getValue();
    
    public void refresh() {
    }
    
    protected Unlockable(final String name, final int id, final byte kind) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.label = Gfx.formatLabel(name);
    }
    
    /**
     * Writes only the state; load reads back that one byte, so the two must stay in step.
     */
    public void save(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeByte(this.state);
    }
    
    // 0 = locked, 1 = unlocked, 2 = newly unlocked and not yet seen
    protected byte state = 0;
    
    public final boolean isUnlocked() {
        return this.state != 0;
    }
    
    public final boolean isNew() {
        return this.state == 2;
    }
    
    /**
     * An already unlocked item keeps its state, but HG.onUnlocked is still called on every call.
     */
    public final void unlock() {
        if (this.state == 0) {
            this.state = 2;
        }
        HG.onUnlocked(this);
    }
    
    public final void markSeen() {
        if (this.state == 2) {
            this.state = 1;
        }
    }
    
    public void load(final DataInputStream dataInputStream) throws IOException {
        this.state = dataInputStream.readByte();
    }
    
    public Menu createDetailMenu() {
        final Menu menu = new Menu();
        menu.layoutType = 3;
        menu.showArrow = false;
        menu.addItem(new TextItem(this.name, Graphics.HCENTER));
        menu.addItem(new Scale(8));
        // Subclasses of VisibleUnlockable show their icon even while locked.
        if (this.isUnlocked() || this instanceof VisibleUnlockable) {
            menu.addItem(new IconItem(this));
            menu.addItem(new Scale(12));
        }
        if (!this.isUnlocked()) {
            int textId = 0;
            // Flag -9 selects text 99; every other flag selects text 101.
            switch (this.flag) {
                case -9: {
                    textId = 99;
                    break;
                }
                default: {
                    textId = 101;
                    break;
                }
            }
            menu.addItem(new TextItem(textId, Graphics.HCENTER));
        }
        // All three command slots send command 4101.
        menu.leftCommandId = 4101;
        menu.fireCommandId = 4101;
        menu.rightCommandId = 4101;
        menu.rightCommandKind = 3;
        menu.leftCommandKind = -1;
        return menu;
    }
    
    public abstract void paint(final Graphics graphics, final int x, final int y);
    
    public final void paintIconAt(final Graphics graphics, final int x, final int y, final boolean isFocused, final boolean isActive) {
        graphics.translate(x, y);
        this.paintIcon(graphics, isFocused, isActive);
        graphics.translate(-x, -y);
    }
    
    public void paintIcon(final Graphics graphics, final boolean isFocused, final boolean isActive) {
        this.paintDefaultIcon(graphics, isFocused, isActive);
    }
    
    protected void paintDefaultIcon(final Graphics graphics, final boolean isFocused, final boolean isActive) {
        int x = 0;
        int y = 0;
        int spriteId = 0;
        if (this.isUnlocked()) {
            x = 0;
            y = 0;
            spriteId = 162 + this.kind;
        }
        else {
            Gfx.drawSprite(graphics, 0, 0, 155);
            x = 55;
            y = 54;
            spriteId = ((this.flag == -9) ? 197 : 198);
        }
        Gfx.drawSprite(graphics, x, y, spriteId);
    }
    
    protected final void paintNewMarker(final Graphics graphics, final int x, final int y) {
        if (this.state == 2) {
            // Draws the marker near the right edge of sprite 162, changing frame once every 100
            // ticks and cycling through sprite 154's frames.
            Gfx.drawSprite(graphics, x - Gfx.getSpriteWidth(154) / 4 + Gfx.getSpriteWidth(162), y + Gfx.getSpriteHeight(154) / 4, 154, HG.ticks / 100 % Gfx.getSpriteInfo(154, 2), Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
