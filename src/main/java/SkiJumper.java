/*
 * Simulates one jumper as a state machine driven by the state field, from aiming through run-up,
 * flight, landing, sliding and a timed fade before removal. Input handlers place the jumper inside
 * a wedge below the origin, and tryTakeoff starts a run-up that tick integrates until the jumper
 * crosses posY 0. Each flight tick splits into applyForces, which changes angle, speed or position
 * from keys, touch, track pull and wind, and integrate, which turns speed and angle into position
 * and altitude. Stats are copied from the Building at construction, may be scaled by applyProfile,
 * and are partly replaced on a crash. The paint methods read the state, poseIndex and effect
 * fields that tick updates.
 */
import javax.microedition.lcdui.Graphics;

public final class SkiJumper extends Actor {

    /**
     * Aiming bounds scaled by GameConstants.baseScale: the jumper may sit at most sideLimit to
     * either side and at most maxSink below the origin, must be at least takeoffHeight below it to
     * take off, and each aiming key moves it by steerStep times 34/1000.
     */
    private static final int sideLimit = HG.mul(HG.toFixed(90), GameConstants.baseScale);
    private static final int maxSink = HG.mul(HG.toFixed(240), GameConstants.baseScale);
    private static final int takeoffHeight = HG.mul(HG.toFixed(20), GameConstants.baseScale);
    private static final int steerStep = HG.mul(HG.toFixed(300), GameConstants.baseScale);

    /**
     * Per-tick tuning; the blend values are used as weights against 65536, so a weight w keeps the
     * old value with w and moves toward the target with 65536 minus w.
     */
    private static final int stopSpeed = HG.toFixed(1);
    private static final int minStep = HG.toFixed(5);
    private static final int fullLift = HG.toFixed(200);
    private static final int turnRate = HG.toFixed(10);
    private static final int pitchRate = HG.toFixed(50);
    private static final int turnDamping = HG.toFixed(1);
    private static final int pitchDampPos = HG.percent(7);
    private static final int pitchDampNeg = HG.percent(9);
    private static final int aimBlendX = HG.percent(8);
    private static final int aimBlendY = HG.percent(6);
    private static final int speedCapBlend = HG.percent(9);
    private static final int kickoffLimit = HG.toFixed(1000);
    private static final int kickoffG = HG.toFixed(200);
    private static final int kickoffDecel = HG.toFixed(1000);
    private static final int landingDecel = HG.percent(9);
    private static final int glideBlend = HG.percent(93);
    private static final int speedBlend = HG.percent(99);
    /**
     * frameScale multiplies each per-tick rate into a per-tick step, matching the 17 added to the
     * timers every tick.
     */
    private static final int frameScale = HG.ratio(17, 1000);

    /**
     * Source of the starting stats, of the icon used for hit tests and painting, and of the
     * distance thresholds read at landing and in computeDrag.
     */
    private Building config;
    private int startSpeed;      // Fixed starting speed
    private int runUpAccel;      // Per-tick acceleration on the run-up
    private int speedCap;        // Soft cap for speed (fixed)
    private int brakeRate;       // Per-tick speed decay (fixed)
    private int takeoffScale;    // Lift factor: vertical speed from speed (Q16)
    private int gravity;         // Gravity on vertical speed (fixed)
    private int pitchAccel;      // Acceleration factor when pitching up
    private int pitchDrag;       // Base drag when pitching down
    private int turnFactor;      // Turn rate factor
    private int windFactor;      // Q16 fraction: wind turn / drift strength
    private int maxRecovery;     // Upper bound on the bounce factor
    private int landingBrake;    // Per-tick speed scale when landed (Q16)

    /**
     * Starts at fullLift, changes with verticalSpeed in integrate and is set to 0 on landing; posZ
     * mirrors it divided by 8.
     */
    public int altitude;
    private int state;           // -2/-1 menu, 0 aiming, 1 dragging, 2 run-up, 3 rising, 4 descending, 5 crashed, 6 sliding, 7 done, 8 fading
    /**
     * crashShields counts crashes that crash() will absorb; savedSpeed holds the speed reached at
     * the end of the run-up, for beginApproach.
     */
    private int savedSpeed, scale, verticalSpeed, crashShields;
    /**
     * controlled switches applyForces and tick to direct positioning; onTrack enables the pull
     * toward world.currentTile, and trackLatched marks that the jumper is in its range.
     */
    private boolean controlled, crashed, onTrack, trackLatched;
    /**
     * Counts down from 374 in steps of 17 while latched, restarting at 374, and sizes the overlay
     * ring.
     */
    private int trackTimer;
    private int poseIndex, fadeTimer;

    /**
     * One trick effect at a time: effectId is 0 when none is active, and the effect drifts along
     * the angle captured at its start until effectAge passes 500.
     */
    private int effectId, effectX, effectY, effectAngle, effectAge;
    /**
     * Throttles unforced splashes; see spawnSplash.
     */
    private int spawnCooldown;
    /**
     * takeoffY is the posY where flight began, used for the landing distance; airTime and stopTime
     * grow by 17 per tick for award checks; bounceCount counts side-wall reflections from
     * integrate.
     */
    private int takeoffY, airTime, stopTime, bounceCount;
    /**
     * In state 1 touchStartX and touchStartY hold the grab offset in screen pixels; in states 3 to
     * 6 all four hold HG.toFixed values of the press point and the current finger.
     */
    private int touchStartX, touchStartY, touchX, touchY;
    /**
     * turnSpeed and pitchSpeed are set by keys and cleared on release; savedX and savedY keep the
     * aimed position so the run-up can be replayed.
     */
    private int turnSpeed, pitchSpeed, velX, velY, savedX, savedY;
    /**
     * Steering and wind clamp angle to plus or minus maxAngle, aiming sets it from HG.angleOf, and
     * wall bounces negate it.
     */
    private int angle, speed, fullScale;

