import javax.microedition.lcdui.Graphics;

// A generic game actor implementation
public abstract class Actor {
  protected GameConstants world;

  // Spatial coords
  public int posX;
  public int posY;
  public int posZ;

  /**
   * This constructor leaves the position at Java's zero defaults rather than going through
   * HG.toFixed.
   */
  public Actor(byte kind) {}

  public Actor() {
    posX = HG.toFixed(0);
    posY = HG.toFixed(0);
    posZ = HG.toFixed(0);
  }

  public final int distanceTo(Actor actor) {
    // Converts the differences to integers before squaring, so fractional distances are truncated.
    int dX = HG.toInt(posX - actor.posX);
    int dY = HG.toInt(posY - actor.posY);

    return Gfx.sqrt(dX * dX + dY * dY);
  }

  public void update() {}
  public void tick() {}

  public boolean collidesWith(SkiJumper jumper) {
    return false;
  }

  public void paintAt(Graphics g, int x, int y) {}

  public void paintShadow(Graphics g, int x, int y) {}
  public void paintOverlay(Graphics g, int x, int y) {}
}
