import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A level card: its play field (power nodes, satellites, wind, view range), the rule it is won by, and
 * the card it unlocks when won.
 */
public final class FoundationCard extends Unlockable {
    /** Id of the card unlocked when the level is won. */
    public int reward;
    /** -1 always won, 0 money goal, 1 limited attempts, 2 every node. */
    public int mode;
    public int limit;
    public int descriptionId;
    public int variant;
    public int levelType;
    public int goal;
    public int viewRange;
    public int windX;
    public int windY;
    public int x;
    public int y;
    /** Power nodes, seven ints each, in PowerNode's order. */
    public int[][] powerSpecs;
    /** Satellites, five ints each, in Satellite's order. */
    public int[][] satelliteSpecs;
    /** The best money won on this level. */
    public int score;

    FoundationCard(DataInputStream in) throws IOException {
        super(in);
    }

    public int getValue() {
        return descriptionId;
    }

    public void paint(Graphics g, int x, int y) {
        paintIconAt(g, x, y, false, isUnlocked());
    }

    public void paintCard(Graphics g, int x, int y, int frameSprite, int iconSprite) {
        Gfx.drawSprite(g, x, y, frameSprite);
        Gfx.drawSprite(g, x, y, iconSprite, kind);
    }

    /** Keeps the best money and unlocks the reward card the first time. */
    public void applyReward(int money) {
        // Only a better result replaces the stored score; a lower money total leaves it as it was.
        score = Math.max(score, money);
        Unlockable card = HG.cardPool.findById(reward);
        // A reward id missing from the pool, or a card already unlocked, is left alone, so winning
        // again unlocks nothing twice.
        if (card != null && !card.isUnlocked()) {
            card.unlock();
        }
    }

    public void save(DataOutputStream out) throws IOException {
        super.save(out);
        // The score follows the base fields; load must read them back in the same order.
        out.writeInt(score);
    }

    public void load(DataInputStream in) throws IOException {
        super.load(in);
        score = in.readInt();
    }
}
