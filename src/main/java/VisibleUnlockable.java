import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An award. Its detail menu shows its icon even while it is locked; events count towards its goal.
 */
public final class VisibleUnlockable extends Unlockable {
    /** Awards are named by text 600 plus their id. */
    public static final int TEXT_BASE = 600;
    public final int goal;
    public int count;

    public VisibleUnlockable(int id, int goal) {
        // The name is text TEXT_BASE plus the id, so id 3 reads text 603.
        super(Gfx.getText(TEXT_BASE + id), id, (byte) 0);
        this.goal = goal;
    }

    public int getValue() {
        return goal;
    }

    public void paint(Graphics g, int x, int y) {
        paintIconAt(g, x, y, false, isUnlocked());
    }

    public void save(DataOutputStream out) throws IOException {
        super.save(out);
        // Written after the base fields, so load must read the base first and the count last.
        out.writeInt(count);
    }

    public void load(DataInputStream in) throws IOException {
        super.load(in);
        count = in.readInt();
    }
}