    /**
     * Copies every stat from config so applyProfile and setState(5) can change them for this
     * jumper alone; note 106 grants one crash shield, 109 enables the track pull and 111 replaces
     * scale.
     */
    public SkiJumper(Building config) {
        setState(0);
        altitude = fullLift;
        this.config = config;
        startSpeed = config.startSpeed;
        runUpAccel = config.runUpAccel;
        speedCap = config.speedCap;
        brakeRate = config.brakeRate;
        takeoffScale = config.takeoffScale;
        gravity = config.gravity;
        pitchAccel = config.pitchAccel;
        pitchDrag = config.pitchDrag;
        turnFactor = config.turnFactor;
        windFactor = config.windFactor;
        maxRecovery = config.maxRecovery;
        landingBrake = config.landingBrake;
        scale = 65536;
        switch (config.note) {
            case 106: crashShields++; break;
            case 109: onTrack = true; break;
            case 111: scale = HG.percent(2); break;
        }
        // One tick in state 0 sets angle and poseIndex so the first paint has a valid pose.
        tick();
    }

    /**
     * Each listed stat is scaled by (1 + profile factor), so a factor of 0 leaves it unchanged;
     * pitchAccel alone takes an additive bonus. Calling this twice compounds the scaling.
     */
    public final void applyProfile(CellCard profile) {
        // Must run before tryTakeoff for startSpeed to count, and a later crash overwrites
        // speedCap, gravity, brakeRate and landingBrake whatever the profile gave.
        startSpeed += HG.mul(startSpeed, profile.startSpeed);
        runUpAccel += HG.mul(runUpAccel, profile.runUpAccel);
        speedCap += HG.mul(speedCap, profile.speedCap);
        brakeRate += HG.mul(brakeRate, profile.brakeRate);
        takeoffScale += HG.mul(takeoffScale, profile.takeoffScale);
        gravity += HG.mul(gravity, profile.gravity);
        pitchDrag += HG.mul(pitchDrag, profile.pitchDrag);
        turnFactor += HG.mul(turnFactor, profile.turnFactor);
        windFactor += HG.mul(windFactor, profile.windFactor);
        maxRecovery += HG.mul(maxRecovery, profile.maxRecovery);
        landingBrake += HG.mul(landingBrake, profile.landingBrake);
        pitchAccel += profile.pitchAccel;
    }

    /**
     * Dispatches a key by state and always returns false: menu states wait for key 6, state 0
     * steps the aimed position, and flight states set turn or pitch input and start trick effects;
     * states 1, 2, 7 and 8 ignore keys.
     */
    public final boolean handleKey(int key, boolean repeat, boolean select) {
        switch (state) {
            case -1: case -2:
                if (key == 6) { HG.setMode(6); setState(0); }
                return false;
            case 0: // aim before launch
                // The position moves against these signs: ky of 1 lowers posY deeper below the
                // origin and ky of -1 raises it toward 0.
                int kx = 0;
                int ky = 0;
                switch (key) {
                    case 2: ky--; break;
                    case 3: kx++; break;
                    case 4: kx--; break;
                    case 5: ky++; break;
                    case 12: kx++; ky--; break;
                    case 14: kx--; ky--; break;
                    case 18: kx++; ky++; break;
                    case 20: kx--; ky++; break;
                }
                // A sideways key while the jumper sits on or beyond a wedge edge, and within
                // sideLimit, also lowers it, so it slides down along the edge instead of pushing
                // into the clamp.
                if (kx != 0) {
                    boolean inCone = posX >= -posY || posX <= posY;
                    boolean inBounds = posX > -sideLimit && posX < sideLimit;
                    if (inCone && inBounds) ky = 1;
                }
                // Raising the jumper while it lies beyond a wedge edge also sets a sideways sign
                // chosen by which edge it is past.
                if (ky == -1 && posY < 0) {
                    if (posX < posY) kx = 1;
                    if (-posX < posY) kx = -1;
                }
                // The sound is requested only when lowering and not yet at maxSink.
                if (ky >= 1 && posY > -maxSink) Gfx.playSound(11);
                // Example: kx of 1 changes posX by minus steerStep*34/1000; the integer division
                // truncates toward zero.
                posX -= kx * steerStep * 34 / 1000;
                posY -= ky * steerStep * 34 / 1000;
                // Y is bounded first, then X by sideLimit, and last by the wedge posY <= posX <=
                // -posY; the wedge clamps only shrink posX, so both limits hold afterwards.
                if (posY < -maxSink) posY = -maxSink;
                if (posY > 0) posY = 0;
                if (posX > sideLimit) posX = sideLimit;
                if (posX < -sideLimit) posX = -sideLimit;
                if (posX > -posY) posX = -posY;
                if (posX < posY) posX = posY;
                return false;
            case 3: case 4: case 5: case 6: // airborne input
                // Only a controlled jumper can use these: a repeated key 2 places it at the
                // current tile with posY lowered by HG.toFixed(60), and key 6 without select drops
                // it into state 4.
                if (controlled) {
                    switch (key) {
                        case 2:
                            if (repeat && world.currentTile != null) {
                                posX = world.currentTile.posX;
                                posY = world.currentTile.posY - HG.toFixed(60);
                            }
                            break;
                        case 6: if (!select) setState(4); break;
                    }
                }
                if (!select) {
                    // While sliding, key 2 is ignored so it cannot start upward pitch or effect
                    // 117; other keys still apply.
                    if (state != 6 || key != 2) {
                        switch (key) {
                            case 2: pitchSpeed = pitchRate; break;
                            case 3: turnSpeed = -turnRate; break;
                            case 4: turnSpeed = turnRate; break;
                            case 5: pitchSpeed = -pitchRate; break;
                        }
                        // trick effect on press
                        switch (key) {
                            case 2:
                                startEffect(117);
                                break;
                            case 5:
                                startEffect(122);
                                break;
                        }
                        switch (key) {
                            case 2:
                            case 3:
                            case 4:
                                Gfx.playSound(17);
                                break;
                        }
                    }
                }
                return false;
        }
        return false;
    }

