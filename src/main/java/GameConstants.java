/*
 * Runs one level of a launching game. The constructor builds the playfield from the level's power
 * node and satellite specs and applies the player's cards to it. Each turn then moves through the
 * integer state kept by HG.getState(): selectBase enters state 6, commitCursor launches into state
 * 7, where updateFrame checks colliders and whether the current tile was reached, then state 8 or
 * 9 leads to finishTurn. finishTurn either opens the result menu or starts a camera move in state
 * 2 or 3 that ends in restart. The objects vector and the tiles, satellites and colliders vectors
 * drawn from it are shared by updateFrame, paint and removeObject, and viewX and viewY are the
 * camera that screenX, screenY, worldX and worldY convert against. updateLayout sets bottomY,
 * maxViewX and margin, and onEnter calls it before play begins.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameConstants {
    /**
     * Scale between world and screen units: screenX and screenY pass offsets from the camera
     * through HG.mul with it, and worldX and worldY pass screen offsets through HG.div with it.
     * paint and paintGrid apply it the same way for parallax layers, walls and tree offsets.
     */
    public static final int zoomFactor;
    public static final int baseScale;
    /**
     * Largest change that updateView makes to tilt per call in state 7 while easing toward the
     * cursor's lean input; it is set once in the static block.
     */
    private static final int moveSpeed;
    /**
     * Every actor in the world, registered through addObject. updateFrame reorders it each frame
     * by posZ and posY so that the loops in paint, which run from the end, draw in depth order.
     * Actors must leave through removeObject so that the three filtered vectors stay in step with
     * it.
     */
    private Vector objects;
    /**
     * Power nodes in spec order, filled once by the constructor. Index order is play order:
     * updateActiveTile takes the first unselected one, and a chain link always points from a lower
     * index to a higher one.
     */
    private Vector tiles;
    /**
     * Satellites, kept apart for the off-screen indicators in paintOverlay and for the first-time
     * hint in onEnter.
     */
    private Vector satellites;
    /**
     * Every tile and satellite, the set that state 7 tests against the flying cursor each frame.
     */
    private Vector colliders;
    public FoundationCard level;
    /**
     * Cards and bases the player holds for this level. removeUnit shrinks it after turns, and
     * finishTurn ends the level once no type 2 entry is left.
     */
    public EntityList units;
    /**
     * Copy of units taken before card 95 is replaced and before any unit is removed, so the win
     * awards can compare the starting hand with what is left.
     */
    private EntityList startUnits;
    /**
     * Base chosen for the current turn. finishTurn clears it, so the next restart goes to state 4
     * instead of handing out a new jumper. Its kind and note also scale the payout in state 8.
     */
    private Building selectedBase;
    /**
     * Base used last. selectBase compares against it so that retrying with the same base keeps the
     * saved takeoff marker.
     */
    private Building lastBase;
    public SkiJumper cursor;
    /**
     * Cursor position at the last takeoff. State 6 paints sprite 52 there while savedY is
     * non-zero, a hit resets both coordinates to zero, and state 5 pans the cursor from the origin
     * toward this point.
     */
    private int savedX;
    private int savedY;
    /**
     * Counts up by 34 a frame in state 5 and sets the pan ratio panTimer/200.
     */
    private int panTimer;
    /**
     * Tile the jumper must reach: the first unselected tile or, after a chain step in state 7, the
     * child of the tile just reached. It is null once every tile is selected, which modes 1 and 2
     * take as a win.
     */
    public PowerNode currentTile;
    /**
     * Number of selected tiles without a parent that come before currentTile in tiles. On the main
     * level it picks which tutorial hints and which pick screen appear.
     */
    public int rootTileCount;
    /**
     * Sum of the payouts earned in state 8, including the 500 for a note 105 base. Mode 0 compares
     * it with level.goal, and mode 1 derives its bonus from it.
     */
    private int money;
    /**
     * Attempts used in mode 1. Only finishTurn increments it, and the level ends when limit minus
     * usedCount reaches zero.
     */
    private int usedCount;
    /**
     * Attempt allowance from the level, raised by 5 for each type 88 card in mode 1.
     */
    private int limit;
    /**
     * Landings that missed. A win with zero misses records the award event for its mode.
     */
    private int failCount;
    /**
     * Extra tries in mode 2, two per type 96 card. While it is non-zero a miss does not cost the
     * base.
     */
    private int extraCount;
    /**
     * When false, the gauge, the satellite indicators and the tile arrow in paintOverlay are all
     * skipped. The constructor clears it for level types 172 to 175.
     */
    private boolean allowSpecial;
    private Random random;
    /**
     * Lines of the sliding banner text. A null value hides the banner, and updateFrame sets it to
     * null once messageState runs past 1.
     */
    private String[] messageLines;
    /**
     * Character count of the longest banner line, which sets how long the slides in and out take.
     */
    private int longestLine;
    /**
     * Banner phase: -1 slides in, 0 holds still and 1 slides out. updateFrame advances it each
     * time messageTimer runs out.
     */
    private int messageState;
    /**
     * Countdown lowered by 34 a frame. paintOverlay also reads it to place each letter during the
     * slides.
     */
    private int messageTimer;
    /**
     * Lowest camera y. updateView clamps viewY to it, and moveToBottom targets it.
     */
    private int bottomY;
    private int maxObjectHeight;
    /**
     * Multiplier for horizontal camera follow in state 7. updateLayout keeps it at zero or above.
     */
    private int maxViewX;
    /**
     * Width of the wider of the two distance marker sprites. paintGrid uses it to place the walls
     * and markers outside the play field edges.
     */
    private int margin;
    /**
     * Counts from 0 up to 1000 in states 8 and 9 before the turn is scored. paint also uses it to
     * grow the result sprite.
     */
    private int explodeTimer;
    /**
     * Set to 5 on a collision. paint decrements it before drawing and shows plain white on even
     * values. If no further collision resets it, the frames after a hit go white, normal, white,
     * normal, white, and then drawing goes on as usual.
     */
    private int flashTimer;
    /**
     * Camera centre in world coordinates. Every screen conversion and parallax offset is taken
     * relative to it.
     */
    private int viewX;
    private int viewY;
    /**
     * Current camera lean, eased toward the cursor's lean input in state 7 and reset to 0 by
     * restart.
     */
    private int tilt;
    /**
     * Half-width of the play field. The walls in paintGrid stand at minus and plus viewRange, and
     * state 7 divides the cursor's x by it.
     */
    public int viewRange;
    /**
     * Wind from the level. onEnter shows the wind hint once when either part is non-zero.
     */
    public int windX;
    public int windY;
    /**
     * Tiles the camera still has to visit in state 2. Each finished move takes the first one, and
     * the field is set to null when it empties.
     */
    private Vector pathQueue;
    /**
     * Start and target of the current camera move, which updateView interpolates in states 2 and
     * 3.
     */
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;
    /**
     * Length of the current camera move. moveProgress climbs by 34 a frame until it reaches it.
     * Setting progress equal to length, as the skip inputs do, ends the move on the next frame.
     */
    private int moveLength;
    private int moveProgress;
    /**
     * Gauge slide position, from -200 (hidden) to 200 (fully in). It moves 34 a frame in either
     * direction, depending on whether the cursor is in flight.
     */
    private int gaugeOffset;
    /**
     * Set by togglePause. setCursor ends control on any jumper created while it is true.
     */
    private boolean paused;
    /** A card that slows the satellites; none does yet, so it stays null. */
    public CellCard timeScale;

    /**
     * Build order matters: objects first, then tiles and satellites taken from them, then chain
     * links, then card effects, and last the active tile, which depends on all of these.
     */
    public GameConstants(FoundationCard level) {
        // The four vectors must exist before addObject and the filtering loop below use them.
        this.objects = new Vector();
        this.tiles = new Vector();
        this.satellites = new Vector();
        this.colliders = new Vector();
        this.allowSpecial = true;
        this.random = new Random();
        this.gaugeOffset = -200;
        this.updateView();
        this.level = level;
        // isMainLevel compares level with HG.currentLevel(), so level has to be assigned on the
        // line above before this choice is made.
        this.units = this.isMainLevel() ? HG.createUnits() : HG.deck.copy();
        this.startUnits = this.units.copy();
        this.windX = level.windX;
        this.windY = level.windY;
        this.viewRange = level.viewRange;
        Math.min(HG.toFixed(4), HG.sqrtFixed(HG.mul(this.windX, this.windX) + HG.mul(this.windY, this.windY)));
        this.limit = level.limit;
        this.usedCount = 0;
        this.failCount = 0;
        // The banner starts with the level name, wrapped to half the screen width. longestLine
        // becomes the widest line in characters, which onEnter turns into the slide-in time.
        this.messageLines = Gfx.wrapText(this.level.name, Font.getDefaultFont(), Gfx.screenWidth / 2);
        int i = this.messageLines.length;
        while (--i >= 0) {
            this.longestLine = Math.max(this.longestLine, this.messageLines[i].length());
        }
        switch (level.levelType) {
            case 172:
            case 173:
            case 174:
            case 175: {
                this.allowSpecial = false;
                break;
            }
        }
        // Specs are added last-first, and the scan below walks objects backwards, so the two
        // reversals cancel. Tiles and satellites end up in spec order, which updateActiveTile
        // relies on for play order.
        int j = level.powerSpecs.length;
        while (--j >= 0) {
            this.addObject(new PowerNode(level.powerSpecs[j]));
        }
        int k = level.satelliteSpecs.length;
        while (--k >= 0) {
            this.addObject(new Satellite(level.satelliteSpecs[k]));
        }
        // colliders holds satellites first, then tiles. Collision checks in state 7 run over it.
        int objectIndex = this.objects.size();
        while (--objectIndex >= 0) {
            final Actor actor = (Actor) this.objects.elementAt(objectIndex);
            if (actor instanceof PowerNode) {
                this.tiles.addElement(actor);
                this.colliders.addElement(actor);
                this.maxObjectHeight = Math.max(this.maxObjectHeight, actor.posY);
            }
            if (actor instanceof Satellite) {
                this.satellites.addElement(actor);
                this.colliders.addElement(actor);
                this.maxObjectHeight = Math.max(this.maxObjectHeight, actor.posY);
            }
        }
        // chain tiles sharing a link id: each linked tile points to the next one in the list
        int tileIndex = this.tiles.size();
        while (--tileIndex >= 0) {
            final PowerNode node = (PowerNode) this.tiles.elementAt(tileIndex);
            if (node.chainId != 0) {
                // Only the nearest earlier tile with the same chainId gets linked. So three tiles
                // A, B and C that share an id become A to B to C: C finds B, then B finds A. A
                // tile with chainId 0 never links.
                for (int previousIndex = tileIndex; --previousIndex >= 0;) {
                    final PowerNode previous = (PowerNode) this.tiles.elementAt(previousIndex);
                    if (previous.chainId == node.chainId) {
                        previous.child = node;
                        node.parent = previous;
                        break;
                    }
                }
            }
        }
        int unitIndex = this.units.size();
        while (--unitIndex >= 0) {
            if (this.units.get(unitIndex) instanceof CellCard) {
                CellCard card = (CellCard) this.units.get(unitIndex);
                if (card.typeCode == 95) {
                    // card 95 is replaced by a copy merged with a card from the type 4 pool
                    final CellCard original = card;
                    final EntityList pool = HG.cardPool.filterByType(4);
                    // Removing the original keeps the merge from picking the card itself. After
                    // the shuffle, get(0) is a random type 4 card, so the pool needs at least one
                    // other card.
                    pool.removeElement(original);
                    pool.shuffle();
                    // The merged copy takes the original's place in units, while startUnits still
                    // holds the unmerged card.
                    card = original.copy();
                    card.merge((CellCard) pool.get(0));
                    this.units.replaceAt(unitIndex, card);
                }
                // Each CellCard's effect is applied once, here at construction. Card 94 can remove
                // tiles, so all cards must be applied before updateActiveTile picks the current
                // tile.
                this.applyCommand(card);
            }
        }
        this.updateActiveTile();
        HG.resetAward(21);
        HG.refreshState();
        HG.saveState();
    }

    /**
     * Applies one card's effect to the level. Types 88 and 96 change attempt counts, each only in
     * its own mode, and types 87, 94 and 97 act on every tile. Other type codes change nothing
     * here. Repeated cards stack, so a second type 87 card grows each radius again, starting from
     * the already enlarged value.
     */
    private void applyCommand(CellCard card) {
        final int size = this.tiles.size();
        Vector<PowerNode> cutTiles = new Vector<PowerNode>();
        switch (card.typeCode) {
            case 88: {
                if (this.level.mode == 1) {
                    this.limit += 5;
                }
                break;
            }
            case 96: {
                if (this.level.mode == 2) {
                    this.extraCount += 2;
                }
                break;
            }
        }
        for (int i = 0; i < size; ++i) {
            final PowerNode node = (PowerNode) this.tiles.elementAt(i);
            switch (card.typeCode) {
                case 87: {
                    node.radius += HG.mul(node.radius, card.sizeBonus);
                    node.innerRadius += HG.mul(node.innerRadius, card.sizeBonus);
                    break;
                }
                case 94: {
                    // The cut happens at the tile whose child is the tail of its chain. For A to B
                    // to C, A is checked first and skipped because B still has a child; at B, C is
                    // cut. A two-tile chain A to B loses B. Each chain loses exactly its last
                    // tile.
                    if (node.chainId != 0 && node.child != null && node.child.child == null) {
                        cutTiles.addElement(node.child);
                        node.child = null;
                    }
                    break;
                }
                case 97: {
                    node.minValue += HG.mul(node.minValue, card.valueBonus);
                    node.maxValue += HG.mul(node.maxValue, card.valueBonus);
                    break;
                }
            }
        }
        // Tiles are removed only after the loop, since removing them from tiles while the loop
        // indexes it by a cached size would shift the later entries.
        for (int j = cutTiles.size(); --j >= 0;) {
            this.removeObject(cutTiles.elementAt(j));
        }
    }

    /**
     * Recomputes the sizes that depend on the screen. onEnter calls it before the first frame, so
     * bottomY, maxViewX and margin are set before updateView and paint read them.
     */
    public final void updateLayout() {
        this.margin = Math.max(Gfx.getSpriteWidth(29), Gfx.getSpriteWidth(30));
        final int width = Gfx.getSpriteWidth(41);
        // maxViewX never goes below 0. updateView uses it as the factor for horizontal camera
        // follow in state 7.
        this.maxViewX = this.viewRange + HG.div(HG.toFixed(this.margin + width - Gfx.screenWidth / 2), GameConstants.zoomFactor);
        this.maxViewX = Math.max(this.maxViewX, 0);
        this.bottomY = HG.div(HG.toFixed(Gfx.screenHeight / 2 - Gfx.getSpriteHeight(40) - Gfx.getSpriteInfo(40, 6)), GameConstants.zoomFactor);
    }

    /**
     * Starts play. The banner slide-in gets a timer of 500 plus 100 per character of the longest
     * line: a 10-character name gives 1500, which at 34 a frame lasts 45 frames. Each first-time
     * hint is guarded by an HG flag that it then sets, so it shows only while that flag is unset.
     */
    public final void onEnter() {
        this.updateLayout();
        Gfx.setMusic(3);
        Gfx.playSound(10);
        this.messageState = -1;
        this.messageTimer = 500 + 100 * this.longestLine;
        HG.beginTurn();
        if (this.isMainLevel()) {
            HG.showHint(381);
            HG.showHint(382);
            HG.showHint(383);
        }
        switch (this.level.variant) {
            case 148: {
                if (!HG.hasFlag(3)) {
                    HG.setFlag(3);
                    HG.showHint(423);
                    HG.showHint(424);
                    HG.showHint(425);
                    HG.showHint(426);
                }
                break;
            }
        }
        boolean hasLinked = false;
        for (int i = this.tiles.size(); --i >= 0;) {
            if (((PowerNode) this.tiles.elementAt(i)).chainId != 0) {
                hasLinked = true;
            }
        }
        if (!HG.hasFlag(6) && hasLinked) {
            HG.setFlag(6);
            HG.showHint(429);
        }
        if (!HG.hasFlag(5) && this.satellites.size() != 0) {
            HG.setFlag(5);
            HG.showHint(430);
        }
        if (!HG.hasFlag(7) && (this.windX != 0 || this.windY != 0)) {
            HG.setFlag(7);
            HG.showHint(431);
        }
    }

    public final void togglePause() {
        // Control is dropped only when pausing; unpausing leaves the cursor as it is.
        this.paused = !this.paused;
        if (this.paused) {
            if (this.cursor != null) {
                this.cursor.endControl();
            }
        }
    }

    /**
     * Compares by identity, so only the exact object returned by HG.currentLevel() counts, not an
     * equal copy.
     */
    public final boolean isMainLevel() {
        if (this.level == HG.currentLevel()) {
            return true;
        }
        return false;
    }

    /**
     * Takes a unit out of units and compacts the list. For a kind 2 building, the first type 89
     * card found from the end is removed in its place, so that building stays available while such
     * a card is held.
     */
    private void removeUnit(Unlockable item) {
        if (item instanceof Building && item.kind == 2) {
            int unitIndex = this.units.size();
            while (--unitIndex >= 0) {
                if (this.units.get(unitIndex) instanceof CellCard) {
                    CellCard card = (CellCard) this.units.get(unitIndex);
                    if (card.typeCode == 89) {
                        item = card;
                        break;
                    }
                }
            }
        }
        this.units.removeElement(item);
        this.units.compact();
    }

    /**
     * Decides what the player picks from next. On the main level, the tutorial step rootTileCount
     * decides: step 0 selects the first unit as base directly and shows a hint, step 1 opens the
     * play screen limited to group 2, and step 2 opens it with all units. Other levels always open
     * the full list.
     */
    public final void openNextScreen() {
        if (this.isMainLevel()) {
            switch (this.rootTileCount) {
                case 0: {
                    this.selectBase((Building) this.units.get(0));
                    HG.showHint(385);
                    return;
                }
                case 1: {
                    HG.setScreen(new PlayScreen(this.units.filterByGroup(2), 4354));
                    return;
                }
                case 2: {
                    HG.setScreen(new PlayScreen(this.units, 4354));
                    break;
                }
            }
            return;
        }
        HG.setScreen(new PlayScreen(this.units, 4354));
    }

    /**
     * Creates a jumper on the base and enters state 6. The saved takeoff marker is cleared only
     * when the base differs from the previous one.
     */
    public final void selectBase(final Building base) {
        this.setCursor(new SkiJumper(this.selectedBase = base));
        if (this.lastBase != this.selectedBase) {
            this.lastBase = this.selectedBase;
            this.savedY = (this.savedX = 0);
        }
        HG.setState(6);
    }

    /**
     * Registers the new jumper as the cursor and applies every CellCard in units to it as a
     * profile, walking from the end. The profiles are applied to this jumper only, so each new
     * jumper needs this call. A jumper created while paused starts without control.
     */
    private void setCursor(final SkiJumper jumper) {
        this.addObject(this.cursor = jumper);
        if (this.paused) {
            jumper.endControl();
        }
        int unitIndex = this.units.size();
        while (--unitIndex >= 0) {
            final Unlockable item = this.units.get(unitIndex);
            if (item instanceof CellCard) {
                jumper.applyProfile((CellCard) item);
            }
        }
    }

    /**
     * Every actor must come in through here so that its world field points back at this level.
     */
    public final void addObject(final Actor actor) {
        this.objects.addElement(actor);
        actor.world = this;
    }

    /**
     * Removes the actor from all four vectors at once, and drops the cursor reference when the
     * cursor itself is removed. An actor that is in none of the vectors leaves them unchanged.
     */
    public final void removeObject(final Actor actor) {
        this.objects.removeElement(actor);
        this.tiles.removeElement(actor);
        this.satellites.removeElement(actor);
        this.colliders.removeElement(actor);
        if (this.cursor == actor) {
            this.cursor = null;
        }
    }

    /**
     * Resets the camera once a state 3 move has finished. With no base chosen, as after
     * finishTurn, it returns to state 4 for a new choice. Otherwise it keeps the cursor unless it
     * is missing or still in flight, and goes to state 6. Each object's update() then runs, view
     * and tilt are zeroed, and updateView places the camera at x 0 and bottomY.
     */
    private void restart() {
        if (this.selectedBase == null) {
            HG.setState(4);
        }
        else {
            if (this.cursor == null || this.cursor.isInFlight()) {
                this.setCursor(new SkiJumper(this.selectedBase));
            }
            HG.setState(6);
        }
        for (int i = this.objects.size(); --i >= 0;) {
            ((Actor) this.objects.elementAt(i)).update();
        }
        this.viewY = (this.viewX = 0);
        this.tilt = 0;
        this.updateView();
    }

    /**
     * Launches only when the cursor's tryTakeoff() agrees, so the cursor must be non-null. On
     * success it enters state 7, saves, and records the takeoff point that state 6 marks later.
     */
    public final void commitCursor() {
        if (this.cursor.tryTakeoff()) {
            HG.setState(7);
            HG.saveState();
            this.savedX = this.cursor.posX;
            this.savedY = this.cursor.posY;
        }
    }

    /**
     * Releasing a dragged jumper launches it.
     */
    public final void endDrag() {
        this.commitCursor();
    }

    /**
     * Closes a turn after its result has been shown. It spends the base or a mode 2 extra, counts
     * the attempt and shows tutorial hints. Then it either ends the level with the result menu or
     * moves the camera for the next turn. currentTile must be non-null on entry, since hit reads
     * its selected flag.
     */
    private void finishTurn() {
        final boolean hit = this.currentTile.selected;
        // In mode 2 with extraCount 2, the first miss keeps the base and drops the count to 1, and
        // the second keeps it and drops the count to 0. The third miss costs the base. A hit
        // always costs it.
        if (hit || (this.level.mode == 2 && this.extraCount == 0)) {
            this.removeUnit(this.selectedBase);
        }
        if (this.level.mode == 2 && this.extraCount != 0) {
            --this.extraCount;
            // With two type 96 cards, extraCount starts at 4. The drop to 2 removes one card (id
            // 84, or else id 83 when its type is 96) and the drop to 0 removes another, so each
            // card leaves as its tries are used up.
            if (this.extraCount == 0 || this.extraCount == 2) {
                Unlockable item = this.units.findById(84);
                if (item == null) {
                    final CellCard cellCard = (CellCard) this.units.findById(83);
                    if (cellCard != null && cellCard.typeCode == 96) {
                        item = cellCard;
                    }
                }
                if (item != null) {
                    this.removeUnit(item);
                }
            }
        }
        if (hit) {
            this.savedX = (this.savedY = 0);
        }
        switch (this.level.mode) {
            case 1: {
                ++this.usedCount;
                break;
            }
        }
        if (this.isMainLevel()) {
            // Tutorial hints depend on the step reached and on whether this turn hit.
            switch (this.rootTileCount) {
                case 0: {
                    if (hit) {
                        HG.showHint(387);
                        HG.showHint(388);
                        break;
                    }
                    HG.showHint(386);
                    break;
                }
                case 1: {
                    if (hit) {
                        HG.showHint(394);
                        break;
                    }
                    HG.showHint(393);
                    break;
                }
                case 2: {
                    if (hit) {
                        HG.showHint(402);
                        break;
                    }
                    HG.showHint(401);
                    HG.showHint(404);
                    break;
                }
            }
        }
        // currentTile is recomputed before the end test, so modes 1 and 2 see null once every tile
        // is selected.
        this.updateActiveTile();
        // the round is over when no jumpers or attempts are left, or every tile is done
        boolean finished = this.units.filterByType(2).size() == 0 || (this.level.mode == 1 && this.limit - this.usedCount <= 0);
        if (!finished) {
            finished = true;
            // Only reached while units and attempts remain. The level still ends here if no tile
            // is left unselected.
            for (int tileIndex = this.tiles.size(); --tileIndex >= 0;) {
                if (!((PowerNode) this.tiles.elementAt(tileIndex)).selected) {
                    finished = false;
                    break;
                }
            }
        }
        if (finished) {
            final Menu menu = new Menu();
            menu.addItem(new TextItem(this.level.name, Graphics.HCENTER));
            menu.addItem(new Scale(10));
            boolean won = false;
            switch (this.level.mode) {
                // Mode -1 always counts as won, and it unlocks every type 2 unit in range 0 of the
                // root list.
                case -1: {
                    won = true;
                    final EntityList list = HG.getUnitsRoot().filterByType(2).filterByRange(0);
                    for (int i = list.size(); --i >= 0;) {
                        list.get(i).unlock();
                    }
                    menu.addItem(new TextItem(405));
                    HG.setFlag(0);
                    break;
                }
                case 0: {
                    menu.addItem(new TextItem(Gfx.getText(203) + '\n' + this.money + '\n' + '\n' + Gfx.getText(202) + '\n' + this.level.goal, Graphics.HCENTER));
                    won = (this.money >= this.level.goal);
                    break;
                }
                case 1: {
                    int max = 0;
                    int unlinked = 0;
                    for (int i = this.tiles.size(); --i >= 0;) {
                        final PowerNode node = (PowerNode) this.tiles.elementAt(i);
                        if (node.chainId != 0) {
                            max = Math.max(max, node.chainId);
                        }
                        else {
                            ++unlinked;
                        }
                    }
                    // needed is the count of unlinked tiles plus the highest chainId. With money
                    // 1000, limit 10 and 6 used, remaining is 4. If 2 tiles are unlinked and the
                    // highest chainId is 1, needed is 3 and the divisor is 7, so the bonus is 1000
                    // + 1000*5/7 = 1714. Math.max keeps the divisor at 1 or more when limit does
                    // not exceed needed.
                    final int needed = unlinked + max;
                    final int remaining = this.limit - this.usedCount;
                    final int bonus = this.money + this.money * (remaining + 1) / Math.max(1, this.limit - needed);
                    // Modes 1 and 2 are won only when every tile was selected. Running out of
                    // units or attempts first leaves currentTile set.
                    won = (this.currentTile == null);
                    menu.addItem(new TextItem(Gfx.getText(203) + '\n' + this.money + '\n' + '\n' + Gfx.getText(205) + '\n' + remaining + '/' + this.limit + '\n' + '\n', Graphics.HCENTER));
                    if (won) {
                        menu.addItem(new TextItem(Gfx.getText(204) + '\n' + bonus, Graphics.HCENTER));
                    }
                    break;
                }
                case 2: {
                    won = (this.currentTile == null);
                    menu.addItem(new TextItem(Gfx.getText(203) + '\n' + this.money, Graphics.HCENTER));
                    break;
                }
            }
            menu.addItem(new Label(won ? 62 : 63));
            menu.fireCommandId = 2;
            menu.leftCommandId = 2;
            menu.leftCommandKind = 0;
            menu.rightCommandId = (this.isMainLevel() ? 2 : 6);
            menu.rightCommandKind = (this.isMainLevel() ? -1 : 6);
            menu.layoutType = 3;
            HG.setScreen(menu);
            // Award events are recorded only on a win, and the per-mode events also need a level
            // with zero misses.
            if (won) {
                HG.recordEvent(0);
                HG.recordEvent(19, 1);
                switch (this.level.mode) {
                    case 0: {
                        if (this.failCount == 0) {
                            HG.recordEvent(13);
                        }
                        if (this.money >= HG.awardGoal(6)) {
                            HG.recordEvent(6);
                        }
                        break;
                    }
                    case 1: {
                        if (this.failCount == 0) {
                            HG.recordEvent(5);
                        }
                        break;
                    }
                    case 2: {
                        if (this.failCount == 0) {
                            HG.recordEvent(3);
                        }
                        break;
                    }
                }
                switch (this.level.mode) {
                    case 0:
                    case 1: {
                        // Level numbers come from descriptionId, and mode 1 levels are offset by
                        // 16, so descriptionId 130 in mode 1 records 22.
                        int levelNumber = this.level.descriptionId - 124;
                        switch (this.level.mode) {
                            case 1: {
                                levelNumber += 16;
                                break;
                            }
                        }
                        HG.recordEvent(10, levelNumber);
                        // Event 12 is recorded when the starting hand held no type 4 cards.
                        if (this.startUnits.filterByType(4).size() == 0) {
                            HG.recordEvent(12, levelNumber);
                        }
                        break;
                    }
                }
                switch (this.level.variant) {
                    case 142: {
                        if (this.startUnits.filterByGroup(0).size() == 5) {
                            HG.recordEvent(15);
                        }
                        break;
                    }
                    case 148: {
                        if (this.startUnits.filterByType(4).size() == 2) {
                            HG.recordEvent(14);
                        }
                        break;
                    }
                    case 171: {
                        // used is the starting hand minus what is left, that is the units spent
                        // during the level. Event 16 is recorded if id 320 is among them.
                        final EntityList used = this.startUnits.copy();
                        used.removeEntries(this.units);
                        if (used.findById(320) != null) {
                            HG.recordEvent(16);
                        }
                        break;
                    }
                }
                HG.resetInput();
                this.level.applyReward(this.money);
                HG.resetInput();
                Gfx.setMusic(-1);
                Gfx.stopVibration();
                Gfx.playSound(30);
            }
            HG.closeScreen();
        }
        else {
            switch (this.level.mode) {
                case 1: {
                    final int remaining = this.limit - this.usedCount;
                    // Shows text 205 with the attempts left. With limit 10 and 3 used it reads 7 /
                    // 10.
                    this.messageLines = Gfx.wrapText(Gfx.getText(205) + '\n' + remaining + " / " + this.limit, Gfx.getFont(0), Gfx.screenWidth / 2);
                    this.longestLine = 0;
                    for (int i = this.messageLines.length; --i >= 0;) {
                        this.longestLine = Math.max(this.longestLine, this.messageLines[i].length());
                    }
                    // State 0 holds this message still for 500 plus 100 per character, then
                    // updateFrame moves on to the slide-out, so this message has no slide-in.
                    this.messageState = 0;
                    this.messageTimer = 500 + 100 * this.longestLine;
                    break;
                }
            }
            // After a hit the camera tours the active tiles from where it is now. After a miss it
            // heads back to the bottom in state 3.
            if (hit) {
                this.focusTiles(false, false);
            }
            else {
                this.beginRetreat();
            }
        }
        // Runs on both paths, so the cursor must still be set here. Clearing selectedBase makes
        // the next restart go to state 4.
        this.cursor.beginFall();
        this.selectedBase = null;
        HG.commitState();
    }

    /**
     * Picks the first unselected tile in tiles order as currentTile and marks only it active.
     * rootTileCount counts the selected tiles before it that have no parent. For tiles A, B (a
     * child of A) and C, with A and B selected, currentTile is C and rootTileCount is 1. With
     * every tile selected, currentTile stays null.
     */
    private void updateActiveTile() {
        this.currentTile = null;
        this.rootTileCount = 0;
        for (int i = this.tiles.size(); --i >= 0;) {
            ((PowerNode) this.tiles.elementAt(i)).active = false;
        }
        for (int j = 0; j < this.tiles.size(); ++j) {
            final PowerNode node = (PowerNode) this.tiles.elementAt(j);
            if (!node.selected) {
                this.currentTile = node;
                break;
            }
            if (node.parent == null) {
                ++this.rootTileCount;
            }
        }
        if (this.currentTile != null) {
            this.currentTile.active = true;
        }
    }

    /**
     * The cursor gets keys first in states 6, 7 and 10, but the state keys below are checked
     * whatever it returned, and handled reports either.
     */
    public final boolean handleKeyPress(final int key, final boolean pressed, final boolean held) {
        boolean handled = false;
        if (this.cursor != null) {
            switch (HG.getState()) {
                case 6:
                case 7:
                case 10: {
                    handled = this.cursor.handleKey(key, pressed, held);
                    break;
                }
            }
        }
        switch (HG.getState()) {
            case 3: {
                switch (key) {
                    case 6: {
                        // Key 6 in state 3 finishes the retreat at once, and the next updateFrame
                        // sees progress at length and calls restart.
                        this.moveProgress = this.moveLength;
                        handled = true;
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (key) {
                    case 9: {
                        // On the main level the pick screen stays closed until the first root tile
                        // is done.
                        if (this.isMainLevel() && this.rootTileCount <= 0) {
                            break;
                        }
                        if (this.cursor != null) {
                            // The position is kept and the cursor removed before the screen opens,
                            // so a later selectBase builds a fresh jumper.
                            this.savedX = this.cursor.posX;
                            this.savedY = this.cursor.posY;
                            this.removeObject(this.cursor);
                        }
                        this.openNextScreen();
                        handled = true;
                        break;
                    }
                    case 21: {
                        this.focusTiles(true, true);
                        handled = true;
                        break;
                    }
                    case 6: {
                        this.commitCursor();
                        handled = true;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (key) {
                    case 6: {
                        // Key 6 during a camera tour cuts it short by heading to the bottom in
                        // state 3.
                        this.beginRetreat();
                        handled = true;
                        break;
                    }
                }
                break;
            }
        }
        return handled;
    }

    /**
     * Key releases reach the cursor only in states 6 and 7. The result is always false.
     */
    public final boolean handleKeyRelease(final int key) {
        if (this.cursor != null) {
            switch (HG.getState()) {
                case 6:
                case 7: {
                    this.cursor.releaseKey(key);
                    break;
                }
            }
        }
        return false;
    }

    /**
     * The top-right hit box covers sprite 15, which paintOverlay draws at the top right, and a
     * press there quits in any state. In state 6, a press in the right-edge band between two and a
     * half and one and a half sprite 22 heights above the bottom, where paintOverlay draws frame 8
     * of sprite 22, starts the tile tour.
     */
    public final boolean handlePointer(final int x, final int y, final boolean pressed) {
        boolean handled = false;
        if (pressed && x >= Gfx.screenWidth - Gfx.getSpriteWidth(15) - 1 && y <= Gfx.getSpriteHeight(15) + 1) {
            HG.setQuit(true);
            return true;
        }
        if (pressed && HG.getState() == 6 && x >= Gfx.screenWidth - 1 - Gfx.getSpriteWidth(22) && y >= Gfx.screenHeight - 1 - Gfx.getSpriteHeight(22) * 5 / 2 && y <= Gfx.screenHeight - 1 - Gfx.getSpriteHeight(22) * 3 / 2) {
            this.focusTiles(true, true);
            return true;
        }
        switch (HG.getState()) {
            case 6:
            case 7:
            case 10: {
                if (this.cursor != null) {
                    handled = this.cursor.handlePress(x, y, pressed);
                    break;
                }
                break;
            }
            // A press in state 3 skips the retreat, and a press in state 2 starts one.
            case 3: {
                if (pressed) {
                    this.moveProgress = this.moveLength;
                    handled = true;
                    break;
                }
                break;
            }
            case 2: {
                if (pressed) {
                    this.beginRetreat();
                    handled = true;
                    break;
                }
                break;
            }
        }
        return handled;
    }

    /**
     * Drags reach the cursor only in states 6 and 7 and are never reported as handled.
     */
    public final boolean handleDrag(final int x1, final int y1, final int x2, final int y2) {
        if (this.cursor != null) {
            switch (HG.getState()) {
                case 6:
                case 7: {
                    this.cursor.handleDrag(x1, y1, x2, y2);
                    break;
                }
            }
        }
        return false;
    }

    public final void refreshCursor() {
        if (this.cursor != null) {
            switch (HG.getState()) {
                case 6:
                case 7: {
                    this.cursor.reset();
                    break;
                }
            }
        }
    }

    /**
     * Queues every active tile for the camera and starts the first move. Tiles are collected from
     * the end of tiles, so reversed=false visits them last-first and reversed=true visits them in
     * tile order. At least one tile must be active, because firstElement throws on an empty
     * Vector. The first tile stays in the queue, so the state 2 loop moves to it once more after
     * this move.
     */
    public final void focusTiles(final boolean instant, final boolean reversed) {
        this.pathQueue = new Vector();
        for (int i = this.tiles.size(); --i >= 0;) {
            final PowerNode node = (PowerNode) this.tiles.elementAt(i);
            if (node.active) {
                this.pathQueue.addElement(node);
            }
        }
        if (reversed) {
            final Vector previous = this.pathQueue;
            this.pathQueue = new Vector();
            for (int j = previous.size(); --j >= 0;) {
                this.pathQueue.addElement(previous.elementAt(j));
            }
        }
        final Actor actor = (Actor) this.pathQueue.firstElement();
        // An instant move has length 0. Without reversal the view also jumps straight to the tile.
        if (instant) {
            if (!reversed) {
                this.viewX = actor.posX;
                this.viewY = actor.posY;
            }
            this.startMove(actor.posX, actor.posY, 0);
        }
        else {
            this.startMove(actor.posX, actor.posY, -1);
        }
    }

    /**
     * startMove sets state 2, so state 3 has to be set after it. Quartering the length makes the
     * retreat four times quicker than a normal move: a length of 2000 drops to 500, about 15
     * frames at 34 a frame.
     */
    private void beginRetreat() {
        this.moveToBottom();
        HG.setState(3);
        this.moveLength /= 4;
    }

    /**
     * Starts a camera move from the current view and enters state 2. With duration -1 the length
     * is four times the distance, capped at 5000. If HG.toInt gives differences of 300 and 400 and
     * Gfx.sqrt returns 500, the length is 2000, about 59 frames at 34 a frame. Any distance of
     * 1250 or more gives the cap.
     */
    private void startMove(final int x, final int y, final int duration) {
        this.startX = this.viewX;
        this.startY = this.viewY;
        this.targetX = x;
        this.targetY = y;
        this.moveProgress = 0;
        this.moveLength = duration;
        // -1 means the duration follows from the distance to travel
        if (duration == -1) {
            final int dx = HG.toInt(this.startX - this.targetX);
            final int dy = HG.toInt(this.startY - this.targetY);
            this.moveLength = Math.min(Gfx.sqrt(dx * dx + dy * dy) << 2, 5000);
        }
        HG.setState(2);
    }

    /**
     * Targets x 0 and bottomY, the same spot that updateView uses in states 4 and 6.
     */
    private void moveToBottom() {
        this.startMove(0, this.bottomY, -1);
    }

    /**
     * Advances one frame. It ticks every actor twice, restores paint order, runs the step for the
     * current state, and last slides the gauge and the banner. Every timer here moves by 34 per
     * call.
     */
    public final void updateFrame() {
        for (int i = this.objects.size(); --i >= 0;) {
            final Actor actor = (Actor) this.objects.elementAt(i);
            int j = 2;
            while (--j >= 0) {
                actor.tick();
            }
        }
        // bubble sort by depth, then by height, for painting order
        // After sorting, posZ descends and equal posZ has posY ascending. Painting walks the list
        // from the end, so low posZ is painted first.
        int sortedCount = 0;
        final int size = this.objects.size();
        boolean sorted;
        do {
            sorted = true;
            // Each pass carries the front-most item to index sortedCount, so the range shrinks by
            // one. A list that is nearly sorted from the last frame finishes in one or two passes.
            for (int index = size; --index > sortedCount;) {
                // An adjacent pair swaps when the earlier one has the lower posZ, or the same posZ
                // and the greater posY. Equal pairs never swap, so their order is kept.
                final Actor first = (Actor) this.objects.elementAt(index - 1);
                final Actor second = (Actor) this.objects.elementAt(index);
                final int depthDiff = first.posZ - second.posZ;
                final int heightDiff = first.posY - second.posY;
                if (depthDiff < 0 || (depthDiff == 0 && heightDiff > 0)) {
                    this.objects.setElementAt(second, index - 1);
                    this.objects.setElementAt(first, index);
                    sorted = false;
                }
            }
            ++sortedCount;
        } while (!sorted);
        switch (HG.getState()) {
            case 5: {
                if (this.cursor != null) {
                    // The cursor moves along the line from the origin to the saved point by the
                    // fraction panTimer/200. Starting from 0, the sixth frame brings panTimer to
                    // 204; the cursor then snaps exactly to the saved point and state 6 begins.
                    final int ratio = HG.div(HG.toFixed(this.panTimer), HG.toFixed(200));
                    this.cursor.posX = HG.mul(this.savedX, ratio);
                    this.cursor.posY = HG.mul(this.savedY, ratio);
                    if ((this.panTimer += 34) >= 200) {
                        HG.setState(6);
                        this.cursor.posX = this.savedX;
                        this.cursor.posY = this.savedY;
                    }
                }
                break;
            }
            case 8: {
                if ((this.explodeTimer += 34) >= 1000) {
                    // After 1000 the tile's value is scaled by base kind with integer division.
                    // Kind 0 gives 13/10, so 250 becomes 325; kind 1 gives 12/10, so 250 becomes
                    // 300; other kinds pay the value unchanged.
                    int value = this.currentTile.totalValue();
                    switch (this.selectedBase.kind) {
                        case 0: {
                            value = value * 13 / 10;
                            break;
                        }
                        case 1: {
                            value = value * 12 / 10;
                            break;
                        }
                    }
                    this.money += value;
                    final Menu menu = new Menu();
                    menu.addItem(new TextItem(Gfx.getText(203) + '\n' + value + '\n', Graphics.HCENTER));
                    menu.addItem(new Scale(10));
                    if (this.selectedBase.note == 105) {
                        menu.addItem(new TextItem("+500", Graphics.HCENTER));
                        menu.addItem(new Scale(10));
                        this.money += 500;
                    }
                    menu.addItem(new Label(64 + this.currentTile.state));
                    menu.rightCommandId = 4101;
                    menu.fireCommandId = 4101;
                    menu.leftCommandId = 4101;
                    menu.leftCommandKind = 0;
                    menu.rightCommandKind = -1;
                    menu.layoutType = 3;
                    // State 11 makes the next frame call finishTurn while the payout menu is on
                    // screen. A miss in state 9 skips the menu and calls finishTurn directly.
                    HG.setState(11);
                    HG.setScreen(menu);
                    HG.commitState();
                }
                break;
            }
            case 9: {
                if ((this.explodeTimer += 34) >= 1000) {
                    this.finishTurn();
                }
                break;
            }
            case 11: {
                this.finishTurn();
                break;
            }
            case 3:
            case 2: {
                if (this.moveProgress >= this.moveLength) {
                    switch (HG.getState()) {
                        case 3: {
                            this.restart();
                            break;
                        }
                        case 2: {
                            // When the queue is empty the camera goes to the bottom. Once it is
                            // already there, beginRetreat turns that into state 3, whose
                            // zero-length move ends in restart on the following frame.
                            if (this.pathQueue != null && this.pathQueue.size() != 0) {
                                final Actor next = (Actor) this.pathQueue.firstElement();
                                this.pathQueue.removeElementAt(0);
                                if (this.pathQueue.size() == 0) {
                                    this.pathQueue = null;
                                }
                                this.startMove(next.posX, next.posY, -1);
                                break;
                            }
                            if (this.viewX == 0 && this.viewY == this.bottomY) {
                                this.beginRetreat();
                                break;
                            }
                            this.moveToBottom();
                            break;
                        }
                    }
                    break;
                }
                // Progress grows only while the move is unfinished, so the end branch runs on the
                // frame after progress reaches the length.
                this.moveProgress += 34;
                break;
            }
            case 7: {
                boolean collided = false;
                int index = this.colliders.size();
                while (--index >= 0) {
                    // Using |= tests every collider against the cursor, even after an earlier one
                    // has reported a collision.
                    collided |= ((Actor) this.colliders.elementAt(index)).collidesWith(this.cursor);
                }
                if (collided) {
                    this.flashTimer = 5;
                }
                if (this.cursor.isFinished()) {
                    // A finished flight inside currentTile's range either completes the tile or,
                    // when the tile has a child, moves on along the chain without leaving state 7.
                    // Outside the range it is a miss in state 9.
                    if (this.currentTile.isInRange(this.cursor)) {
                        this.currentTile.computeValue();
                        if (this.currentTile.chainLength() >= 5) {
                            HG.recordEvent(18);
                        }
                        if (this.currentTile.child == null) {
                            this.currentTile.markSelected();
                            HG.setState(8);
                            this.explodeTimer = 0;
                            Gfx.playSound(28);
                            HG.recordEvent(1);
                            HG.recordEvent(8, 1);
                            // A tile state of 2 extends award 21 and records event 17. Any other
                            // completed tile resets award 21.
                            if (this.currentTile.state == 2) {
                                HG.recordEvent(17, 1);
                                HG.recordEvent(21, 1);
                                break;
                            }
                            HG.resetAward(21);
                            break;
                        }
                        this.currentTile.startFade();
                        this.cursor.beginApproach();
                        // The sound steps through 9 entries as the chain grows: chain lengths 1 to
                        // 9 pick sounds 18 to 26, and length 10 starts again at 18.
                        Gfx.playSound(18 + (this.currentTile.chainLength() - 1) % 9);
                        this.currentTile = this.currentTile.child;
                        this.currentTile.active = true;
                        break;
                    }
                    HG.setState(9);
                    this.explodeTimer = 0;
                    ++this.failCount;
                    Gfx.playSound(27);
                }
                break;
            }
        }
        if (this.cursor != null && this.cursor.isInFlight()) {
            // The gauge slides in while the cursor is in flight and out otherwise, clamped at plus
            // and minus 200. Starting from -200, it takes 12 frames to reach 200.
            if (this.gaugeOffset < 200) {
                this.gaugeOffset += 34;
                this.gaugeOffset = Math.min(this.gaugeOffset, 200);
            }
        }
        else if (this.gaugeOffset > -200) {
            this.gaugeOffset -= 34;
            this.gaugeOffset = Math.max(this.gaugeOffset, -200);
        }
        if (this.messageLines != null) {
            if ((this.messageTimer -= 34) <= 0) {
                // Each time the timer runs out the phase advances. Going from -1 to 0 gives a 250
                // hold, going from 0 to 1 gives the slide-out its full time, and past 1 the banner
                // is removed.
                switch (++this.messageState) {
                    case 0: {
                        this.messageTimer = 250;
                        break;
                    }
                    case 1: {
                        this.messageTimer = 500 + 100 * this.longestLine;
                        break;
                    }
                    default: {
                        this.messageLines = null;
                        break;
                    }
                }
            }
        }
        HG.endFrame();
    }

    /**
     * Places the camera for the current state. Whatever the state, viewY never ends below bottomY.
     */
    public final void updateView() {
        switch (HG.getState()) {
            case 4:
            case 6: {
                this.viewX = 0;
                this.viewY = this.bottomY;
                break;
            }
            case 7: {
                // The cursor's x is divided by viewRange and then scaled by maxViewX. A cursor at
                // the field edge therefore pans the camera by maxViewX, and with maxViewX 0 the
                // camera stays centred.
                this.viewX = HG.mul(HG.div(this.cursor.posX, this.viewRange), this.maxViewX);
                this.viewY = this.cursor.posY;
                final int leanInput = this.cursor.getLeanInput();
                if (this.tilt != leanInput) {
                    // Tilt eases toward the lean input by at most one step per call and stops
                    // exactly on it. Returning to zero lean uses a step passed through HG.mul with
                    // a constant.
                    int step = GameConstants.moveSpeed;
                    if (leanInput == 0) {
                        step = HG.mul(step, 32768);
                    }
                    if (this.tilt < leanInput) {
                        this.tilt = Math.min(leanInput, this.tilt + step);
                    }
                    if (this.tilt > leanInput) {
                        this.tilt = Math.max(leanInput, this.tilt - step);
                    }
                }
                this.viewY -= HG.mul(this.tilt, HG.div(HG.toFixed(Gfx.getSpriteHeight(67)), GameConstants.zoomFactor));
                break;
            }
            case 3:
            case 2: {
                if (this.moveProgress < this.moveLength) {
                    this.viewX = HG.interpolate(1, this.startX, this.targetX, this.moveProgress, this.moveLength);
                    this.viewY = HG.interpolate(1, this.startY, this.targetY, this.moveProgress, this.moveLength);
                    break;
                }
                this.viewX = this.targetX;
                this.viewY = this.targetY;
                break;
            }
        }
        if (this.viewY < this.bottomY) {
            this.viewY = this.bottomY;
        }
    }

    /**
     * Draws from back to front: background tiles, actor overlays, scattered decorations, shadows,
     * the jump base and band, walls and markers, actors, then the extras for the current state and
     * the overlay. The loops over objects run from the end, the order that updateFrame's sort
     * prepares.
     */
    public final void paint(final Graphics graphics) {
        if (this.flashTimer != 0) {
            this.flashTimer--;
            if ((this.flashTimer & 0x1) == 0x0) {
                Gfx.clearColor(graphics, 16777215);
                return;
            }
        }
        // scrolling background tiles
        final int tileSprite = 26 + HG.ticks / 150 % 3;
        // Sprites 26 to 28 take turns every 150 ticks. The offsets move at eight tenths of the
        // camera's scaled position, so 100 pixels of travel shift this layer by 80. The modulo and
        // the subtraction of one tile start the grid beyond the top-left corner, so the tiles
        // always cover the screen.
        final int width = Gfx.getSpriteWidth(26);
        final int height = Gfx.getSpriteHeight(26);
        final int tileX = (HG.toInt(-HG.mul(this.viewX, GameConstants.zoomFactor)) << 3) / 10 % width - width;
        final int tileY = (HG.toInt(HG.mul(this.viewY, GameConstants.zoomFactor)) << 3) / 10 % height - height;
        for (int i = tileX; i < Gfx.screenWidth; i += width) {
            for (int j = tileY; j < Gfx.screenHeight; j += height) {
                Gfx.drawSprite(graphics, i, j, tileSprite);
            }
        }
        final int count = this.objects.size();
        int overlayIndex = count;
        while (--overlayIndex >= 0) {
            final Actor actor = (Actor) this.objects.elementAt(overlayIndex);
            // Overlays are shifted by depth: x gains twice posZ and y loses posZ, the same shift
            // used for shadows.
            actor.paintOverlay(graphics, this.screenX(actor.posX + (actor.posZ << 1)), this.screenY(actor.posY - actor.posZ));
        }
        // scattered decorations on a 50 pixel grid, seeded so they stay in place
        final int originX = Gfx.screenWidth / 2 - HG.toInt(HG.mul(this.viewX, GameConstants.zoomFactor));
        final int span = 1 + HG.toInt(HG.mul(this.viewRange, GameConstants.zoomFactor));
        final int columns = ((span / 50) << 1) + 1;
        final int left = originX - (span - 25) / 50 * 50 - 25;
        int blockY = HG.toInt(HG.mul(this.viewY, GameConstants.zoomFactor)) * 9 / 10 % 2000 - 2000;
        do {
            this.random.setSeed(0L);
            int row = 40;
            while (--row >= 0) {
                final int cellY = row * 50 + blockY;
                int column = columns;
                while (--column >= 0) {
                    if (this.nextRandom(20) == 0) {
                        final int cellX = column * 50 + left;
                        int frame = 0;
                        int sprite;
                        switch (this.nextRandom(8)) {
                            case 0: {
                                sprite = 49;
                                break;
                            }
                            case 1:
                            case 2: {
                                sprite = 50;
                                frame = this.nextRandom(Gfx.getSpriteInfo(50, 2));
                                break;
                            }
                            default: {
                                sprite = 51;
                                frame = this.nextRandom(Gfx.getSpriteInfo(51, 2));
                                break;
                            }
                        }
                        // Math.max keeps nextRandom's bound positive when a sprite is 50 pixels or
                        // wider.
                        Gfx.drawSprite(graphics, cellX + this.nextRandom(Math.max(1, 50 - Gfx.getSpriteWidth(sprite))), cellY + this.nextRandom(Math.max(1, 50 - Gfx.getSpriteHeight(sprite))), sprite, frame, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            blockY += 2000;
        } while (blockY < Gfx.screenHeight);
        int shadowIndex = count;
        while (--shadowIndex >= 0) {
            final Actor actor = (Actor) this.objects.elementAt(shadowIndex);
            actor.paintShadow(graphics, this.screenX(actor.posX + (actor.posZ << 1)), this.screenY(actor.posY - actor.posZ));
        }
        final int jumpX = this.screenX(0);
        final int jumpY = this.screenY(0);
        Gfx.drawSprite(graphics, jumpX, jumpY, 40);
        if (jumpY < Gfx.screenHeight) {
            final int legY = jumpY + Gfx.getSpriteHeight(40) + Gfx.getSpriteInfo(40, 6);
            final int leftLegX = jumpX + Gfx.getSpriteInfo(40, 5);
            final int rightLegX = leftLegX + Gfx.getSpriteWidth(40);
            Gfx.drawSprite(graphics, leftLegX, legY, 38);
            Gfx.drawSprite(graphics, rightLegX, legY, 39);
        }
        if (this.cursor != null) {
            final int cursorX = this.screenX(this.cursor.posX);
            final int cursorY = this.screenY(this.cursor.posY);
            // Before the jump, the band runs from the two posts, 73 pixels left and 67 right of
            // the base, to points 8 pixels either side of the cursor. Each side is three lines,
            // dark above and below a red middle. In the air phase the band is drawn straight
            // between the posts while it is on screen and the flight is not finished.
            if (!this.cursor.isAirPhase()) {
                graphics.setColor(9306112);
                graphics.drawLine(jumpX - 73, jumpY - 13 - 1, cursorX - 8, cursorY - 8 - 1);
                graphics.drawLine(jumpX - 73, jumpY - 13 + 1, cursorX - 8, cursorY - 8 + 1);
                graphics.drawLine(jumpX + 67, jumpY - 13 - 1, cursorX + 8, cursorY - 8 - 1);
                graphics.drawLine(jumpX + 67, jumpY - 13 + 1, cursorX + 8, cursorY - 8 + 1);
                graphics.setColor(16711680);
                graphics.drawLine(jumpX - 73, jumpY - 13, cursorX - 8, cursorY - 8);
                graphics.drawLine(jumpX + 67, jumpY - 13, cursorX + 8, cursorY - 8);
            }
            else if (jumpY - 13 < Gfx.screenHeight && !this.cursor.isFinished()) {
                graphics.setColor(9306112);
                graphics.drawLine(jumpX - 73, jumpY - 13 - 1, jumpX + 67, jumpY - 13 - 1);
                graphics.drawLine(jumpX - 73, jumpY - 13 + 1, jumpX + 67, jumpY - 13 + 1);
                graphics.setColor(16711680);
                graphics.drawLine(jumpX - 73, jumpY - 13, jumpX + 67, jumpY - 13);
            }
        }
        // The posts are drawn after the band, so they cover its ends.
        Gfx.drawSprite(graphics, jumpX - 73, jumpY - 13, 36);
        Gfx.drawSprite(graphics, jumpX + 67, jumpY - 13, 36);
        this.paintGrid(graphics);
        int paintIndex = this.objects.size();
        while (--paintIndex >= 0) {
            final Actor actor = (Actor) this.objects.elementAt(paintIndex);
            actor.paintAt(graphics, this.screenX(actor.posX), this.screenY(actor.posY));
        }
        Gfx.drawSprite(graphics, this.screenX(0) + 7, this.screenY(0) + 178, 37);
        switch (HG.getState()) {
            case 6: {
                // The takeoff marker shows only while savedY is non-zero, which a hit or a change
                // of base clears.
                if (this.savedY != 0) {
                    Gfx.drawSprite(graphics, this.screenX(this.savedX), this.screenY(this.savedY), 52);
                }
                break;
            }
            case 8:
            case 9: {
                final int resultSprite = this.currentTile.selected ? 62 : 63;
                final int resultX = this.screenX(this.cursor.posX);
                final int resultY = this.screenY(this.cursor.posY);
                final int spriteWidth = Gfx.getSpriteWidth(resultSprite);
                final int spriteHeight = Gfx.getSpriteHeight(resultSprite);
                // The clip grows with explodeTimer and reaches the full sprite size at 250. At 125
                // only the middle half shows in each direction, and higher values clip nothing.
                final int clipWidth = spriteWidth * this.explodeTimer / 250;
                final int clipHeight = spriteHeight * this.explodeTimer / 250;
                graphics.setClip(resultX - clipWidth / 2, resultY - clipHeight / 2, clipWidth, clipHeight);
                Gfx.drawSprite(graphics, resultX, resultY, resultSprite);
                Gfx.resetClip(graphics);
                // The number under the result is HG.toInt of the cursor's y divided by 20, the
                // scale of the grid markers, followed by frame 10 of the digit sprite 53.
                Gfx.drawSprite(graphics, resultX + Gfx.drawTextWidth(graphics, resultX - Gfx.getSpriteWidth(53) / 2, resultY + spriteHeight, HG.toInt(this.cursor.posY) / 20, Graphics.TOP | Graphics.HCENTER, 53) / 2, resultY + spriteHeight, 53, 10, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 10: {
                this.cursor.paintMenu(graphics, this.screenX(this.cursor.posX), this.screenY(this.cursor.posY));
                break;
            }
        }
        this.paintOverlay(graphics);
    }

    /**
     * Draws the side walls, distance markers and trees, but only for the sides whose field edge is
     * on screen. With both edges off screen it draws nothing.
     */
    private void paintGrid(final Graphics graphics) {
        final int leftEdgeX = this.screenX(-this.viewRange);
        final int rightEdgeX = this.screenX(this.viewRange);
        final int frameCount = Gfx.getSpriteInfo(29, 2);
        // Each wall sits a margin outside its field edge, capped so that it stays at least partly
        // on screen.
        final int leftWallX = Math.min(leftEdgeX - this.margin, Gfx.getSpriteWidth(41));
        final int rightWallX = Math.max(rightEdgeX + this.margin, Gfx.screenWidth - Gfx.getSpriteWidth(42));
        final int height = Gfx.getSpriteHeight(41);
        final int markerStep = HG.toFixed(100);
        final boolean showLeft = leftEdgeX > 0;
        final boolean showRight = rightEdgeX < Gfx.screenWidth;
        if (!showLeft && !showRight) {
            return;
        }
        for (int wallY = HG.toInt(HG.mul(this.viewY, GameConstants.zoomFactor)) % height - height; wallY < Gfx.screenHeight; wallY += height) {
            if (showLeft) {
                Gfx.drawSprite(graphics, leftWallX, wallY, 41);
            }
            if (showRight) {
                Gfx.drawSprite(graphics, rightWallX, wallY, 42);
            }
        }
        // distance markers every 5 units, labelled every 25
        final int firstMarker = HG.toInt(this.worldY(-this.margin)) / 20 / 5 + 1;
        // firstMarker is the next 5-unit step above the world y at screen y minus margin. The loop
        // then lowers markerPos by 100 per marker until it passes the screen bottom plus margin.
        // Each marker's animation frame is offset by its distance, so neighbouring markers stay
        // out of step.
        final int leftMarkerX = leftEdgeX - this.margin / 2;
        final int rightMarkerX = rightEdgeX + this.margin / 2;
        int markerPos = HG.toFixed(firstMarker * 5 * 20);
        while (true) {
            final int screenY = this.screenY(markerPos);
            final int distance = HG.toInt(markerPos) / 20;
            final int markerSprite = distance % 25 == 0 ? 30 : 29;
            if (screenY > Gfx.screenHeight + this.margin) {
                break;
            }
            final int frame = (distance + HG.ticks / 100) % frameCount;
            if (showLeft) {
                Gfx.drawSprite(graphics, leftMarkerX, screenY, markerSprite, frame);
                if (markerSprite == 30) {
                    // Labelled markers print the distance inside the field edge and then frame 10
                    // of sprite 53 right after the digits.
                    Gfx.drawSprite(graphics, leftEdgeX + Gfx.drawTextWidth(graphics, leftEdgeX, screenY, distance, Graphics.VCENTER | Graphics.LEFT, 53), screenY, 53, 10, Graphics.VCENTER | Graphics.LEFT);
                }
            }
            if (showRight) {
                Gfx.drawSprite(graphics, rightMarkerX, screenY, markerSprite, frame);
                if (markerSprite == 30) {
                    final int width = Gfx.getSpriteWidth(53);
                    Gfx.drawTextWidth(graphics, rightEdgeX - width, screenY, distance, Graphics.VCENTER | Graphics.RIGHT, 53);
                    Gfx.drawSprite(graphics, rightEdgeX - width, screenY, 53, 10, Graphics.VCENTER | Graphics.LEFT);
                }
            }
            markerPos -= markerStep;
        }
        // trees along both sides, seeded per side so they stay in place
        final int treeStartY = HG.toInt(HG.mul(this.viewY, GameConstants.zoomFactor)) % 1000 - 1000;
        // Each side is reseeded with its side number per 1000-pixel block, so the two sides differ
        // but each repeats every block. Trees stack down the block with random gaps of 0 to 9
        // pixels and stop once the stacked height would reach 1000, which keeps blocks from
        // overlapping.
        final int cursorY = (this.cursor == null) ? 0 : this.screenY(this.cursor.posY);
        int side = 2;
        while (--side >= 0) {
            int baseX = 0;
            int range = 0;
            int blockY = treeStartY;
            int treeSprite = -1;
            int altSprite = -1;
            switch (side) {
                case 0: {
                    if (showLeft) {
                        baseX = leftWallX - 34;
                        range = 11;
                        treeSprite = 43;
                        altSprite = 45;
                        break;
                    }
                    continue;
                }
                case 1: {
                    if (showRight) {
                        baseX = rightWallX + Gfx.getSpriteWidth(42) - 10 - 11;
                        range = 11;
                        treeSprite = 44;
                        altSprite = 46;
                        break;
                    }
                    continue;
                }
            }
            do {
                this.random.setSeed(side);
                int travelled = 0;
                int y = blockY;
                int bottom;
                int gap;
                do {
                    final int x = baseX + this.nextRandom(range);
                    int frame = 0;
                    int sprite;
                    switch (this.nextRandom(5)) {
                        case 0:
                        case 1: {
                            sprite = 47;
                            break;
                        }
                        case 2: {
                            sprite = 48;
                            break;
                        }
                        case 3: {
                            sprite = altSprite;
                            break;
                        }
                        default: {
                            sprite = treeSprite;
                            // Frame 1 when the cursor's screen y lies between y and the sprite's
                            // bottom, 2 when the cursor is at or above y, and 0 when it is below.
                            // The modulo falls back to a lower frame for sprites that have fewer
                            // frames.
                            if (cursorY < y + Gfx.getSpriteHeight(sprite)) {
                                frame = (cursorY > y) ? 1 : 2;
                            }
                            frame %= Gfx.getSpriteInfo(sprite, 2);
                            break;
                        }
                    }
                    final int offset = Gfx.getSpriteInfo(sprite, 6);
                    final int step = Gfx.getSpriteHeight(sprite) - offset;
                    final int total = travelled + step;
                    bottom = y + step;
                    if (total >= 1000) {
                        break;
                    }
                    // Only trees whose bottom is below the top edge are drawn, but every tree
                    // still uses its random numbers, so the layout stays fixed.
                    if (bottom > 0) {
                        Gfx.drawSprite(graphics, x, bottom, sprite, frame);
                    }
                    gap = this.nextRandom(10);
                    travelled = total + gap;
                } while ((y = bottom + gap) < Gfx.screenHeight);
                blockY += 1000;
            } while (blockY < Gfx.screenHeight);
        }
    }

    /**
     * Draws the on-screen display on top of the world: the altitude gauge, satellite indicators
     * and tile arrow when allowSpecial is set, the banner, and the softkey and quit sprites when
     * not in demo mode.
     */
    private void paintOverlay(final Graphics graphics) {
        if (this.allowSpecial) {
            // The gauge x runs from -maxShift to +maxShift as gaugeOffset goes from -200 to 200.
            if (this.gaugeOffset != -200) {
                // fill grows with HG.toInt of the cursor's altitude: 300 gives 115 pixels and 150
                // gives 57. Sprite 55 is drawn that much higher than 119.
                final int maxShift = 4 + Gfx.getSpriteWidth(55) / 2;
                final int gaugeX = maxShift * this.gaugeOffset / 200;
                final int fill = 115 * ((this.cursor != null) ? HG.toInt(this.cursor.altitude) : 0) / 300;
                Gfx.drawSprite(graphics, gaugeX, 4, 54);
                Gfx.drawSprite(graphics, gaugeX, 119 - fill, 55);
            }
            // at most two off-screen indicators for satellites above the view
            int shown = 0;
            // Only the first two satellites above the screen are counted. Each indicator index
            // starts from the count already shown and rises once past distance 500 and again past
            // 1000, and only indexes 0 and 1 draw, as sprites 58 and 59. So a first satellite 700
            // away shows 59, and a second one 700 away shows nothing.
            for (int i = 0; i < this.satellites.size(); ++i) {
                final Satellite satellite = (Satellite) this.satellites.elementAt(i);
                final int screenX = this.screenX(satellite.posX);
                final int screenY = this.screenY(satellite.posY);
                if (screenY <= 0) {
                    final int distance = HG.toInt(satellite.posY - this.worldY(0));
                    final int width = Gfx.getSpriteWidth(56);
                    final int clampedX = Math.max(width / 2, Math.min(screenX, Gfx.screenWidth - width / 2));
                    int indicator = shown;
                    if (distance > 500) {
                        ++indicator;
                    }
                    if (distance > 1000) {
                        ++indicator;
                    }
                    if (indicator < 2) {
                        Gfx.drawSprite(graphics, clampedX, 0, indicator + 58);
                    }
                    if (++shown == 2) {
                        break;
                    }
                }
            }
            // The distance to a tile is measured from the base in states 4 and 6, from the cursor
            // in flight and from the camera otherwise, never below 0.
            int referenceY;
            switch (HG.getState()) {
                case 4:
                case 6: {
                    referenceY = 0;
                    break;
                }
                case 7: {
                    referenceY = Math.max(this.cursor.posY, 0);
                    break;
                }
                default: {
                    referenceY = Math.max(this.viewY, 0);
                    break;
                }
            }
            // arrow and distance to the active tile when it is above the view
            for (int tileIndex = 0; tileIndex < this.tiles.size(); ++tileIndex) {
                // Only the first active tile above the screen gets an arrow and a distance,
                // because of the break. The arrow stays lit during flight and otherwise blinks
                // every 500 ticks. Sprite 56 marks a tile with no child, and 57 one with a chain
                // still to follow.
                final PowerNode node;
                final int distance;
                if ((node = (PowerNode) this.tiles.elementAt(tileIndex)).active && (distance = HG.toInt(node.posY - referenceY + 16384)) >= 0) {
                    final int screenX = this.screenX(node.posX);
                    final int screenY = this.screenY(node.posY);
                    if (screenY <= 0) {
                        final int digitWidth = Gfx.getSpriteWidth(53);
                        final int textWidth = (HG.log10(distance) + 1) * digitWidth;
                        final int arrowWidth = Gfx.getSpriteWidth(56);
                        final int arrowHeight = Gfx.getSpriteHeight(56);
                        final int arrowX = Math.max(arrowWidth / 2, Math.min(screenX, Gfx.screenWidth - arrowWidth / 2));
                        final int textX = Math.max(textWidth / 2, Math.min(screenX, Gfx.screenWidth - textWidth / 2));
                        final int textY = arrowHeight + 2;
                        if (this.cursor != null && this.cursor.isInFlight() || (HG.ticks / 500 & 0x1) == 0x0) {
                            Gfx.drawSprite(graphics, arrowX, 0, (node.child == null) ? 56 : 57, 2);
                        }
                        Gfx.drawTextWidth(graphics, textX, textY, distance / 20, Graphics.TOP | Graphics.HCENTER, 53);
                        Gfx.drawSprite(graphics, textX + textWidth / 2 - digitWidth, textY, 53, 10);
                        break;
                    }
                }
            }
        }
        if (this.messageLines != null) {
            final Font font = Gfx.getFont(1);
            final int charWidth = font.charWidth('W');
            final int fontHeight = Gfx.getFontHeight(1);
            // The text block is centred on the upper third of the screen, but never starts higher
            // than one line from the top.
            int lineY = Gfx.screenHeight / 3 - this.messageLines.length * fontHeight / 2;
            if (lineY < fontHeight) {
                lineY = fontHeight;
            }
            graphics.setFont(Gfx.getFont(1));
            for (int line = 0; line < this.messageLines.length; ++line) {
                final String text = this.messageLines[line];
                final int length = text.length();
                int charX = (Gfx.screenWidth - text.length() * charWidth + charWidth) / 2;
                for (int index = 0; index < length; ++index) {
                    final char character = text.charAt(index);
                    int drawX = charX;
                    // letters slide in from the right, then out to the left
                    switch (this.messageState) {
                        // Letter i lands when the timer drops to (longestLine - i - 1) * 100. With
                        // longestLine 5 the timer starts at 1000: letter 0 lands at 400 and letter
                        // 4 at 0, starting two screen widths to the right.
                        case -1: {
                            final int delay = this.messageTimer - (this.longestLine - index - 1) * 100;
                            drawX += Gfx.screenWidth * (delay < 0 ? 0 : delay) / 500;
                            break;
                        }
                        case 1: {
                            // The elapsed time is the full phase length minus the timer. Letter i
                            // starts moving once it reaches (i - 1) * 100, so letter 0 is already
                            // a fifth of the screen width left as the phase begins, and later
                            // letters follow 100 apart.
                            final int delay = 500 + 100 * this.longestLine - this.messageTimer - (index - 1) * 100;
                            drawX -= Gfx.screenWidth * (delay < 0 ? 0 : delay) / 500;
                            break;
                        }
                    }
                    // Letters off screen are skipped. Each visible letter gets four diagonal
                    // copies as an outline, then the black letter on top.
                    if (drawX >= 0 && drawX <= Gfx.screenWidth + charWidth) {
                        graphics.setColor(268435455);
                        graphics.drawChar(character, drawX - 1, lineY - 1, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawChar(character, drawX + 1, lineY - 1, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawChar(character, drawX - 1, lineY + 1, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawChar(character, drawX + 1, lineY + 1, Graphics.TOP | Graphics.HCENTER);
                        graphics.setColor(0);
                        graphics.drawChar(character, drawX, lineY, Graphics.TOP | Graphics.HCENTER);
                    }
                    charX += charWidth;
                }
                lineY += fontHeight;
            }
        }
        if (!HG.isDemo()) {
            // The left softkey shows in state 6 unless the main level is still before its first
            // root tile, the same rule handleKeyPress uses for key 9.
            if (HG.getState() == 6 && (!this.isMainLevel() || this.rootTileCount > 0)) {
                Gfx.drawSprite(graphics, 1, Gfx.screenHeight - 1, 22, 9, Graphics.BOTTOM | Graphics.LEFT);
            }
            Gfx.drawSprite(graphics, Gfx.screenWidth - 1, Gfx.screenHeight - 1, 22, 4, Graphics.BOTTOM | Graphics.RIGHT);
            switch (HG.getState()) {
                case 3:
                case 2: {
                    if (HG.ticks / 500 % 2 == 0) {
                        Gfx.drawSprite(graphics, Gfx.screenWidth - 1, Gfx.screenHeight - 1 - Gfx.getSpriteHeight(22) * 3 / 2, 22, 8, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    break;
                }
                case 6: {
                    Gfx.drawSprite(graphics, Gfx.screenWidth - 1, Gfx.screenHeight - 1 - Gfx.getSpriteHeight(22) * 3 / 2, 22, 8, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
                }
            }
            Gfx.drawSprite(graphics, Gfx.screenWidth - 1 - Gfx.getSpriteWidth(15), 1, 15);
        }
    }

    /**
     * Clearing the sign bit makes the value non-negative, so the result lies from 0 to bound minus
     * 1. bound must be positive.
     */
    private int nextRandom(final int bound) {
        return (this.random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    /**
     * Converts world x to screen x, with the camera at the screen centre.
     */
    public final int screenX(final int x) {
        return HG.toInt(HG.mul(x - this.viewX, GameConstants.zoomFactor)) + Gfx.screenWidth / 2;
    }

    /**
     * World y grows upward while screen y grows downward, so the offset is negated: a point above
     * the camera lands above the screen centre.
     */
    public final int screenY(final int y) {
        return -HG.mul(HG.toInt(y - this.viewY), GameConstants.zoomFactor) + Gfx.screenHeight / 2;
    }

    /**
     * Converts screen coordinates back to world coordinates around the camera. paintGrid uses
     * worldY to find the first marker, and paintOverlay uses it for satellite distances.
     */
    public final int worldX(final int x) {
        return HG.div(HG.toFixed(x - Gfx.screenWidth / 2), GameConstants.zoomFactor) + this.viewX;
    }

    public final int worldY(final int y) {
        return HG.div(-HG.toFixed(y - Gfx.screenHeight / 2), GameConstants.zoomFactor) + this.viewY;
    }

    static {
        moveSpeed = HG.div(HG.ratio(34, 1000), HG.ratio(1000, 1000));
        zoomFactor = HG.ratio(150, 100);
        baseScale = HG.ratio(50, 100);
    }
}
