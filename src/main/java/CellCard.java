import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A card held in the deck: its typeCode changes the level's rules and its factors change the
 * jumper's profile (SkiJumper.applyProfile), each a 16.16 fraction added to 1.
 */
public final class CellCard extends Unlockable {
    public int typeCode;
    public int startSpeed;
    public int runUpAccel;
    public int speedCap;
    public int brakeRate;
    public int takeoffScale;
    public int gravity;
    public int pitchAccel;
    public int pitchDrag;
    public int turnFactor;
    public int windFactor;
    public int maxRecovery;
    public int landingBrake;
    public int sizeBonus;
    public int valueBonus;
    public int factor;

    CellCard(DataInputStream in) throws IOException {
        super(in);
    }

    private CellCard(String name, int id, byte kind) {
        super(name, id, kind);
    }

    /**
     * A cell card's value is its effect's type code.
     */
    public int getValue() {
        return typeCode;
    }

    public void paint(Graphics g, int x, int y) {
        paintIconAt(g, x, y, false, isUnlocked());
    }

    public CellCard copy() {
        CellCard card = new CellCard(name, id, kind);
        card.flag = flag;
        card.state = state;
        // A new card's factor fields start at 0, so merging adds each factor onto zero and the
        // copy ends with the same values.
        card.merge(this);
        return card;
    }

    /** Takes the other card's effect and adds its factors to this card's. */
    public void merge(CellCard card) {
        // The effect is replaced, not combined: the last merged card's typeCode wins, while the
        // factors add up.
        typeCode = card.typeCode;
        startSpeed += card.startSpeed;
        runUpAccel += card.runUpAccel;
        speedCap += card.speedCap;
        brakeRate += card.brakeRate;
        takeoffScale += card.takeoffScale;
        gravity += card.gravity;
        pitchAccel += card.pitchAccel;
        pitchDrag += card.pitchDrag;
        turnFactor += card.turnFactor;
        windFactor += card.windFactor;
        maxRecovery += card.maxRecovery;
        landingBrake += card.landingBrake;
        sizeBonus += card.sizeBonus;
        valueBonus += card.valueBonus;
        factor += card.factor;
    }
}