    /**
     * Clearing on release keeps each input active only while its key is held; states outside 3 to
     * 6 ignore releases.
     */
    public final boolean releaseKey(int key) {
        switch (state) {
            case 3: case 4: case 5: case 6:
                switch (key) {
                    case 2: case 5: pitchSpeed = 0; break;
                    case 3: case 4: turnSpeed = 0; break;
                }
                return false;
        }
        return false;
    }

    /**
     * The sprite's screen box is centred on the jumper; in state 0 a press inside it starts
     * dragging and stores the finger's offset from the centre, so the jumper does not jump to the
     * finger.
     */
    public final boolean handlePress(int x, int y, boolean select) {
        int screenX = world.screenX(posX);
        int screenY = world.screenY(posY);
        int spriteW = Gfx.getSpriteWidth(config.iconId);
        int spriteH = Gfx.getSpriteHeight(config.iconId);
        int left = screenX - spriteW / 2;
        int up = screenY - spriteH / 2;
        switch (state) {
            case -2: case -1:
                if (select) { HG.setMode(6); setState(0); }
                return false;
            case 0: {
                // grab the character when pressed on it
                if (x >= left && x <= left + spriteW && y >= up && y <= up + spriteH) {
                    setState(1);
                    touchStartX = x - screenX;
                    touchStartY = y - screenY;
                }
                return false;
            }
            case 3: case 4: case 5: case 6: {
                // Start and current touch both reset to the press point, so swipe and steering
                // offsets start at zero.
                touchX = touchStartX = HG.toFixed(x);
                touchY = touchStartY = HG.toFixed(y);
                if (controlled) {
                    if (select) setState(4);
                }
                return false;
            }
        }
        return false;
    }

    /**
     * In state 1 the finger, minus the grab offset, is mapped to world space and clamped into the
     * aiming wedge; in flight a mostly vertical swipe beyond an eighth of the screen height starts
     * a trick effect.
     */
    public final boolean handleDrag(int x, int y, int lastX, int lastY) {
        switch (state) {
            case 1: {
                int dx = x - touchStartX;
                int dy = y - touchStartY;
                posX = world.worldX(dx);
                posY = world.worldY(dy);
                // Here the wedge is clamped before the limits; because sideLimit is smaller than
                // maxSink, raising posY to -maxSink afterwards still leaves posX inside the wedge.
                if (posY > 0) posY = 0;
                if (posX > -posY) posX = -posY;
                if (posX < posY) posX = posY;
                if (posX < -sideLimit) posX = -sideLimit;
                if (posX > sideLimit) posX = sideLimit;
                if (posY < -maxSink) posY = -maxSink;
                if (x != lastX || y != lastY) {
                    // tick only while dragging downward
                    if (y > lastY) Gfx.playSound(11);
                }
                return false;
            }
            case 3: case 4: case 5: case 6: {
                touchX = HG.toFixed(x);
                touchY = HG.toFixed(y);
                // tdy is positive when the finger moved up, as screen y grows downward, so an
                // upward swipe starts effect 117 like key 2 and a downward one starts 122 like key
                // 5.
                int tdx = touchStartX - touchX;
                int tdy = touchStartY - touchY;
                if (Math.abs(tdy) > Math.abs(tdx)) {
                    int threshold = HG.toFixed(Gfx.screenHeight / 8);
                    if (tdy > threshold) {
                        startEffect(117);
                    }
                    if (tdy < -threshold) {
                        startEffect(122);
                    }
                }
                return false;
            }
        }
        return false;
    }

    public final void update() {
    }

    /**
     * Drops all touch state; a drag in progress also ends the world's drag, while state stays
     * unchanged.
     */
    public final void reset() {
        touchX = touchStartX = touchY = touchStartY = 0;
        switch (state) {
            case 1:
                world.endDrag();
                break;
        }
    }

    /**
     * Enters menu state -2; handleKey with key 6 or a select press leaves it again for state 0.
     */
    public final void quit() {
        HG.setMode(10);
        setState(-2);
    }

