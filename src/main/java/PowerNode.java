/*
 * Models a circular range node whose value depends on the cursor's distance, chained to other
 * nodes through parent and child links. computeValue stores a value and state that totalValue then
 * sums up the parent chain. update clears those results and the fade. tick advances the pulse,
 * sweep and fade counters that the three paint methods turn into an arrow, a link sprite and
 * pulsing rings.
 */
import javax.microedition.lcdui.Graphics;

public final class PowerNode extends Actor {

    public int radius;
    public int innerRadius;
    public int minValue;
    public int maxValue;
    public int chainId;
    public boolean active;
    public boolean selected;

    private int value;
    public int state;

    public PowerNode parent;
    public PowerNode child;

    private boolean fading;
    private int fadeTimer;
    private int pulsePhase;
    private int sweepPhase;

    static final int PHASE_MAX = 578;
    static final int FADE_MAX = 477;
    static final int SWEEP_MAX = 476;

    private PowerNode(int x, int y) {
        super((byte) 0);
        posX = x;
        posY = y;
    }

    /**
     * Reads config as follows: 0 and 1 are the position, 3 the radius, 5 the maximum, 6 the
     * minimum and 4 the chainId. The array needs at least seven entries.
     */
    public PowerNode(int[] config) {
        this(config[0], config[1]);
        radius = config[3];
        innerRadius = config[2];
        minValue = config[6];
        maxValue = config[5];
        chainId = config[4];
        // innerRadius is derived from radius, so the value read from config[2] above does not
        // survive.
        innerRadius = HG.div(radius, HG.toFixed(5));
    }

    /**
     * Clears only per-round results; active, selected and animation phases are left as they are.
     */
    public final void update() {
        value = 0;
        state = 0;
        fading = false;
        fadeTimer = 0;
    }

    public final boolean isInRange(Actor obj) {
        // The boundary is inclusive, and an inactive node is never in range.
        if (active && distanceTo(obj) <= HG.toInt(radius)) {
            return true;
        } else {
            return false;
        }
    }

    public final void startFade() {
        fading = true;
        fadeTimer = 0;
    }

    public final int computeValue() {
        if (!active) {
            return 0;
        }
        int dist = distanceTo(world.cursor);
        int inner = HG.toInt(innerRadius);
        int outer = HG.toInt(radius);
        if (dist <= inner) {
            value = maxValue;
            state = 2;
            return value;
        }
        if (dist <= outer) {
            // Interpolate from maxValue at the inner ring down to minValue at the outer ring
            int range = dist - inner;
            int totalRange = outer - inner;
            // Worked example: inner = 10, outer = 30, dist = 20, min 0, max 100 gives range 10,
            // totalRange 20 and value 100 * 10 / 20 = 50. totalRange cannot be zero here, because
            // dist <= inner already returned above.
            value = minValue + ((maxValue - minValue) * (totalRange - range)) / totalRange;
            // With the example above, range 10 is not below 20 / 2, so state is 0; state 1 means
            // the cursor is in the inner half of the band.
            state = range < totalRange / 2 ? 1 : 0;
            return value;
        }
        // Outside the outer ring, value and state keep what an earlier call stored until update
        // clears them.
        return 0;
    }

    public final int totalValue() {
        // Uses the values stored by the last computeValue on each node and does not recompute
        // them.
        return parent != null ? value + parent.totalValue() : value;
    }

    public final int chainLength() {
        // Counting stops at the first node whose chainId is 0, and that node still counts as 1.
        if (chainId == 0 || parent == null) {
            return 1;
        }
        return 1 + parent.chainLength();
    }

    public final void markSelected() {
        selected = true;
        if (parent != null) {
            parent.markSelected();
        }
    }

    public final void tick() {
        if (active) {
            // pulsePhase reaches 578 exactly (34 steps of 17) and wraps on the next step;
            // sweepPhase stops at 476 before wrapping.
            pulsePhase += 17;
            if (pulsePhase > PHASE_MAX) {
                pulsePhase = 0;
            }

            sweepPhase += 17;
            if (sweepPhase > SWEEP_MAX) {
                sweepPhase = 0;
            }
        }
        if (fading) {
            fadeTimer += 17;
            // fadeTimer goes 476 then 493, and is clamped to 477 so it stays there.
            if (fadeTimer >= FADE_MAX) {
                fadeTimer = FADE_MAX;
            }
        }
    }

    public final boolean collidesWith(Actor obj) {
        return false;
    }

    public final void paintAt(Graphics g, int camX, int camY) {
        if (active) {
            int arrowSize = Gfx.getSpriteHeight(32);
            // The arrow slides from arrowSize above camY at phase 0 down to camY at SWEEP_MAX,
            // then is lifted 5 more.
            int arrowY = camY + (arrowSize * sweepPhase) / SWEEP_MAX - arrowSize;
            int offsetY = arrowY - 5;
            Gfx.drawSprite(g, camX, offsetY, 32);
        }
    }

    public final void paintShadow(Graphics g, int camX, int camY) {
        if (active) {
            if (chainId == 0 || child == null) {
                Gfx.drawSprite(g, camX, camY, 31);
            } else {
                // Width grows with fadeTimer and is zero until startFade; for example, a width of
                // 40 with fadeTimer 238 gives 40 * 238 / 477 = 19.
                int width = (Gfx.getSpriteWidth(33) * fadeTimer) / FADE_MAX;
                Gfx.drawPart(g, camX, camY, 33, width);
            }
        }
    }

    public final void paintOverlay(Graphics g, int camX, int camY) {
        if (active) {
            int minRadius = 5;
            // The band moves outward from 5 to the scaled radius as pulsePhase rises. It thins
            // from six circles at phase 0 to one at PHASE_MAX.
            int outerRadius = minRadius + ((HG.toInt(HG.mul(radius, GameConstants.zoomFactor)) - minRadius) * pulsePhase) / PHASE_MAX;
            int innerRadius = (outerRadius - 1) - (minRadius * (PHASE_MAX - pulsePhase)) / PHASE_MAX;
            for (int i = outerRadius; --i >= innerRadius; ) {
                int idx = i - innerRadius;
                int total = outerRadius - innerRadius;

                int pulseColor = Gfx.blendColor(4878806, 6522582, pulsePhase, PHASE_MAX);
                // idx runs from the band's inner edge to its outer edge, so the colour shifts
                // across the band.
                int ringColor = Gfx.blendColor(6522582, pulseColor, idx, total);
                g.setColor(ringColor);
                // The bounding box has side 2i and is centred on camX and camY.
                g.drawArc(camX - i, camY - i, i << 1, i << 1, 0, 360);
            }
        }
    }
}
