/*
 * Holds one loaded building's stats and draws its card. The card has a scrolling background, an
 * icon with per-variant overlay sprites, distance labels and a five-star rating row. The parse
 * step in EntityList fills the public fields straight from the stream, and it sets level from the
 * two distances. onTick enables the same overlay sprites that paintIcons draws for each variant:
 * 113/114 for variants 10–12 and 115/116 for 20/21. For an unlocked building, createDetailMenu
 * adds text and badge items built from note, the distances, style and rating.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// Definition for a building
public final class Building extends Unlockable {
  public int minDistance;
  public int maxDistance;
  public byte rating;
  public byte style;
  public int iconId, iconAlt;
  public byte variant;
  public int note;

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

  /**
   * Random start offset so different buildings' scrolling and sway animations are out of phase
   * with each other.
   */
  private int seed = Gfx.randomBelow(1000);
  public byte level;

  Building(DataInputStream in) throws IOException { super(in); }

  // --- Unlockable implementation ---

  public final Menu createDetailMenu() {
    // Locked buildings get only what the superclass menu adds.
    Menu m = super.createDetailMenu();

    if (isUnlocked()) {
      int descriptionId = -1;

      switch (style) {
        case 1:
          descriptionId = 216;
          break;

        case 2:
          descriptionId = 218;
          break;

        case 3:
          descriptionId = 215;
          break;

        case 4:
          descriptionId = 219;
          break;

        case 5:
          descriptionId = 217;
          break;

        default:
          break;
      }

      if (note != -1) {
        m.addItem(new TextItem(Gfx.getText(220)));
        m.addItem(new TextItem(Gfx.getText(note == -1 ? 221 : note)));
        m.addItem(new Scale(10));
      }

      // Distance range line: text 212, newline, minDistance, text 213, then maxDistance followed
      // by 'm'.
      m.addItem(new TextItem(Gfx.getText(212) + '\n' + minDistance +
          ' ' + Gfx.getText(213) + ' ' + maxDistance + 'm'));
      m.addItem(new Scale(10));
      m.addItem(new TextItem(Gfx.getText(214)));
      // descriptionId stays -1 when style is outside 1 to 5, and that value is still passed to
      // getText.
      m.addItem(new Badge(Gfx.getText(descriptionId), 173 + style));
      m.addItem(new Scale(10));
      m.addItem(new TextItem(Gfx.getText(206)));
      // The rating picks a text id counted up from 206, so rating 3 uses text 209.
      m.addItem(new Badge(Gfx.getText(206 + rating), 179));
    }

    return m;
  }

  public final int getValue() {
    // The value is the icon sprite's frame height.
    return Gfx.getSpriteHeight(iconId) /* frameHeight */;
  }

  public final void paint(Graphics g, int x, int y) {
    paintLabel(g, x, y + Gfx.getSpriteHeight(iconId) /* frameHeight */ / 2);
  }

  /**
   * Pixels by which the icon is taller than the 84-pixel card area, plus 2. For example, a
   * 100-pixel icon gives 100 + 2 - 84 = 18, and an icon of 84 or less gives 0.
   */
  public final int getOverflow() {
    int h = Gfx.getSpriteHeight(iconId) /* frameHeight */;
    return h > 84 ? h + 2 - 84 : 0;
  }

  public final void paintLabel(Graphics g, int x, int y) {
    // Draws the frame numbered half of sprite info 2 of the icon.
    paintIcons(g, x, y, Gfx.getSpriteInfo(iconId, 2) / 2);
  }

  public final void paintIcons(Graphics g, int x, int y, int frame) {
    Gfx.drawSprite(g, x, y, iconId, frame);

    // Each variant draws two overlay sprites at fixed frame offsets added to frame; variant 11
    // returns early and the others break, with the same effect.
    switch (variant) {
      default:
        break;

      case 10:
        Gfx.drawSprite(g, x, y, 113, frame + 16384);
        Gfx.drawSprite(g, x, y, 114, frame + 16387);
        break;

      case 11:
        Gfx.drawSprite(g, x, y, 113, frame + 16385);
        Gfx.drawSprite(g, x, y, 114, frame + 16388);
        return;

      case 12:
        Gfx.drawSprite(g, x, y, 113, frame + 16386);
        Gfx.drawSprite(g, x, y, 114, frame + 16389);
        break;

      case 20:
        Gfx.drawSprite(g, x, y, 115, frame + 16390);
        Gfx.drawSprite(g, x, y, 116, frame + 16392);
        break;

      case 21:
        Gfx.drawSprite(g, x, y, 115, frame + 16391);
        Gfx.drawSprite(g, x, y, 116, frame + 16393);
        break;
    }
  }

  public final void paintSecond(Graphics g, int x, int y, int frame) {
    Gfx.drawSprite(g, x, y, iconAlt, frame);
  }

  public final void onTick() {
    Gfx.setEnabled(iconId, true);
    Gfx.setEnabled(iconAlt, true);

    switch (variant) {
      default:
        break;

      case 10:
      case 11:
      case 12:
        Gfx.setEnabled(113, true);
        Gfx.setEnabled(114, true);
        break;

      case 20:
      case 21:
        Gfx.setEnabled(115, true);
        Gfx.setEnabled(116, true);
        break;
    }
  }

  public final void paintIcon(Graphics g, boolean isFocused, boolean isActive) {
    if (isActive) {
      // The angle argument goes from 0 to 359 once every 1500 ticks. It is scaled by (7 - rating)
      // * 2 in fixed point, so a lower rating gives a larger horizontal offset.
      int cloudOffset = HG
          .toInt(HG.mul(HG.mul(HG.toFixed(7 - rating), HG.toFixed(2)),
              HG.angle((HG.ticks + seed) * 360 / 1500 % 360)));

      // Background
      paintBackground(g);

      // Icons
      if (isUnlocked())
        paintLabel(g, cloudOffset + 55, 54 + getOverflow());

      // The clip is reset here because paintBackground narrowed it to the card area.
      Gfx.resetClip(g);
      drawFrame(g, isFocused, isActive);
    } else {
      super.paintIcon(g, isFocused, isActive);
    }
  }

  protected final void paintBackground(Graphics g) {
    // All background drawing is clipped to the 88x84 card area at (11, 12).
    g.setClip(11, 12, 88, 84);

    if (isUnlocked()) {
      // Scrolls a tiled image vertically, faster for higher levels
      int period = 8000 - 750 * level;
      int cloudHeight = Gfx.getSpriteHeight(166);

      // Scroll offset in 0..cloudHeight-1. Drawing starts one tile above it, so the top of the
      // clip is always covered. For example, with cloudHeight 40 and dY 10, tiles go at -30, 10
      // and 50 and cover 0..84.
      int dY = (((HG.ticks + seed) * cloudHeight) / period) % cloudHeight;
      for (int sY = dY - cloudHeight; sY < 84; sY += cloudHeight)
        Gfx.drawSprite(g, 11, sY + 12, 166);
    } else {
      Gfx.drawSprite(g, 11, 12, 153);
    }
  }

  protected final void drawFrame(Graphics g, boolean isFocused, boolean isActive) {
    super.paintDefaultIcon(g, isFocused, isActive);

    // Rating
    if (isUnlocked()) {
      Gfx.drawSprite(g, 54, 101, 168 + kind);

      if (isActive) {
        int starWidth = Gfx.getSpriteWidth(182);
        // The five stars are spread over 90 pixels. For example, starWidth 10 gives xGap (90 - 50)
        // / 4 = 10, and dX = 45 - 20 - 20 = 5, so the stars sit at x 14, 34, 54, 74 and 94,
        // centred on 54.
        int xGap = (90 - starWidth * 5) / (5 - 1);
        int dX = 45 - (starWidth + xGap);
        dX -= starWidth + xGap;

        int width = Gfx.getSpriteWidth(160);

        Gfx.drawSprite(g, 54, 101, 173 + style);
        // minDistance is drawn in the left 35-pixel slot. Sprite 160 is placed from the value
        // drawTextWidth returns; maxDistance is handled the same way in the slot starting at 69.
        Gfx.drawSprite(g, 5 + (Gfx.drawTextWidth(g,
                5 + (35 - width) / 2, 101, minDistance, Graphics.HCENTER | Graphics.VCENTER, 159) + 35) /
                2, 101, 160, 1, Graphics.HCENTER | Graphics.VCENTER);
        Gfx.drawSprite(g, 69 + (Gfx.drawTextWidth(g,
                69 + (35 - width) / 2, 101, maxDistance, Graphics.HCENTER | Graphics.VCENTER, 159) + 35) /
                2, 101, 160, 1, Graphics.HCENTER | Graphics.VCENTER);

        // Stars
        for (int i = 0; i < 5; i++) {
          // Filled stars up to the rating, then empty ones.
          Gfx.drawSprite(g, dX + 9, 121,
              (i < rating ? 179 : 182) + kind);
          dX += starWidth + xGap;
        }
      }
    }
  }
}