    /**
     * Stores the state and runs entry actions: a crash swaps in the fixed kickoff physics, sliding
     * restarts stopTime, done checks distance and bounce awards, and fading arms a timer of 500.
     */
    private void setState(int state) {
        this.state = state;
        switch (state) {
            case 5:
                speedCap = kickoffLimit;
                gravity = kickoffG;
                brakeRate = kickoffDecel;
                landingBrake = landingDecel;
                break;
            case 6:
                Gfx.vibrate(200);
                stopTime = 0;
                break;
            case 7:
                // The landing distance is measured from the takeoff altitude. config.minDistance
                // and config.maxDistance, each times 20, give the award thresholds.
                int dist = posY - takeoffY;
                if (dist <= HG.toFixed(config.minDistance * 20) && !crashed) {
                    HG.unlockAward(2);
                }
                // Unlike award 2, this one is granted whether or not the jumper crashed.
                if (dist >= HG.toFixed(config.maxDistance * 20)) {
                    HG.unlockAward(7);
                }
                // bounceCount counts side-wall reflections, not ground bounces.
                if (bounceCount >= HG.awardGoal(24)) {
                    HG.unlockAward(24);
                }
                break;
            case 8:
                fadeTimer = 500;
                break;
        }
    }

    public final void startControl() {
        controlled = true;
    }

    public final void endControl() {
        controlled = false;
    }

    /**
     * Succeeds only when aimed at least takeoffHeight below the origin, otherwise returns false
     * and changes nothing. It saves the aimed position so tick can replay the run-up, and zeroes
     * takeoffY until beginApproach sets it.
     */
    public final boolean tryTakeoff() {
        if (posY <= -takeoffHeight) {
            fullScale = 65536;
            speed = HG.mul(fullScale, startSpeed);
            savedX = posX;
            savedY = posY;
            setState(2);
            takeoffY = 0;
            Gfx.playSound(12);
            return true;
        }
        return false;
    }

    /**
     * Starts flight from the run-up result: restores savedSpeed, resets altitude and vertical
     * speed, and records posY as takeoffY for the distance check in setState(7).
     */
    public final void beginApproach() {
        speed = savedSpeed;
        altitude = fullLift;
        verticalSpeed = 0;
        setState(3);
        takeoffY = posY;
        Gfx.vibrate(500);
    }

    /**
     * The fade timer of 500, lowered by 17 per tick, reaches 0 or below on the 30th tick, when
     * tick removes the jumper from world.
     */
    public final void beginFall() {
        setState(8);
    }

    /**
     * Unforced calls are skipped while spawnCooldown is positive, each skip lowering it by 17, and
     * a spawn resets it to 100. Called every tick this gives one ring per 7 calls: values 100, 83,
     * 66, 49, 32 and 15 are skipped and the call at -2 spawns. Forced calls always spawn and also
     * reset the cooldown.
     */
    private void spawnSplash(int radius, boolean force) {
        if (spawnCooldown > 0 && !force) {
            spawnCooldown -= 17;
            return;
        }
        spawnCooldown = 100;
        world.addObject(new SplashRing(posX, posY, HG.toFixed(radius)));
    }

    /**
     * Ignored while an effect is active; otherwise uses sprite poseBase plus poseIndex so the
     * effect matches the current lean, and freezes position and angle at the start.
     */
    private void startEffect(int poseBase) {
        if (effectId == 0) {
            effectId = poseBase + poseIndex;
            effectX = posX;
            effectY = posY;
            effectAngle = angle;
            effectAge = 0;
        }
    }

    private int computeDrag() {
        // Extra drag ramps linearly from 0 at depth minDistance*20 to 10 × rating at depth
        // maxDistance*20, and is then multiplied by pitchDrag. With t clamped to [0,1], halfway
        // down and a rating of 2 gives 10 × pitchDrag.
        int topLimit = HG.toFixed(config.minDistance * 20);
        int bottomLimit = HG.toFixed(config.maxDistance * 20);
        int starDrag = HG.toFixed(config.rating);
        int depth = posY - topLimit;
        int range = bottomLimit - topLimit;
        int t = HG.div(depth, range);
        t = Math.max(0, Math.min(65536, t));
        int drag = HG.mul(t, HG.toFixed(10));
        drag = HG.mul(drag, starDrag);
        drag = HG.mul(drag, pitchDrag);
        return drag;
    }

    public final boolean crash() {
        // Each crash shield absorbs one crash; note 106 grants one.
        if (crashShields > 0) {
            crashShields--;
            return false;
        }
        // Returns true only when the crash takes effect; the crashed flag later blocks award 2.
        Gfx.vibrate(500);
        HG.recordEvent(9, 1);
        Gfx.playSound(13);
        setState(5);
        crashed = true;
        return true;
    }

