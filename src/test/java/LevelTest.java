import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class LevelTest {
    /**
     * Converts a whole number to 16.16 fixed point: fx(150) = 150 << 16 = 9830400. Numbers above
     * 32767 overflow into the sign bit.
     */
    private static int fx(int n) {
        return n << 16;
    }

    /** A level card with one node, built as EntityList.readFrom fills it. */
    private static FoundationCard level(int mode, int limit, int goal, int nodeY) throws Exception {
        // Same layout as ProgressTest.card: four id bytes, a zero, then a flag byte. A flag of -1
        // gives an unlocked card.
        byte[] header = { 0, 0, 2, (byte) 190, 0, -1 };
        FoundationCard card = new FoundationCard(new DataInputStream(new ByteArrayInputStream(header)));
        card.mode = mode;
        card.limit = limit;
        card.goal = goal;
        card.viewRange = fx(150);
        // Node row laid out as in the PowerNode test: y at index 1, radius at index 3, the top pay
        // at 5 and the base pay at 6.
        card.powerSpecs = new int[][] { { 0, fx(nodeY), 0, fx(80), 0, 400, 100 } };
        card.satelliteSpecs = new int[0][];
        return card;
    }

    /** Waits for the jumper on its base, taking the first base the level offers. */
    private static void waitToAim() throws Exception {
        // Bounded at 200 rounds of 2 frames. FIRE clears any screen (hint, result) that opens
        // first. State 6 with a cursor means the jumper waits on its base.
        for (int i = 0; i < 200; i++) {
            Game.frames(2);
            if (HG.getCurrentScreen() != null) {
                Game.press(Game.FIRE);
            } else if (HG.getState() == 6 && HG.focusTarget.cursor != null) {
                return;
            }
        }
        throw new AssertionError("no jumper to aim");
    }

    /** A short pull: the first base lands about 295 up the track. */
    private static void jump() throws Exception {
        waitToAim();
        // Holding DOWN for 4 steps is the short pull. Firing must switch to state 7, and the loop
        // waits for that state to end, clearing screens that open meanwhile.
        Game.hold(Game.DOWN, 4);
        Game.press(Game.FIRE);
        assertEquals(7, HG.getState());
        while (HG.getState() == 7) {
            Game.frames(2);
            if (HG.getCurrentScreen() != null) {
                Game.press(Game.FIRE);
            }
        }
    }

    /** Closes the menus over the level up to its end menu, if it ends. */
    private static Menu endMenu() throws Exception {
        for (int i = 0; i < 100; i++) {
            Game.frames(3);
            Menu top = HG.getCurrentScreen();
            // The end menu is the one whose fire command is 2. With no menu open and state 4 or 6
            // again, only the turn ended, so null is returned.
            if (top != null && top.fireCommandId == 2) {
                return top;
            }
            if (top != null) {
                Game.press(Game.FIRE);
            } else if (HG.getState() == 4 || HG.getState() == 6) {
                return null;
            }
        }
        throw new AssertionError("the turn did not end");
    }

    @Test
    public void aJumpLandsOnTheNodeAndTheTrainingIsWon() throws Exception {
        Game.start();
        Game.choose("Play");
        Game.choose("Training");
        assertNotNull(HG.focusTarget);
        waitToAim();
        Game.hold(Game.DOWN, 4);
        Game.press(Game.FIRE);
        assertEquals(7, HG.getState());
        // Stops at state 11 or 9, so any other outcome fails at the assert instead of spinning
        // through all 300 rounds.
        for (int i = 0; i < 300 && HG.getState() != 11 && HG.getState() != 9; i++) {
            Game.frames(2);
            // FIRE only in state 7, so the result screen of state 11 stays up for the check below.
            if (HG.getCurrentScreen() != null && HG.getState() == 7) {
                Game.press(Game.FIRE);
            }
        }
        assertEquals(11, HG.getState());
        assertTrue(Game.text(HG.getCurrentScreen().getItem(0)).startsWith("Money\n"));
        assertNotNull(endMenu());
        // Training won: the bases it gives are unlocked and new.
        assertTrue(HG.cardPool.findById(712).isNew());
        Game.press(Game.FIRE);
        assertNull(HG.focusTarget);
        assertEquals(10, HG.getCurrentScreen().screenId);
        // Training is won, so its entries are gone from the play menu.
        assertEquals("Levels", Game.text(HG.getCurrentScreen().getItem(0)));
    }

    @Test
    public void turnsEndByTheLevelsRules() throws Exception {
        Game.start();
        // The node sits at 295, where the short pull lands. A goal of 100 is reachable in one
        // jump.
        FoundationCard card = level(0, 0, 100, 295);
        card.reward = 703;
        // Game state is changed from the test thread only while holding the HG.class lock.
        synchronized (HG.class) {
            HG.applyCard(card);
        }
        jump();
        assertNotNull(endMenu());
        assertTrue(card.score >= 100);
        // A won level unlocks its reward.
        assertTrue(HG.cardPool.findById(703).isNew());
        Game.press(Game.FIRE);

        // A goal of 100000 cannot be met. The mode 0 level still ends after its one turn, with a
        // score of 0.
        card = level(0, 0, 100000, 295);
        synchronized (HG.class) {
            HG.applyCard(card);
        }
        jump();
        assertNotNull(endMenu());
        assertEquals(0, card.score);
        Game.press(Game.FIRE);

        // Mode 1: missing with the last attempt ends the level, lost.
        card = level(1, 2, 0, 900);
        synchronized (HG.class) {
            HG.applyCard(card);
        }
        jump();
        assertNull(endMenu());
        jump();
        assertNotNull(endMenu());
        assertNotNull(HG.focusTarget.currentTile);
        Game.press(Game.FIRE);

        // Mode 1 with no attempt to spare: the miss still ends the level with its result.
        card = level(1, 1, 0, 900);
        synchronized (HG.class) {
            HG.applyCard(card);
        }
        jump();
        assertNotNull(endMenu());
        Game.press(Game.FIRE);

        // Mode 2: a miss spends the base and the level goes on with the next.
        card = level(2, 0, 0, 900);
        synchronized (HG.class) {
            HG.applyCard(card);
        }
        // Counted before the jump, so the drop of one shows the missed base was spent.
        int bases = HG.deck.filterByType(2).size();
        jump();
        assertNull(endMenu());
        assertEquals(bases - 1, HG.focusTarget.units.filterByType(2).size());
        // The level is still running here, so it is left by hand.
        synchronized (HG.class) {
            HG.exitLevel();
        }
    }

    /** A level of its own, not run by the game loop, holding a jumper for the actors to meet. */
    private static GameConstants field() throws Exception {
        // Built directly instead of through applyCard, so the game loop never ticks it and the
        // test drives every step.
        FoundationCard card = level(0, 0, 0, 300);
        HG.selectedCard = card;
        GameConstants field = new GameConstants(card);
        field.cursor = new SkiJumper((Building) HG.cardPool.findById(710));
        field.addObject(field.cursor);
        return field;
    }

    @Test
    public void nodesPayByDistanceAndAlongTheirChain() throws Exception {
        Game.start();
        synchronized (HG.class) {
            GameConstants field = field();
            PowerNode node = new PowerNode(new int[] { 0, fx(100), 0, fx(60), 1, 500, 100 });
            field.addObject(node);
            SkiJumper jumper = field.cursor;
            jumper.posY = fx(100);
            // An inactive node pays nothing, even in range.
            assertEquals(0, node.computeValue());
            node.active = true;
            // Inside the inner ring (radius / 5) the node pays its maximum.
            jumper.posX = fx(10);
            assertEquals(500, node.computeValue());
            assertEquals(2, node.state);
            jumper.posX = fx(20);
            // Inner ring = 60 / 5 = 12. At distance 20: 100 + 400 * (60 - 20) / (60 - 12) = 433.
            assertEquals(100 + 400 * 40 / 48, node.computeValue());
            assertEquals(1, node.state);
            jumper.posX = fx(36);
            // At distance 36: 100 + 400 * 24 / 48 = 300.
            assertEquals(300, node.computeValue());
            assertEquals(0, node.state);
            jumper.posX = fx(61);
            // Distance 61 is past the radius of 60.
            assertEquals(0, node.computeValue());
            assertFalse(node.isInRange(jumper));

            PowerNode child = new PowerNode(new int[] { 0, fx(300), 0, fx(60), 1, 500, 100 });
            child.parent = node;
            node.child = child;
            field.addObject(child);
            jumper.posX = 0;
            node.computeValue();
            child.active = true;
            jumper.posY = fx(300);
            child.computeValue();
            // Both nodes pay their top of 500 at distance 0, and the child sums its chain: 500 +
            // 500.
            assertEquals(1000, child.totalValue());
            assertEquals(2, child.chainLength());
            // With chainId 0 the child no longer counts its parent.
            child.chainId = 0;
            assertEquals(1, child.chainLength());
        }
    }

    @Test
    public void satellitesCrashTheJumperOncePerFrame() throws Exception {
        Game.start();
        synchronized (HG.class) {
            GameConstants field = field();
            Satellite satellite = new Satellite(new int[] { 0, fx(200), fx(50), fx(20), fx(3) });
            field.addObject(satellite);
            SkiJumper jumper = field.cursor;
            satellite.posX = fx(100);
            satellite.posY = fx(200);
            jumper.posX = fx(100 + 40);
            jumper.posY = fx(200);
            assertFalse(satellite.collidesWith(jumper));
            jumper.posX = fx(100 + 10);
            jumper.posY = fx(200 + 10);
            assertTrue(satellite.collidesWith(jumper));
            // A second check in the same frame reports no hit, so one overlap crashes only once.
            // update() starts the next frame.
            assertFalse(satellite.collidesWith(jumper));
            satellite.update();
            // An exact overlap does not count.
            jumper.posX = satellite.posX;
            jumper.posY = satellite.posY;
            assertFalse(satellite.collidesWith(jumper));
        }
    }

    @Test
    public void theJumperIsAimedInsideItsConeAndLaunchedOnlyWhenPulled() throws Exception {
        Game.start();
        synchronized (HG.class) {
            GameConstants field = field();
            SkiJumper jumper = field.cursor;
            assertFalse(jumper.tryTakeoff());
            // A sideways key from rest also pulls the jumper down, keeping it in the cone.
            jumper.handleKey(3, false, false);
            assertTrue(jumper.posY < 0);
            assertTrue(Math.abs(jumper.posX) <= -jumper.posY);
            // Alternating keys 5 and 4 pushes the aim to its limits: y at -240 and |x| at most 90,
            // both scaled by baseScale.
            for (int i = 0; i < 100; i++) {
                jumper.handleKey(5, false, false);
                jumper.handleKey(4, false, false);
            }
            assertEquals(-HG.mul(fx(240), GameConstants.baseScale), jumper.posY);
            assertTrue(Math.abs(jumper.posX) <= HG.mul(fx(90), GameConstants.baseScale));
            assertFalse(jumper.isInFlight());
            assertTrue(jumper.tryTakeoff());
            assertTrue(jumper.isInFlight());
            assertFalse(jumper.isAirPhase());

            // A jumper that crashes in the air comes down and slides at ground level.
            for (int i = 0; i < 100 && jumper.altitude <= 0; i++) {
                jumper.tick();
            }
            assertTrue(jumper.crash());
            // Bounded at 1000 ticks, so a jumper that never finishes fails the assert instead of
            // hanging.
            for (int i = 0; i < 1000 && !jumper.isFinished(); i++) {
                jumper.tick();
            }
            assertTrue(jumper.isFinished());
            assertEquals(0, jumper.altitude);
        }
    }

    @Test
    public void aScreenPointMapsBackToTheWorldWhereverTheCameraIs() throws Exception {
        Game.start();
        synchronized (HG.class) {
            FoundationCard card = level(0, 0, 0, 300);
            // Moving the node to x = 40 puts the camera off the middle of the track, so the round
            // trip is checked with an offset.
            card.powerSpecs[0][0] = fx(40);
            HG.selectedCard = card;
            GameConstants field = new GameConstants(card);
            // The camera goes to the node, off the middle of the track.
            field.focusTiles(true, false);
            assertEquals(fx(70), field.worldX(field.screenX(fx(70))));
            assertEquals(fx(330), field.worldY(field.screenY(fx(330))));
        }
    }
}
