/*
 * Expanding ring effect: it ages by 17 per tick and removes itself at 600, and each paint draws a
 * band of circles whose outer radius grows from 5 toward the zoomed radius while the band thins
 * from six circles to one.
 */
import javax.microedition.lcdui.Graphics;

public final class SplashRing extends Actor {

    private int radius, age;

    public SplashRing(int x, int y, int radius) {
        super((byte) 0);
        this.radius = radius;
        posX = x;
        posY = y;
    }

    public final void tick() {
        age += 17;
        if (age >= 600) {
            world.removeObject(this);
        }
    }

    public final void paintOverlay(Graphics g, int correctedX, int correctedY) {
        int size = HG.toInt(HG.mul(radius, GameConstants.zoomFactor));
        int startR = 5 + (size - 5) * age / 600;
        int innerR = startR - 1 - 5 * (600 - age) / 600;
        int r = startR;
        while (--r >= innerR) {
            g.setColor(Gfx.blendColor(6522582, Gfx.blendColor(4878806, 6522582, age, 600), r - innerR, startR - innerR));
            g.drawArc(correctedX - r, correctedY - r, r << 1, r << 1, 0, 360);
        }
    }
}