    /**
     * Runs before integrate in flight states. A controlled jumper in flight is moved straight by
     * key or touch input and skips everything else, wind included; otherwise input decays and
     * steers, the track pull applies, and wind acts while altitude is nonzero.
     */
    private void applyForces() {
        // Steering and wind keep angle within plus or minus maxAngle; only integrate's wall bounce
        // changes it otherwise, by negation.
        int maxAngle = HG.div(205887, HG.toFixed(4));
        if (controlled && state > 2) {
            switch (HG.controlMode()) {
                case 1:
                    // Mode 1 moves by HG.toFixed(4) scaled by the held input against its full
                    // rate, so a released key moves nothing; mode 2 moves by the drag offset times
                    // HG.percent(1), with screen Y inverted.
                    posX += HG.mulDiv(HG.toFixed(4), turnSpeed, turnRate);
                    posY += HG.mulDiv(HG.toFixed(4), pitchSpeed, pitchRate);
                    break;
                case 2:
                    posX += HG.mul(touchX - touchStartX, HG.percent(1));
                    posY -= HG.mul(touchY - touchStartY, HG.percent(1));
                    break;
            }
            return;
        } else {
            // auto: apply decay + turning
            if (HG.controlMode() == 1) {
                // Pitch input shrinks each tick, with separate factors for up and down.
                if (pitchSpeed > 0) {
                    pitchSpeed = HG.mul(pitchSpeed, pitchDampPos);
                } else if (pitchSpeed < 0) {
                    pitchSpeed = HG.mul(pitchSpeed, pitchDampNeg);
                }
                turnSpeed = HG.mul(turnSpeed, turnDamping);
                // Turn input becomes an angle change; each sign is clamped on its own side, so
                // reaching maxAngle stops further turning that way only.
                int force = HG.mul(HG.div(turnSpeed, 205887), turnFactor);
                if (force > 0) angle = Math.min(maxAngle, angle + HG.mul(force, frameScale));
                else if (force < 0) angle = Math.max(-maxAngle, angle + HG.mul(force, frameScale));
                // Pitching up adds speed only while descending; pitching down always brakes,
                // harder the deeper the jumper is per computeDrag. Speed never drops below 0.
                if (pitchSpeed > 0 && state == 4) {
                    int accel = HG.mul(pitchSpeed, pitchAccel);
                    speed = Math.max(0, speed + HG.mul(accel, frameScale));
                } else if (pitchSpeed < 0) {
                    int drag = pitchDrag + computeDrag();
                    int decel = HG.mul(pitchSpeed, drag);
                    speed = Math.max(0, speed + HG.mul(decel, frameScale));
                }
            }
            if (HG.controlMode() == 2) {
                // The press point chases the finger each tick, so a still finger gives a shrinking
                // offset and steering fades unless the finger keeps moving.
                touchStartX = HG.mul(touchStartX, aimBlendX) + HG.mul(touchX, 65536 - aimBlendX);
                touchStartY = HG.mul(touchStartY, aimBlendY) + HG.mul(touchY, 65536 - aimBlendY);
                int tdx = touchX - touchStartX;
                int tdy = -(touchY - touchStartY);
                // Only the larger axis of the offset counts, so a swipe either steers or pitches;
                // a tie counts as pitch.
                if (Math.abs(tdx) > Math.abs(tdy)) {
                    tdy = 0;
                } else {
                    tdx = 0;
                }
                int force = HG.mul(HG.div(tdx, 205887), turnFactor);
                if (force > 0) angle = Math.min(maxAngle, angle + HG.mul(force, frameScale));
                else if (force < 0) angle = Math.max(-maxAngle, angle + HG.mul(force, frameScale));
                if (tdy > 0 && state == 4) {
                    int accel = HG.mul(tdy, pitchAccel);
                    speed = Math.max(0, speed + HG.mul(accel, frameScale));
                } else if (tdy < 0) {
                    int drag = pitchDrag + computeDrag();
                    int decel = HG.mul(tdy, drag);
                    speed = Math.max(0, speed + HG.mul(decel, frameScale));
                }
            }
            // While world.currentTile reports the jumper in range, position moves toward the tile
            // by glideBlend weights and speed is scaled by speedBlend each tick; leaving the range
            // unlatches, so the next entry restarts the timer at 374.
            if (onTrack) {
                PowerNode dest = world.currentTile;
                if (dest.isInRange(this)) {
                    if (!trackLatched) {
                        trackLatched = true;
                        trackTimer = 374;
                    } else {
                        trackTimer -= 17;
                        if (trackTimer <= 0) {
                            trackTimer = 374;
                        }
                    }
                    posX = HG.mul(posX, glideBlend) + HG.mul(dest.posX, 65536 - glideBlend);
                    posY = HG.mul(posY, glideBlend) + HG.mul(dest.posY, 65536 - glideBlend);
                    speed = HG.mul(speed, speedBlend);
                } else {
                    trackLatched = false;
                }
            }
        }
        int windTurn;
        // Wind acts only off the ground: windX turns the jumper within maxAngle, and windY times
        // windFactor changes speed, never below 0.
        if (altitude != 0) {
            windTurn = HG.mulDiv(world.windX, windFactor, 205887);
            int windDrift = HG.mul(world.windY, windFactor);
            if (windTurn > 0) {
                angle = Math.min(maxAngle, angle + HG.mul(windTurn, frameScale));
            } else if (windTurn < 0) {
                angle = Math.max(-maxAngle, angle + HG.mul(windTurn, frameScale));
            }
            if (windDrift != 0) {
                speed = Math.max(0, speed + HG.mul(windDrift, frameScale));
            }
        }
    }

    /**
     * Advances altitude by verticalSpeed, then position by speed along angle. Past world.viewRange
     * to either side, X is clamped, the angle mirrored so the jumper heads back, and bounceCount
     * incremented.
     */
    private void integrate() {
        altitude += HG.mul(verticalSpeed, frameScale);
        velX = HG.mul(speed, HG.sin(angle));
        velY = HG.mul(speed, HG.cos(angle));
        posX += HG.mul(velX, frameScale);
        posY += HG.mul(velY, frameScale);
        posZ = altitude / 8;
        if (Math.abs(posX) > world.viewRange) {
            posX = Math.max(posX, -world.viewRange);
            posX = Math.min(posX, world.viewRange);
            angle = -angle;
            bounceCount++;
        }
    }

    /**
     * Advances the state machine by one step of 17 time units, then recomputes poseIndex from
     * angle and ages the trick effect; states 7 and below 0 only update the pose.
     */
    public final void tick() {
        // Under direct control speed is forced to 0 so only applyForces moves the jumper, and
        // while rising altitude is held at least at fullLift.
        if (controlled && state > 2) {
            if (state == 3) altitude = Math.max(altitude, fullLift);
            speed = 0;
        }
        int poseCount;
        switch (state) {
            case 0: case 1:
                // While aiming, angle points from the jumper back toward the origin, the direction
                // of the run-up.
                angle = HG.angleOf(-posX, -posY);
                break;
            case 2: // run-up
                // This pass only detects when the run-up crosses posY 0; its acceleration is
                // divided by baseScale.
                speed = speed + HG.div(HG.mul(runUpAccel, frameScale), GameConstants.baseScale);
                integrate();
                if (posY >= 0) {
                    // The run-up is then replayed within this tick from the aimed position divided
                    // by baseScale at full acceleration until posY reaches 0; the loop needs a
                    // positive Y velocity from speed and angle to end, and the speed it reaches
                    // becomes savedSpeed.
                    posX = HG.div(savedX, GameConstants.baseScale);
                    posY = HG.div(savedY, GameConstants.baseScale);
                    fullScale = 65536;
                    speed = HG.mul(fullScale, startSpeed);
                    while (posY < 0) {
                        speed += HG.mul(runUpAccel, frameScale);
                        integrate();
                    }
                    HG.trace(speed);
                    HG.trace(posY);
                    setState(3);
                    savedSpeed = speed;
                }
                break;
            case 3: // in air, rising
                airTime += 17;
                // Vertical speed is recomputed from speed each tick, not accumulated, so braking
                // lowers it until it turns negative and an uncontrolled jumper starts descending.
                verticalSpeed = HG.mul(HG.div(speed, HG.toFixed(1000)), takeoffScale);
                verticalSpeed -= gravity;
                speed = Math.max(0, speed - HG.mul(brakeRate, frameScale));
                // Above speedCap, speed is mixed toward the cap by speedCapBlend rather than cut,
                // settling on it over several ticks.
                if (speed > speedCap) {
                    speed = HG.mul(speed, speedCapBlend) + HG.mul(speedCap, 65536 - speedCapBlend);
                }
                applyForces();
                integrate();
                if (verticalSpeed < 0 && !controlled) {
                    setState(4);
                    Gfx.playSound(16);
                    HG.trace(posX);
                    HG.trace(posY);
                    HG.trace(altitude);
                    HG.trace(speed);
                }
                break;
            case 4: // descending
                airTime += 17;
                speed = Math.max(0, speed - HG.mul(brakeRate, frameScale));
                if (speed > speedCap) {
                    speed = HG.mul(speed, speedCapBlend) + HG.mul(speedCap, 65536 - speedCapBlend);
                }
                // Gravity accumulates only above ground; landing zeroes altitude, applies
                // landingBrake, checks the airtime award and resets airTime so each hop is timed
                // alone.
                if (altitude > 0) {
                    verticalSpeed -= HG.mul(gravity, frameScale);
                } else {
                    altitude = 0;
                    speed = HG.mul(speed, landingBrake);
                    if (airTime / 1000 >= HG.awardGoal(20)) {
                        HG.unlockAward(20);
                    }
                    airTime = 0;
                    // A hard landing bounces: verticalSpeed flips sign, scaled by speed over
                    // vertical speed capped at maxRecovery; a soft one zeroes it and enters
                    // sliding.
                    if (Math.abs(verticalSpeed) > Math.max(HG.mul(gravity, frameScale), minStep)) {
                        // bounce
                        verticalSpeed = HG.mul(verticalSpeed, -Math.min(maxRecovery, Math.abs(HG.div(speed, verticalSpeed))));
                        int impact = HG.toInt(verticalSpeed);
                        // Example: impact 25 gives rings 2 and forced splashes at radii 60, 30 and
                        // 0; impact 4 gives rings 1 and two unforced calls that spawnCooldown may
                        // skip.
                        int rings = Math.max(1, Math.min(3, impact / 10));
                        for (int i = rings; i >= 0; i--) {
                            spawnSplash(i * 30, impact >= 10);
                        }
                        if (impact > 10) {
                            Gfx.vibrate(200);
                        }
                        Gfx.playSound(14);
                    } else {
                        verticalSpeed = 0;
                        Gfx.playSound(15);
                        setState(6);
                    }
                }
                applyForces();
                integrate();
                break;
            case 5: // forced landing
                // Crash path: uses the kickoff parameters set by setState(5) and on reaching the
                // ground goes straight to sliding with three forced splashes, never bouncing.
                speed = Math.max(0, speed - HG.mul(brakeRate, frameScale));
                if (speed > speedCap) {
                    speed = HG.mul(speed, speedCapBlend) + HG.mul(speedCap, 65536 - speedCapBlend);
                }
                if (altitude > 0) {
                    verticalSpeed -= HG.mul(gravity, frameScale);
                } else {
                    altitude = 0;
                    verticalSpeed = 0;
                    speed = HG.mul(speed, landingBrake);
                    setState(6);
                    Gfx.playSound(15);
                    spawnSplash(90, true);
                    spawnSplash(60, true);
                    spawnSplash(30, true);
                }
                applyForces();
                integrate();
                break;
            case 6: // sliding to a stop
                stopTime += 17;
                // Speed loses brakeRate and is then scaled by landingBrake each tick until below
                // stopSpeed, which ends the run in state 7 and checks the stop-time award.
                speed = Math.max(0, speed - HG.mul(brakeRate, frameScale));
                speed = HG.mul(speed, landingBrake);
                if (speed > speedCap) {
                    speed = HG.mul(speed, speedCapBlend) + HG.mul(speedCap, 65536 - speedCapBlend);
                }
                if (speed < stopSpeed) {
                    speed = 0;
                    setState(7);
                    if (stopTime / 1000 >= HG.awardGoal(23)) {
                        HG.unlockAward(23);
                    }
                    HG.trace(posX);
                    HG.trace(HG.div(posY, HG.toFixed(20)));
                }
                applyForces();
                integrate();
                // Called every sliding tick, so the cooldown limits this to one ring per seven
                // ticks.
                spawnSplash(30, false);
                break;
            case 8: // fading
                fadeTimer -= 17;
                if (fadeTimer <= 0) {
                    world.removeObject(this);
                }
                break;
        }
        poseCount = Gfx.getSpriteInfo(config.iconId, 2);
        // With d = HG.toInt(HG.toDegrees(angle)), index = poseCount*d/90 + poseCount/2, clamped.
        // For 8 frames, d 0 gives 4, d 45 gives 8 clamped to 7, and d -45 gives 0.
        poseIndex = poseCount * HG.toInt(HG.toDegrees(angle)) / 90 + poseCount / 2;
        if (poseIndex >= poseCount) poseIndex = poseCount - 1;
        if (poseIndex < 0) poseIndex = 0;
        if (effectId != 0) {
            // The effect moves with the jumper's current speed but along its frozen start angle.
            effectX += HG.mul(HG.mul(speed, HG.sin(effectAngle)), frameScale);
            effectY += HG.mul(HG.mul(speed, HG.cos(effectAngle)), frameScale);
            effectAge += 17;
            if (effectAge > 500) effectId = 0;
        }
    }

    /**
     * In touch mode returns the vertical drag offset against half the screen height, positive when
     * the finger moved down; otherwise pitchSpeed against pitchRate.
     */
    public final int getLeanInput() {
        if (HG.controlMode() == 2) {
            return HG.div(touchY - touchStartY, HG.toFixed(Gfx.screenHeight / 2));
        } else {
            return HG.div(pitchSpeed, pitchRate);
        }
    }

    public final boolean isFinished() {
        return state == 7 || state == 8;
    }

    /**
     * Includes the run-up and the finished states 7 and 8.
     */
    public final boolean isInFlight() {
        return state >= 2;
    }

    /**
     * Like isInFlight but excludes the run-up.
     */
    public final boolean isAirPhase() {
        return state > 2;
    }

    /**
     * Draws by state: aiming adds a guide, fading draws a dissolving grid and other states draw
     * the sprite; any active trick effect is drawn on top.
     */
    public final void paintAt(Graphics g, int correctedX, int correctedY) {
        switch (state) {
            case 0: case 1:
                paintSprite(g, correctedX, correctedY);
                // Once deep enough to take off, three sprite-61 marks are placed from the screen
                // origin at half and third steps of the world offset, with sprite 60 on the
                // opposite side.
                if (posY < -takeoffHeight) {
                    int originX = world.screenX(0);
                    int originY = world.screenY(0);
                    int ax = HG.toInt(posX); int ay = HG.toInt(posY);
                    // Frame 0 is reserved for the blinking hint, so the pose spans one frame fewer
                    // and is drawn at pIndex + 1.
                    int poseCount = Gfx.getSpriteInfo(60, 2) - 1;
                    int pIndex = poseCount * HG.toInt(HG.toDegrees(angle)) / 90 + poseCount / 2;
                    if (pIndex >= poseCount) pIndex = poseCount - 1;
                    if (pIndex < 0) pIndex = 0;
                    for (int i = 1; i < 4; i++) {
                        Gfx.drawSprite(g, originX + ax * i / 2, originY - ay * i / 3, 61);
                    }
                    Gfx.drawSprite(g, originX - ax / 8, originY + ay / 8, 60, pIndex + 1);
                } else if ((HG.ticks / 500 & 1) == 0) {
                    Gfx.drawSprite(g, correctedX, correctedY + Gfx.getSpriteHeight(config.iconId) * 3 / 4, 60, 0);
                }
                break;
            case 8: // fade-out dissolve
                // The sprite is cut into a 7 by 7 grid of clip squares, each redrawing the whole
                // sprite inside its clip.
                int maxSize = Math.max(Gfx.getSpriteWidth(config.iconId), Gfx.getSpriteHeight(config.iconId));
                int cell = maxSize / 7;
                for (int rx = 0; rx < 7; rx++) {
                    for (int ry = 0; ry < 7; ry++) {
                        int cx = correctedX + (rx - 3) * maxSize / 7;
                        int cy = correctedY + (ry - 3) * maxSize / 7;
                        // A cell's threshold falls with its Manhattan distance from the centre:
                        // 500 at the centre, 500 - 6*375/7 = 179 at a corner. Below it the cell
                        // shrinks in proportion, so the centre dissolves first; at fadeTimer 250
                        // the centre cell is half size while corners are still full.
                        int threshold = 500 - (Math.abs(rx - 3) + Math.abs(ry - 3)) * 375 / 7;
                        int size = fadeTimer > threshold ? cell : cell * fadeTimer / threshold;
                        g.setClip(cx - size / 2, cy - size / 2, size, size);
                        paintSprite(g, correctedX, correctedY);
                    }
                }
                // Runs after the loop because the last cell leaves its clip set.
                Gfx.resetClip(g);
                break;
            default:
                paintSprite(g, correctedX, correctedY);
                break;
        }
        if (effectId != 0) {
            int cols = Gfx.getSpriteInfo(effectId, 2);
            // The radius grows to a quarter of the smaller screen side at age 500; effects 117 to
            // 121 are drawn that far back along their start angle, and the frame advances with
            // age, capped at the last one.
            int radius = HG.toFixed(Math.min(Gfx.screenWidth, Gfx.screenHeight) * effectAge / 500 / 4);
            int drawX = effectX; int drawY = effectY;
            switch (effectId) {
                case 117:
                case 118:
                case 119:
                case 120:
                case 121:
                    drawX -= HG.mul(radius, HG.sin(effectAngle));
                    drawY -= HG.mul(radius, HG.cos(effectAngle));
                    break;
            }
            Gfx.drawSprite(g, world.screenX(drawX), world.screenY(drawY), effectId, Math.min(cols - 1, cols * effectAge / 500));
        }
    }

    /**
     * Only menu states draw: a dimmed screen, a panel twice the sprite size, the sprite, and
     * blinking arrow frames of sprite 5, vertical for -2 and horizontal for -1.
     */
    public final void paintMenu(Graphics g, int correctedX, int correctedY) {
        switch (state) {
            case -1: case -2:
                int spriteW = Gfx.getSpriteWidth(config.iconId);
                int spriteH = Gfx.getSpriteHeight(config.iconId);
                int menuX = correctedX; int menuY = correctedY;
                // If the panel and its border would reach above the top edge, the menu is centred
                // on the screen instead.
                if (menuY - spriteH - (Gfx.getSpriteHeight(7) << 1) < 0) {
                    menuX = Gfx.screenWidth / 2;
                    menuY = Gfx.screenHeight / 2;
                }
                if (!HG.isDimmed()) {
                    HG.fillAlpha(g, 0, 0, Gfx.screenWidth, Gfx.screenHeight, 2130706432);
                }
                Gfx.drawPanel(g, menuX - spriteW, menuY - spriteH, spriteW << 1, spriteH << 1, 7, 60, Gfx.getColor(27));
                paintSprite(g, menuX, menuY);
                if ((HG.ticks / 500 & 1) == 0) {
                    switch (state) {
                        case -2:
                            Gfx.drawSprite(g, menuX, menuY - spriteH * 3 / 4, 5, 2);
                            Gfx.drawSprite(g, menuX, menuY + spriteH * 3 / 4, 5, 0);
                            break;
                        case -1:
                            Gfx.drawSprite(g, menuX - spriteW * 3 / 4, menuY, 5, 1);
                            Gfx.drawSprite(g, menuX + spriteW * 3 / 4, menuY, 5, 3);
                            break;
                    }
                }
                break;
        }
    }

    private void paintSprite(Graphics g, int correctedX, int correctedY) {
        config.paintIcons(g, correctedX, correctedY, poseIndex);
    }

    /**
     * Nothing is drawn while fading. Otherwise, while latched to a track tile and not finished, a
     * ring around the jumper shrinks with trackTimer from the sprite width toward 5, then config
     * paints its second layer.
     */
    public final void paintOverlay(Graphics g, int correctedX, int correctedY) {
        switch (state) {
            case 8:
                break;
            default:
                if (trackLatched && !isFinished()) {
                    int screenX = world.screenX(posX);
                    int screenY = world.screenY(posY);
                    int radius = Gfx.getSpriteWidth(config.iconId);
                    // Example: sprite width 25 and trackTimer 374 give startR 25 and innerR 19, so
                    // circles of radius 24 down to 19 are drawn; at trackTimer 0 only radius 4 is
                    // drawn.
                    int startR = 5 + (radius - 5) * trackTimer / 374;
                    int innerR = startR - 1 - 5 * trackTimer / 374;
                    int r = startR;
                    while (--r >= innerR) {
                        g.setColor(Gfx.blendColor(4872662, Gfx.blendColor(6522582, 4872662, 374 - trackTimer, 374), r - innerR, startR - innerR));
                        g.drawArc(screenX - r, screenY - r, r << 1, r << 1, 0, 360);
                    }
                }
                config.paintSecond(g, correctedX, correctedY, poseIndex);
                break;
        }
    }
}
