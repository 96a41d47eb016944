/**
 * Physics bodies and the world that steps them, in 16.16 fixed point.
 *
 * <p>A world instance (role 3) owns ten unit bodies, one free body and the
 * static boxes and planes of the arena. It advances them with an adaptive
 * time step and resolves contacts between sphere trees, boxes and planes.
 * Orientations are quaternions in 4.28 fixed point.
 */
public final class Match {

    /**
     * In the world, the slope of the pivotOffset ramp that simulate applies between config.midDist
     * and config.threshold. In units it is 131072, added to the Y change in applyDrive when a
     * pending kick arrives with Z below minForce.
     */
    public int turnRate;
    public int pivotOffset;
    /**
     * Holds the angular impulse for one body of a contact in simulate, just before applyDrive uses
     * it. It is not part of any body's state.
     */
    public SceneNode angularImpulse;
    /**
     * Serves two roles. Bodies keep their saved X position here for saveState and restoreState.
     * The world keeps the current bisection increment here, which adjustSpeed halves after each
     * retry.
     */
    public int curSpeed;
    public SceneNode hull;
    /**
     * Picks the branch in every role switch. The constructors shown create 3 for the world, 0 for
     * units, 2 for the free body, 1 for planes and 5 for boxes. Roles 1, 5 and 6 take the
     * immovable branches.
     */
    public byte role;
    public SceneNode linearAccel;
    public int heavyDamp;
    public Match leftWall;
    public int jumpPower;
    public SceneNode force;
    public int halfWidth;
    /**
     * In the world, the contact speed limit (5899) passed to sweepTest. In bodies, the saved Z
     * velocity. In planes, the offset checkWallDir compares against; their constructor sets it to
     * 0.
     */
    public int frameLimit;
    public SceneNode angularAccel;
    /**
     * In the world, checkWall sets it when the free body touches a box with flags 4. In units it
     * latches once a tree comes within the unit's sensor range. After that, resolvePair runs for
     * that unit on every later step until resetMode clears it.
     */
    public boolean collided;
    public SceneNode contactB;
    public int wallDamp;
    public int prevSpeed;
    public int friction;
    /**
     * contactA, contactB and contactNormal are owned by the world. resolvePair fills them and
     * tryContact copies them into a pool slot, so they can be overwritten by the next pair.
     */
    public SceneNode contactA;
    public SceneNode location;
    public SceneNode heading;
    /**
     * Step cap written into prevSpeed once any unit has been hit. 262 is half of the initial
     * maximum step of 524.
     */
    public int hitStep;
    /**
     * Shared by checkWall and checkWallDir. It holds the distance or tolerance, the normal and the
     * two contact points of the latest box or plane test, and tryContact reads them right
     * afterwards.
     */
    public Body hitbox;
    public Match backWall;
    public Match ball;
    /**
     * Progress accumulator. simulate adds each accepted step to stage.level, advances the stage
     * when level reaches stage.threshold, and stops when stage.radius reads 160.
     */
    public Body stage;
    /**
     * Transpose of frame, refilled entry by entry for each contact. It takes impulses from contact
     * coordinates back to world coordinates.
     */
    public SceneNode frameTransposed;
    public Match laneBox;
    public Match rightWall;
    /**
     * In bodies, the saved Y spin. In the world, the smallest step and the floor for curSpeed in
     * adjustSpeed. In planes, the Z component of the unit normal.
     */
    public int maxVel;
    public int accel;
    public int baseVel;
    /**
     * Direction derived from orientation by transformInto and refreshed after each orientation
     * change. computeDrive and knockedOutMask read its posY as tilt, and getPosition uses it as
     * the pivot direction. In the world, sweepTest uses it as a velocity buffer.
     */
    public SceneNode anchor;
    /**
     * In units, the range volume that withinRange tests before collided latches. In boxes, the
     * axis-aligned bounds that checkWall reads, with pointA as the lower corner and normal as the
     * upper corner.
     */
    public Body sensor;
    public int kickPower;
    /**
     * Shared parameter Body. Every unit and the free body receive the world's config, so limits
     * such as floorY, radius, ceiling and tolerance are common to all of them.
     */
    public Body config;
    public int lastVel;
    public Match gutterBox;
    public SceneNode rest;
    public int dashPower;
    public int boostPower;
    /**
     * 3x3 contact frame rebuilt for each resolved contact. Its rows are the tangent (m00, m01,
     * m02), normal × tangent (posX, m11, m12) and the contact normal (childCount, posY, m22).
     */
    public SceneNode frame;
    /**
     * Used by planes only: the axis of the plane normal, 0 for X, 1 for Y, 2 for Z, read by
     * checkWallDir.
     */
    public byte kind;
    /**
     * Topmost sphere of a unit's tree. getSeat returns its world position, and simulate compares
     * that with config.seatLimit to decide whether the unit stands.
     */
    public SceneNode seatPoint;
    /**
     * Set once any contact involves a unit (flags 16). Until then, units are neither integrated
     * nor tested against planes, boxes or each other, so they keep their positions until the free
     * body reaches one.
     */
    public boolean bounced;
    public int targetVel;
    /**
     * Contact pool owned by the world and sized by contactSlots. During a step, flags counts the
     * filled entries, and tryContact refuses new contacts once every entry is in use.
     */
    public SceneNode[] points;
    public int gravityX;
    public int speedX2;
    public SceneNode axis;
    public SceneNode tangent;
    public int startX;
    public int brakePower;
    public int frictionY;
    /**
     * In the world, the number of contacts queued this step. In other objects, a material tag that
     * picks restitution and friction: 1 free body, 16 unit, 2 lane box, 4 gutter box, 8 side
     * planes, 32 back plane.
     */
    public short flags;
    public int speedX3;
    public int minForce;
    public SceneNode rightVec;
    public int heavyPower;
    /**
     * Quaternion in 4.28 fixed point, stored as w in posZ, x in posX, y in posY and z in counter,
     * as integrate reads and writes it.
     */
    public SceneNode orientation;
    /**
     * In units, the start position set in initWithConfig; resetWithAnchor returns the unit there
     * and computeDrive measures drift from it. In the world, simulate uses it to hold velocity
     * impulses.
     */
    public SceneNode lastPos;
    /**
     * In bodies, the saved copy of active. In the world, it ends the simulate loop: it is set when
     * everything has settled, when a step cannot shrink any further, when the pass cap is hit, or
     * when the stage ends.
     */
    public boolean finished;
    /**
     * In bodies, true while the body moves and is simulated. In the world, true while the current
     * step is a retry from the snapshot. In planes, it decides which side counts as behind the
     * plane in checkWallDir.
     */
    public boolean active;
    public int currentVel;
    public SceneNode bodyPos;
    public SceneNode leftVec;
    /**
     * Set when the free body reaches the gutter box before any unit has been hit.
     */
    public boolean touchedGutter;
    /**
     * Ten units. Index i matches bit i of the masks used by knockedOutMask and resetRound.
     */
    public Match[] pins;
    /**
     * In the world, the next step size, adapted after every step. In units, the blend weight
     * (58982, about 0.9) for a pending kick in applyDrive. In the free body, the Z depth below
     * which unit pairs are tested. In planes, the Y component of the normal.
     */
    public int targetSpeedA;
    public int speedX4;
    public SceneNode contactNormal;
    /**
     * In the world, tryContact sets it when a pair already overlaps, and simulate then retries the
     * step shorter. In units, the next applyDrive consumes it and bends that impulse.
     */
    public boolean pendingHit;
    public int restMinor;
    /**
     * In the world, simulated time summed over accepted steps. In bodies, the value that
     * bottomLimit returns.
     */
    public int elapsed;
    public int dashPower2;

    /**
     * Only role 3 builds a world. Any other role returns at once, leaving every object field null
     * and every number zero.
     */
    public Match(int role) {
        this.role = (byte) role;
        if (role != 3) {
            return;
        }
        // With these arguments the step starts at 524 (about 0.008 in 16.16) and never shrinks
        // below 66. Up to 30 contacts are pooled per step. A step grows by 111411/65536 (about
        // 1.7) after a full step and is halved after one cut short.
        resetTiming(524, 7864, 66, 30, 111411, 32768, 5899);

        // Ten unit bodies, one free body, arena boxes and planes
        pins = new Match[10];
        hitStep = 262;
        speedX2 = 45875;
        speedX4 = 45875;
        speedX3 = 655;
        friction = 45220;
        gravityX = 36045;
        wallDamp = 36045;
        heavyPower = 655;
        heavyDamp = 26214;
        minForce = 32768;
        jumpPower = 3277;
        boostPower = 19661;
        kickPower = 11796;
        dashPower = 7864;
        dashPower2 = 7864;
        halfWidth = 1311;
        targetVel = 29491;
        restMinor = 9830;
        brakePower = 9830;
        // rightVec and leftVec are the spin directions aimAt picks by the sign of curve. They
        // differ only in the sign of X.
        rightVec = new SceneNode(16712, -11403, -62325, 1);
        leftVec = new SceneNode(-16712, -11403, -62325, 1);
        turnRate = 10271;
        config = new Body(33);
        hitbox = new Body(12);
        pivotOffset = 0;
        contactA = new SceneNode(1);
        contactB = new SceneNode(1);
        contactNormal = new SceneNode(1);
        linearAccel = new SceneNode(1);
        angularAccel = new SceneNode(1);
        // stage is given this world. ball is role 2 with radius 5767 and reach 1198522, so its
        // unit-test depth becomes 5767·4 − 1198522 = −1175454.
        stage = new Body(50, this, 2);
        ball = new Match(5767, 1311, 476447, 1476,
            new SceneNode(34537, 7734, 0, 1), Body.zeroNode(), 1198522, config, 2);
        // Ten units placed in rows; rows start after units 1, 3, 6 and 10
        SceneNode headPos = new SceneNode(34537, 9568, -1198522, 1);
        // A single position object serves every unit. It is passed to the constructor and then
        // moved on to the next spot.
        SceneNode pinPos = new SceneNode(headPos, 1);
        int rowX = 0;
        int offsetX = 0;
        int offsetZ = 0;
        int slot = 0;
        int number = 1;
        // Trace: after unit 1, offsetX = rowX = −9961 and offsetZ = −17302 for unit 2. Unit 3 adds
        // 19922, giving 9961. After unit 3 a row starts at −19922, −34604, and units 5 and 6
        // follow at 0 and 19922. Each row starts 9961 further left and 17302 further back, and
        // holds one more unit.
        while (number <= 10) {
            pins[slot] = new Match((short) number, 100270, 1303, pinPos, Body.zeroNode(), config, 0);
            if (number != 1 && number != 3 && number != 6 && number != 10) {
                offsetX += 19922;
            } else {
                offsetX = rowX -= 9961;
                offsetZ -= 17302;
            }
            pinPos.posX = headPos.posX + offsetX;
            pinPos.posZ = headPos.posZ + offsetZ;
            number++;
            slot++;
        }

        // Arena boxes and planes
        SceneNode laneOffset = new SceneNode(0, -7537, 0, 1);
        // Both boxes have their corners shifted by laneOffset, which is −7537 in Y. The lane box
        // gets flags 2 and the wider gutter box gets flags 4; both run in Z from −1255427 to
        // 299631.
        laneBox = new Match(laneOffset.plus(new SceneNode(0, config.floorY, -1255427, 1)), laneOffset.plus(new SceneNode(69075, 7537, 299631, 1)), (byte) 2, 5);
        gutterBox = new Match(laneOffset.plus(new SceneNode(-14811, config.floorY, -1255427, 1)), laneOffset.plus(new SceneNode(83886, 0, 299631, 1)), (byte) 4, 5);
        // Three planes: X = −14811 and X = 83886 (kind 0) and Z = −1305365 (kind 2). Passing true
        // negates the normal and stores active as false, so the left and back planes have normals
        // toward −X and −Z and the right plane toward +X.
        leftWall = new Match(-14811, (byte) 0, true, (byte) 8, 1);
        rightWall = new Match(83886, (byte) 0, false, (byte) 8, 1);
        backWall = new Match(-1305365, (byte) 2, true, (byte) 32, 1);
    }

    /**
     * Plane constructor. The normal gets 65536 on the axis picked by kind, stored in prevSpeed,
     * targetSpeedA and maxVel for X, Y and Z. The boolean argument negates the normal and is
     * stored inverted in active, which checkWallDir reads to pick the penetrated side.
     */
    private Match(int startX, byte kind, boolean active, byte flags, int role) {
        this.role = (byte) role;
        this.kind = kind;
        this.startX = startX;
        this.frameLimit = 0;
        this.active = !active;
        this.prevSpeed = 0;
        this.targetSpeedA = 0;
        this.maxVel = 0;
        this.flags = (short) flags;
        switch (kind) {
            case 0:
                prevSpeed = 65536;
                targetSpeedA = 0;
                maxVel = 0;
                break;
            case 1:
                prevSpeed = 0;
                targetSpeedA = 65536;
                maxVel = 0;
                break;
            case 2:
                prevSpeed = 0;
                targetSpeedA = 0;
                maxVel = 65536;
                break;
            default:
                break;
        }
        if (active) {
            prevSpeed = -prevSpeed;
            targetSpeedA = -targetSpeedA;
            maxVel = -maxVel;
        }
    }

    /**
     * Box constructor. Its bounds come from Body(cornerA, cornerB, 9), and flags picks the
     * material branch in contact resolution.
     */
    private Match(SceneNode cornerA, SceneNode cornerB, byte flags, int role) {
        this.role = (byte) role;
        sensor = new Body(cornerA, cornerB, 9);
        this.flags = (short) flags;
    }

    /**
     * Unit constructor. initWithConfig must run first because it assigns config, and
     * config.baseHeight positions every sphere below.
     */
    private Match(short number, int mass, int inertia, SceneNode position, SceneNode rotation, Body settings, int role) {
        this.role = (byte) role;
        initWithConfig(mass, inertia, position, rotation, settings);
        targetSpeedA = 58982;
        minForce = -327680;
        kickPower = 131072;
        turnRate = 131072;
        this.pivotOffset = 0;
        sensor = new Body(9);
        restMinor = 0;
        SceneNode up = new SceneNode(Body.fromComponents(0, 65536, 0), 1);
        // getPosition offsets a unit along anchor by pivotOffset. restMinor lets computeDrive
        // treat a unit more than 2622 above its start height as raised.
        this.pivotOffset = 12484 - config.baseHeight;
        restMinor = bodyPos.posY + 2622;
        // Six spheres: top, upper and middle form the upper group, and waist, lower and base form
        // the lower group, both under hull. resolvePair and checkWall descend into a group only
        // when its enclosing sphere overlaps.
        SceneNode top = new SceneNode(813, 1311, 0, up.scaleTo(22413 - config.baseHeight, 16), 5);
        SceneNode upper = new SceneNode(354, 1311, 0, up.scaleTo(19137 - config.baseHeight, 16), 5);
        SceneNode middle = new SceneNode(354, 1311, 0, up.scaleTo(16450 - config.baseHeight, 16), 5);
        SceneNode waist = new SceneNode(1514, 1311, 0, up.scaleTo(13107 - config.baseHeight, 16), 5);
        SceneNode lower = new SceneNode(2654, 1311, 0, up.scaleTo(7471 - config.baseHeight, 16), 5);
        SceneNode base = new SceneNode(1514, 1311, 0, up.scaleTo(2818 - config.baseHeight, 16), 5);
        hull = new SceneNode(13795, 1311, 2, up.scaleTo(12484 - config.baseHeight, 16), 5);
        SceneNode lowerGroup = Body.enclose(base, waist, 3);
        SceneNode upperGroup = Body.enclose(middle, top, 3);
        hull.addChild(lowerGroup);
        hull.addChild(upperGroup);
        lowerGroup.addChild(waist);
        lowerGroup.addChild(lower);
        lowerGroup.addChild(base);
        upperGroup.addChild(top);
        upperGroup.addChild(upper);
        upperGroup.addChild(middle);
        seatPoint = top;
        // Sensor bounds span a very large square in X and Z, and from −baseHeight to 24969 −
        // baseHeight in Y. Only the template's pointA and normal are copied into the existing
        // sensor.
        SceneNode boxMin = new SceneNode(-173933856, -config.baseHeight, -173933856, 1);
        SceneNode boxMax = new SceneNode(173933856, 24969 - config.baseHeight, 173933856, 1);
        Body bounds = sensor;
        Body template = new Body(boxMin, boxMax, 9);
        bounds.pointA.copyFrom(template.pointA);
        bounds.normal.copyFrom(template.normal);
        // flags 16 marks a unit for the material tables and for setting bounced.
        flags = 16;
    }

    /**
     * Free body constructor. flags 1 marks it for the material tables and for checkWall's gutter
     * test, and rest shifts its reported position by height in Y.
     */
    private Match(int radius, int height, int mass, int inertia, SceneNode position, SceneNode rotation, int reach, Body settings, int role) {
        this.role = (byte) role;
        initWithConfig(mass, inertia, position, rotation, settings);
        targetSpeedA = radius * 4 - reach;
        rest = new SceneNode(0, height, 0, 1);
        hull = new SceneNode(radius, height, 0, Body.randomSpan(), 5);
        flags = 1;
    }

    /**
     * Setup shared by units and the free body. anchor is computed last so that it matches the
     * initial orientation.
     */
    private void initWithConfig(int mass, int inertia, SceneNode position, SceneNode rotation, Body settings) {
        initBody(mass, inertia, 0, 0, position, rotation);
        config = settings;
        lastPos = new SceneNode(position, 1);
        // 2^62 / inertia >> 30 equals 2^32 / inertia, the 16.16 inverse; for example, inertia 1303
        // gives about 3296214 (about 50.3).
        long invInertia = (int) (4611686018427387904L / inertia >> 30);
        int size = settings.radius;
        // brakePower = invInertia · radius² · spinScale, with each product rescaled by 16 bits.
        // simulate treats a unit as still moving while its computeForce reaches this value.
        brakePower = (int) ((long) (int) (invInertia * (int) ((long) size * size >> 16) >> 16) * settings.spinScale >> 16);
        anchor = new SceneNode(1);
        orientation.transformInto(anchor, 16);
    }

    /**
     * Called on the world. Type 2 means the pair overlaps: it sets pendingHit and returns false so
     * callers stop collecting. Type 1 stores the pair in the next pool slot and returns false only
     * when the pool is full. Any other type returns true.
     */
    private boolean tryContact(byte type, Match a, Match b, SceneNode pointA, SceneNode pointB, SceneNode normal) {
        boolean flag;
        if (type == 2) {
            pendingHit = true;
            flag = false;
        } else {
            if (type == 1) {
                if (flags == points.length) {
                    return false;
                }
                SceneNode contact = points[flags];
                contact.tag = a;
                contact.sourceRef = b;
                contact.auxB.copyFrom(pointA);
                contact.auxC.copyFrom(pointB);
                contact.sibling.copyFrom(normal);
                // dirty false tells sweepTest to recompute this contact's normal speed.
                contact.dirty = false;
                flags++;
            }
            flag = true;
        }
        return flag;
    }

    /**
     * A body below config.floorY counts as fallen off. Tests skip such bodies, and updateState
     * deactivates them.
     */
    private boolean isOutOfBounds() {
        if (bodyPos.posY < config.floorY) {
            return true;
        }
        return false;
    }

    /**
     * When clear is true, the body goes back through resetMode and receives pending as its
     * pendingHit. Otherwise it is parked at Y and Z −6553600 (−100) with X at config.zero.
     */
    private void applyReset(boolean clear, boolean pending) {
        if (clear) {
            resetMode();
            pendingHit = pending;
        } else {
            bodyPos.posX = config.zero;
            bodyPos.posY = -6553600;
            bodyPos.posZ = -6553600;
        }
    }

    /**
     * Relative normal speed at a contact. For each body, the point velocity is velocity + spin ×
     * (point − position), taken from writeState. (vA − vB)·normal is cached in pair.posY and dirty
     * is set, so the second call in simulate reuses it. Returns true while that speed is above
     * −limit.
     */
    private boolean sweepTest(SceneNode pair, int limit) {
        if (!pair.dirty) {
            pair.tag.writeState(location, force, anchor, rest);
            SceneNode pa = pair.auxB;
            long spinX = rest.posX;
            int dy = pa.posY - location.posY;
            int dx = pa.posX - location.posX;
            int wzDx = (int) ((long) dx * rest.posZ >> 16);
            int dz = pa.posZ - location.posZ;
            int turnAy = wzDx - (int) (spinX * dz >> 16);
            int turnAz = (int) (spinX * dy >> 16) - (int) ((long) dx * rest.posY >> 16);
            int velAx = anchor.posX + ((int) ((long) dz * rest.posY >> 16) - (int) ((long) dy * rest.posZ >> 16));
            int velAy = turnAy + anchor.posY;
            int velAz = turnAz + anchor.posZ;
            // writeState overwrites the world's location, force, anchor and rest, which are used
            // here only as buffers.
            pair.sourceRef.writeState(location, force, anchor, rest);
            SceneNode pb = pair.auxC;
            long spinXB = rest.posX;
            int dy2 = pb.posY - location.posY;
            int dx2 = pb.posX - location.posX;
            int wzDxB = (int) ((long) dx2 * rest.posZ >> 16);
            int dz2 = pb.posZ - location.posZ;
            int turnBy = wzDxB - (int) (spinXB * dz2 >> 16);
            int velBz = (int) (spinXB * dy2 >> 16) - (int) ((long) dx2 * rest.posY >> 16) + anchor.posZ;
            SceneNode relVel = pair.target;
            relVel.posX = velAx - (anchor.posX + ((int) ((long) dz2 * rest.posY >> 16) - (int) ((long) dy2 * rest.posZ >> 16)));
            relVel.posY = velAy - (turnBy + anchor.posY);
            relVel.posZ = velAz - velBz;
            SceneNode normal = pair.sibling;
            pair.posY = (int) ((long) relVel.posX * normal.posX >> 16) + (int) ((long) relVel.posY * normal.posY >> 16) + (int) ((long) relVel.posZ * normal.posZ >> 16);
            pair.dirty = true;
        }
        if (pair.posY > -limit) {
            return true;
        }
        return false;
    }

    /**
     * Back to the start pose: zero the state, move to lastPos, refresh the sphere tree and anchor,
     * then saveState so that a later restoreState does not bring back the old motion.
     */
    private void resetWithAnchor() {
        resetAll();
        bodyPos.copyFrom(lastPos);
        if (hull != null) {
            hull.updateAll();
        }
        orientation.transformInto(anchor, 16);
        saveState();
    }

    /**
     * Static roles report zero motion and a reset orientation, so contact maths needs no special
     * case for planes and boxes. For other roles, location is the linear velocity and heading the
     * spin, as integrate uses them.
     */
    private void writeState(SceneNode outPos, SceneNode outOrientation, SceneNode outVel, SceneNode outSpin) {
        switch (role) {
            case 1:
            case 5:
            case 6:
                outPos.posX = 0;
                outPos.posY = 0;
                outPos.posZ = 0;
                outVel.posX = 0;
                outVel.posY = 0;
                outVel.posZ = 0;
                outSpin.posX = 0;
                outSpin.posY = 0;
                outSpin.posZ = 0;
                outOrientation.resetPosition();
                return;
            default:
                outPos.posX = bodyPos.posX;
                outPos.posY = bodyPos.posY;
                outPos.posZ = bodyPos.posZ;
                outVel.posX = location.posX;
                outVel.posY = location.posY;
                outVel.posZ = location.posZ;
                outSpin.posX = heading.posX;
                outSpin.posY = heading.posY;
                outSpin.posZ = heading.posZ;
                outOrientation.copyFrom(orientation);
                return;
        }
    }

    /**
     * halfWidth and gravityX become 1/mass and 1/inertia in 16.16, and leftLimit and rightLimit
     * hand them to contact resolution.
     */
    private void initBody(int mass, int inertia, int growth, int elapsed, SceneNode position, SceneNode rotation) {
        location = new SceneNode(Body.randomSpan(), 1);
        heading = new SceneNode(Body.randomSpan(), 1);
        halfWidth = (int) (4611686018427387904L / mass >> 30);
        gravityX = (int) (4611686018427387904L / inertia >> 30);
        bodyPos = new SceneNode(position, 1);
        orientation = new SceneNode(rotation, 3);
        accel = growth;
        this.elapsed = elapsed;
        curSpeed = 0;
        startX = 0;
        prevSpeed = 0;
        currentVel = 0;
        frictionY = 0;
        frameLimit = 0;
        baseVel = 0;
        maxVel = 0;
        lastVel = 0;
        force = new SceneNode(3);
        saveState();
    }

    /**
     * Restores the step sizes to lastVel, which resetTiming set to the initial maximum step, so
     * any hitStep cap from the previous round is undone.
     */
    private void resetPhysics() {
        finished = false;
        pendingHit = false;
        flags = 0;
        active = false;
        prevSpeed = lastVel;
        targetSpeedA = lastVel;
        currentVel = targetSpeedA;
        curSpeed = currentVel;
        elapsed = 0;
    }

    /**
     * World timing setup. It allocates the contact pool and every buffer vector simulate uses, so
     * it must run before simulate.
     */
    private void resetTiming(int maxStep, int budgetShare, int minStep, int contactSlots, int stepGrowth, int stepShrink, int contactSpeed) {
        points = null;
        elapsed = 0;
        lastVel = maxStep;
        prevSpeed = maxStep;
        maxVel = minStep;
        targetSpeedA = maxStep;
        startX = budgetShare;
        baseVel = contactSlots;
        accel = stepGrowth;
        frictionY = stepShrink;
        frameLimit = contactSpeed;
        curSpeed = 0;
        currentVel = 0;
        location = new SceneNode(1);
        anchor = new SceneNode(1);
        rest = new SceneNode(1);
        force = new SceneNode(3);
        frame = new SceneNode(0);
        frameTransposed = new SceneNode(0);
        axis = new SceneNode(1);
        heading = new SceneNode(1);
        bodyPos = new SceneNode(1);
        lastPos = new SceneNode(1);
        angularImpulse = new SceneNode(1);
        tangent = new SceneNode(1);
        // Allocates one node per contact slot up front, so tryContact only ever refills existing
        // nodes.
        int slots = baseVel;
        SceneNode[] pool = new SceneNode[slots];
        for (int i = 0; i < slots; i++)
            pool[i] = new SceneNode(6);
        points = pool;
        frameTransposed.initScale(16);
    }

    /**
     * Static roles never become active, so contacts cannot wake a plane or box.
     */
    private void setActive(boolean active) {
        switch (role) {
            case 1:
            case 5:
            case 6:
                return;
            default:
                this.active = active;
        }
    }

    /**
     * The final saveState makes the snapshot agree with the cleared state.
     */
    private void resetAll() {
        active = false;
        orientation.resetPosition();
        bodyPos.posX = 0;
        bodyPos.posY = 0;
        bodyPos.posZ = 0;
        location.posX = 0;
        location.posY = 0;
        location.posZ = 0;
        heading.posX = 0;
        heading.posY = 0;
        heading.posZ = 0;
        saveState();
    }

    /**
     * Snapshot that restoreState uses when a step is retried. Position goes into curSpeed, startX
     * and prevSpeed, velocity into currentVel, frictionY and frameLimit, and spin into baseVel,
     * maxVel and lastVel.
     */
    private void saveState() {
        curSpeed = bodyPos.posX;
        startX = bodyPos.posY;
        prevSpeed = bodyPos.posZ;
        currentVel = location.posX;
        frictionY = location.posY;
        frameLimit = location.posZ;
        baseVel = heading.posX;
        maxVel = heading.posY;
        lastVel = heading.posZ;
        force.copyFrom(orientation);
        finished = active;
    }

    /**
     * Adds a velocity change pos and a spin change vel. Static roles ignore both.
     */
    private void applyDrive(SceneNode pos, SceneNode vel) {
        switch (role) {
            case 0:
                // A pending kick on a unit bends only the first impulse. When Z lies in [minForce,
                // zero], the impulse is blended toward (±kickPower, its own Y, zero) by
                // targetSpeedA. For example, with blend 58982 and kick X 131072, the kick
                // contributes 117964 and the impulse keeps 6554/65536 of its own X.
                if (pendingHit) {
                    pendingHit = false;
                    if (pos.posZ >= minForce && pos.posZ <= config.zero) {
                        int mx = pos.posX >= config.zero ? kickPower : -kickPower;
                        SceneNode kick = Body.fromComponents(mx, pos.posY, config.zero);
                        int blend = targetSpeedA;
                        SceneNode mixed;
                        // Takes a node from Body's shared stack when one is free. kick, mixed and
                        // sum are all pushed back afterwards.
                        if (Body.poolTop >= 0) mixed = Body.nodePool[Body.poolTop--];
                        else mixed = new SceneNode(1);
                        int kickX = kick.posX;
                        int keep = 65536 - blend;
                        mixed.posX = (int) ((long) kickX * blend >> 16) + (int) ((long) pos.posX * keep >> 16);
                        mixed.posY = (int) ((long) pos.posY * keep >> 16) + (int) ((long) kick.posY * blend >> 16);
                        mixed.posZ = (int) ((long) pos.posZ * keep >> 16) + (int) ((long) kick.posZ * blend >> 16);
                        SceneNode sum = location.plus(mixed);
                        location.copyFrom(sum);
                        Body.nodePool[++Body.poolTop] = kick;
                        Body.nodePool[++Body.poolTop] = mixed;
                        Body.nodePool[++Body.poolTop] = sum;
                    } else if (pos.posZ < minForce) {
                        location.posX = location.posX + pos.posX;
                        location.posY = location.posY + (pos.posY + turnRate);
                        location.posZ = location.posZ + pos.posZ;
                    } else {
                        location.addInPlace(pos);
                    }
                } else {
                    location.addInPlace(pos);
                }
                heading.addInPlace(vel);
                return;
            case 1:
            case 5:
            case 6:
                return;
            default:
                location.addInPlace(pos);
                heading.addInPlace(vel);
                return;
        }
    }

    /**
     * The free body reports its position plus rest. Other roles report position plus anchor scaled
     * by pivotOffset; for example, anchor (0, 65536, 0) with pivotOffset 10000 adds 10000 in Y.
     */
    public final void getPosition(SceneNode pos, SceneNode rot) {
        if (role == 2) {
            pos.posX = bodyPos.posX + rest.posX;
            pos.posY = bodyPos.posY + rest.posY;
            pos.posZ = bodyPos.posZ + rest.posZ;
            rot.copyFrom(orientation);
        } else {
            pos.posX = (int) ((long) anchor.posX * pivotOffset >> 16) + bodyPos.posX;
            pos.posY = (int) ((long) anchor.posY * pivotOffset >> 16) + bodyPos.posY;
            pos.posZ = (int) ((long) anchor.posZ * pivotOffset >> 16) + bodyPos.posZ;
            rot.copyFrom(orientation);
        }
    }

    /**
     * Inverse mass for contact resolution. Static roles return 0, which makes them immovable.
     */
    private int leftLimit() {
        switch (role) {
            case 1:
            case 5:
            case 6:
                return 0;
            default:
                return halfWidth;
        }
    }

    /**
     * Inverse inertia for contact resolution. Static roles return 0.
     */
    private int rightLimit() {
        switch (role) {
            case 1:
            case 5:
            case 6:
                return 0;
            default:
                return gravityX;
        }
    }

    /**
     * Restitution source used when the world's role is 4, as the larger of the two bodies' values.
     */
    private int topLimit() {
        switch (role) {
            case 1:
            case 5:
            case 6:
                return 1;
            default:
                return accel;
        }
    }

    /**
     * Friction source used when the world's role is 4, as the smaller of the two bodies' values.
     */
    private int bottomLimit() {
        switch (role) {
            case 1:
            case 5:
            case 6:
                return 1;
            default:
                return elapsed;
        }
    }

    /**
     * Trapezoidal update. The new velocity is velocity + accel·dt, and the position moves by the
     * mean of the old and new velocity times dt. Spin is updated the same way, and the orientation
     * turns by the mean spin times dt.
     */
    private void integrate(SceneNode pos, SceneNode vel, int dt) {
        int velX = (int) ((long) pos.posX * dt >> 16) + location.posX;
        bodyPos.posX = (int) ((long) (velX + location.posX >> 1) * dt >> 16) + bodyPos.posX;
        int oldVelY = location.posY;
        int velY = (int) ((long) pos.posY * dt >> 16) + location.posY;
        bodyPos.posY = (int) ((long) (oldVelY + velY >> 1) * dt >> 16) + bodyPos.posY;
        int oldVelZ = location.posZ;
        int velZ = (int) ((long) pos.posZ * dt >> 16) + location.posZ;
        bodyPos.posZ = (int) ((long) (oldVelZ + velZ >> 1) * dt >> 16) + bodyPos.posZ;
        location.posX = velX;
        location.posY = velY;
        location.posZ = velZ;
        int cx = (int) ((long) vel.posX * dt >> 16) + heading.posX;
        int cy = (int) ((long) vel.posY * dt >> 16) + heading.posY;
        int cz = (int) ((long) vel.posZ * dt >> 16) + heading.posZ;
        // heading temporarily holds the rotation increment for this step
        heading.posX = (int) ((long) (cx + heading.posX >> 1) * dt >> 16);
        heading.posY = (int) ((long) (cy + heading.posY >> 1) * dt >> 16);
        heading.posZ = (int) ((long) (cz + heading.posZ >> 1) * dt >> 16);
        SceneNode q = orientation;
        SceneNode v = heading;
        long wx = v.posX;
        long wy = v.posY;
        long wz = v.posZ;
        long wSq = wx * wx + wy * wy + wz * wz;
        long mask = -2305843009213693952L;
        int shift;
        // Counts pairs of leading zero bits so that reduced keeps enough precision for sqrtFixed.
        // The result is then shifted back to 16.16 by bitCount − 16.
        for (shift = 0; (wSq & mask) == 0L && shift < 28; shift += 2, mask >>= 2) {}
        int bitCount = 32 - shift;
        int reduced = (int) (wSq >> bitCount);
        int angle;
        if (bitCount >= 16) {
            angle = Body.sqrtFixed(shift, reduced) << bitCount - 16;
        } else {
            angle = Body.sqrtFixed(shift, reduced) >> 16 - bitCount;
        }
        int rw;
        int rx;
        int ry;
        int rz;
        // Angles below 10 (about 0.00015 rad) use the identity rotation 268435456, which is 1.0 in
        // 4.28. This also keeps the division by angle away from zero.
        if (angle < 10) {
            rw = 268435456;
            rx = 0;
            ry = 0;
            rz = 0;
        } else {
            // half is angle / 2, because a quaternion for a rotation uses the sine and cosine of
            // half the angle.
            int half = (int) ((long) angle * 32768 >> 16);
            // sine of the half angle
            int sinSign = 1;
            // 205887 is π in 16.16. The argument is folded into [0, π/2] with a sign, then sin ≈
            // x(1 − x²·10882/65536 + x⁴·498/65536).
            int pi = 205887;
            int halfPi = pi >> 1;
            int sinArg = half;
            int twoPi = pi << 1;
            for (; sinArg > twoPi; sinArg -= twoPi) {}
            for (; sinArg < 0; sinArg += twoPi) {}
            if (sinArg > halfPi && sinArg <= pi) {
                sinArg = pi - sinArg;
            } else if (sinArg > pi && sinArg <= pi + halfPi) {
                sinArg -= pi;
                sinSign = -1;
            } else if (sinArg > pi + halfPi) {
                sinArg = twoPi - sinArg;
                sinSign = -1;
            }
            int sinSq = (int) ((long) sinArg * sinArg >> 16);
            int sin = (int) ((long) ((int) ((long) sinSq * ((int) ((long) sinSq * 498 >> 16) - 10882) >> 16) + 65536) * sinArg
                    >> 16) * sinSign;
            // cosine of the half angle
            int cosSign = 1;
            // Same folding for the cosine, which is negative in the middle two quarter-turns. Then
            // cos ≈ 1 − x²·32551/65536 + x⁴·2428/65536, shifted left 12 into 4.28.
            for (; half > twoPi; half -= twoPi) {}
            for (; half < 0; half += twoPi) {}
            if (half > halfPi && half <= pi) {
                half = pi - half;
                cosSign = -1;
            } else if (half > halfPi && half <= pi + halfPi) {
                half -= pi;
                cosSign = -1;
            } else if (half > pi + halfPi) {
                half = twoPi - half;
            }
            int cosSq = (int) ((long) half * half >> 16);
            rw = ((int) ((long) cosSq * ((int) ((long) cosSq * 2428 >> 16) - 32551) >> 16) + 65536) * cosSign << 12;
            // Vector part: the rotation increment divided by its length gives the unit axis, which
            // is multiplied by the sine.
            rx = (int) ((long) (int) (((long) v.posX << 16) / angle) * sin >> 16) << 12;
            ry = (int) ((long) (int) (((long) v.posY << 16) / angle) * sin >> 16) << 12;
            rz = (int) ((long) (int) (((long) v.posZ << 16) / angle) * sin >> 16) << 12;
        }
        // Quaternion product of the current orientation and the step rotation, written back
        // component by component.
        int scalar = (int) ((long) q.posZ * rw >> 28)
                - ((int) ((long) q.posX * rx >> 28) + (int) ((long) q.posY * ry >> 28) + (int) ((long) q.counter * rz >> 28));
        int nx = (int) ((long) q.posX * rw >> 28) + (int) ((long) q.posZ * rx >> 28) + (int) ((long) q.counter * ry >> 28)
                - (int) ((long) q.posY * rz >> 28);
        int ny = (int) ((long) q.posY * rw >> 28) + (int) ((long) q.posZ * ry >> 28) - (int) ((long) q.counter * rx >> 28)
                + (int) ((long) q.posX * rz >> 28);
        int nz = (int) ((long) q.counter * rw >> 28) + (int) ((long) q.posZ * rz >> 28) + (int) ((long) q.posY * rx >> 28)
                - (int) ((long) q.posX * ry >> 28);
        q.posZ = scalar;
        q.posX = nx;
        q.posY = ny;
        q.counter = nz;
        // Normalize
        int qx = q.posX;
        int qy = q.posY;
        int qz = q.counter;
        int qw = q.posZ;
        // Renormalises against fixed-point drift. 2^62 / norm >> 6 gives 1/norm in 4.28 when norm
        // is in 4.28, so each component is rescaled to unit length.
        int invNorm = (int) (4611686018427387904L / Body.sqrtFixed(28,
                (int) ((long) qx * qx >> 28) + (int) ((long) qy * qy >> 28) + (int) ((long) qz * qz >> 28)
                + (int) ((long) qw * qw >> 28)) >> 6);
        q.posZ = (int) ((long) q.posZ * invNorm >> 28);
        q.posX = (int) ((long) q.posX * invNorm >> 28);
        q.posY = (int) ((long) q.posY * invNorm >> 28);
        q.counter = (int) ((long) q.counter * invNorm >> 28);
        // heading held the rotation increment during this method and now gets the new spin.
        heading.posX = cx;
        heading.posY = cy;
        heading.posZ = cz;
    }

    /**
     * For units, decides whether a slow unit near its start should settle or be tipped back
     * upright. Every other case gets config.pointA as linear acceleration and no spin
     * acceleration.
     */
    private void computeDrive(SceneNode pos, SceneNode vel) {
        if (role == 0) {
            int lowX = bodyPos.posX < config.lowX ? 1 : 0;
            if (lowX == 0) {
                int highX = bodyPos.posX > config.highX ? 1 : 0;
                if (highX == 0) {
                    int lowZ = bodyPos.posZ < config.level ? 1 : 0;
                    if (lowZ == 0) {
                        int tipped = anchor.posY < config.energy ? 1 : 0;
                        if (tipped == 0) {
                            int raised = bodyPos.posY > restMinor ? 1 : 0;
                            if (raised == 0) {
                                int fast = location.distanceSquared(16) >= config.distance ? 1 : 0;
                                if (fast == 0) {
                                    int spinning = heading.distanceSquared(16) > config.dragCap ? 1 : 0;
                                    if (spinning == 0) {
                                        int dx = bodyPos.posX - lastPos.posX;
                                        int dy = bodyPos.posY - lastPos.posY;
                                        int dz = bodyPos.posZ - lastPos.posZ;
                                        int movedSq = (int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16) + (int) ((long) dz * dz >> 16);
                                        if (movedSq <= config.dirTol) {
                                            // Nearly upright and barely spinning: the unit snaps
                                            // to rest with orientation and anchor reset, and is
                                            // deactivated.
                                            if (config.ceiling - anchor.posY < config.gap && heading.distanceSquared(16) < config.closeSpeed) {
                                                pos.copyFrom(config.normal);
                                                vel.copyFrom(config.normal);
                                                heading.copyFrom(config.normal);
                                                location.copyFrom(config.normal);
                                                orientation.resetPosition();
                                                anchor.posX = 0;
                                                anchor.posY = 65536;
                                                anchor.posZ = 0;
                                                active = false;
                                                return;
                                            }
                                            // The 0L terms are zero, leaving vel =
                                            // radiusScale·(anchor.z, 0, −anchor.x), which is up ×
                                            // anchor, plus heading·hopScale. For example, anchor.x
                                            // > 0 gives a negative Z spin acceleration.
                                            int sx = config.zero << 8;
                                            int fx = anchor.posX << 8;
                                            int fz = anchor.posZ << 8;
                                            int crossZ = (int) (fx * 0L >> 24) - (int) (0L * fz >> 24);
                                            vel.posX = (int) ((long) config.radiusScale
                                                    * ((int) ((long) fz * 16777216 >> 24) - (int) (sx * 0L >> 24) >> 8)
                                                    >> 16);
                                            vel.posY = (int) ((long) config.radiusScale * (crossZ >> 8) >> 16);
                                            vel.posZ = (int) ((long) ((int) (0L * sx >> 24)
                                                    - (int) ((long) fx * 16777216 >> 24) >> 8) * config.radiusScale >> 16);
                                            vel.copyFrom(vel.plus(heading.scaleTo(config.hopScale, 16)));
                                            pos.copyFrom(config.pointA);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached when any range check fails: the unit is out of the settle area or moving, so
            // it gets plain acceleration only.
            pos.copyFrom(config.pointA);
            vel.posX = 0;
            vel.posY = 0;
            vel.posZ = 0;
        } else {
            pos.copyFrom(config.pointA);
            vel.posX = 0;
            vel.posY = 0;
            vel.posZ = 0;
        }
    }

    /**
     * Launches the free body from where it is toward (aim·69075/65536, 0, −6). The speed is 5 +
     * strength·316801/65536 along the unit direction; for example, strength 32768 gives 327680 +
     * 158400 = 486080, about 7.4.
     */
    public final void aimAt(int code, int strength, int aim, int curve) {
        SceneNode start = new SceneNode(ball.bodyPos, 1);
        SceneNode target = new SceneNode((int) ((long) aim * 69075 >> 16), 0, -393216, 1);
        SceneNode offset = Body.fromComponents(target.posX - start.posX, target.posY - start.posY, target.posZ - start.posZ);
        SceneNode dir;
        if (Body.poolTop >= 0) {
            SceneNode pooled = Body.nodePool[Body.poolTop--];
            pooled.copyFrom(offset);
            dir = pooled;
        } else {
            dir = new SceneNode(offset, 1);
        }
        int hx = dir.posX;
        int hy = dir.posY;
        int hz = dir.posZ;
        // 2^62 / len >> 30 gives 1/len in 16.16, which normalises the direction.
        int invLen = (int) (4611686018427387904L
                / Body.sqrtFixed(16, (int) ((long) hx * hx >> 16) + (int) ((long) hy * hy >> 16) + (int) ((long) hz * hz >> 16)) >> 30);
        dir.posX = (int) ((long) dir.posX * invLen >> 16);
        dir.posY = (int) ((long) dir.posY * invLen >> 16);
        dir.posZ = (int) ((long) dir.posZ * invLen >> 16);
        SceneNode dirCopy = new SceneNode(dir, 1);
        SceneNode scaled = dirCopy.scaleTo((int) ((long) 316801 * strength >> 16) + 327680, 16);
        SceneNode velocity = new SceneNode(scaled, 1);
        // spin = (1 + 2·strength)·curve·20 in 16.16. Strength 32768 and curve 16384 give
        // 131072·16384 >> 16 = 32768, times 20 = 655360. A negative curve picks rightVec, so the
        // spin sign comes from both curve and the vector.
        int spin = (int) ((long) (int) ((long) ((int) ((long) strength * 131072 >> 16) + 65536) * curve >> 16) * 1310720 >> 16);
        SceneNode spinAxis = new SceneNode(1);
        if (curve < config.zero) {
            spinAxis.copyFrom(rightVec.scaleTo(spin, 16));
        } else {
            spinAxis.copyFrom(leftVec.scaleTo(spin, 16));
        }
        ball.bodyPos.copyFrom(start);
        ball.location.copyFrom(velocity);
        ball.heading.copyFrom(spinAxis);
        ball.active = true;
    }

    /**
     * Sets bit i for each unit that is deeper than minDepth, below the floor, or tilted with
     * ceiling − anchor.y above tolerance.
     */
    public final short knockedOutMask() {
        short mask = 0;
        for (short slot = 0; slot < 10; slot++) {
            Match unit = pins[slot];
            boolean belowDepth = unit.bodyPos.posZ < unit.config.minDepth;
            if (belowDepth || unit.isOutOfBounds() || unit.config.ceiling - unit.anchor.posY > unit.config.tolerance) {
                mask |= (short) (1 << slot);
            }
        }
        return mask;
    }

    /**
     * A set bit i parks unit i, and a clear bit returns it to its start. pendingFlag is true only
     * when bits 0–5 are all set and bits 6–9 read (clear, set, set, clear), (clear, set, clear,
     * set) or (set, clear, set, clear). That value goes into each returned unit's pendingHit.
     */
    public final void resetRound(int position, short mask) {
        resetPhysics();
        this.ball.resetMode();
        int slot = 0;
        boolean pendingFlag;
        while (true) {
            if (slot >= 6) {
                pendingFlag = !Body.isBitSet(mask, 6) && Body.isBitSet(mask, 7) && Body.isBitSet(mask, 8) && !Body.isBitSet(mask, 9)
                        || !Body.isBitSet(mask, 6) && Body.isBitSet(mask, 7) && !Body.isBitSet(mask, 8) && Body.isBitSet(mask, 9)
                        || Body.isBitSet(mask, 6) && !Body.isBitSet(mask, 7) && Body.isBitSet(mask, 8) && !Body.isBitSet(mask, 9);
                break;
            }
            if (!Body.isBitSet(mask, slot)) {
                pendingFlag = false;
                break;
            }
            slot++;
        }
        for (int i = 0; i < 10; i++) {
            Match unit = pins[i];
            unit.applyReset(!Body.isBitSet(mask, i), pendingFlag);
        }
        // The free body's X comes from position·69075/65536; Y and Z come from its restored start
        // pose.
        this.ball.bodyPos.posX = (int) ((long) position * 69075 >> 16);
        touchedGutter = false;
        collided = false;
        bounced = false;
        pivotOffset = 0;
        // A stage in mode 2 is restarted, and any other mode is started.
        Body body = stage;
        if (body.mode != 2) {
            body.startPlay();
            return;
        }
        body.restartPlay();
    }

    /**
     * Advances until everything settles, or until startX·deadline/65536 ms of wall clock have
     * passed; with startX 7864, a deadline of 1000 allows 119 ms. Each pass tries one step dt. The
     * checks either queue contacts or flag an overlap, which restores every snapshot and retries
     * with a shorter dt.
     */
    public final void simulate(int deadline) {
        int startTime = (int) System.currentTimeMillis();
        this.currentVel = targetSpeedA;
        this.curSpeed = this.currentVel;
        active = false;
        int allowed = startX * deadline >> 16;
        int remaining = allowed;
        while (!finished && remaining > 0) {
            pendingHit = false;
            flags = 0;
            int dt = this.currentVel;
            int restingCount = 0;
            boolean lifted = false;
            boolean haltSimulation;
            check: {
                // Settling is tested only at the start of a fresh step, not on a retry from the
                // snapshot.
                if (!active) {
                    this.ball.updateState();
                    for (int x = 0; x < 10; x++) {
                        Match unit = pins[x];
                        unit.updateState();
                        if (!lifted) {
                            // Once a lifted unit is found, counting stops. The settle test then
                            // cannot pass this step, because it also needs lifted to be false.
                            lifted = unit.active && unit.getSeat().posY > unit.config.seatLimit;
                            int seated = unit.getSeat().posY <= unit.config.seatLimit ? 1 : 0;
                            restingCount += seated;
                        }
                    }
                    if (!this.ball.active && !lifted) {
                        boolean moving;
                        // If not every unit is seated, any unit whose computeForce reaches its
                        // brakePower keeps the run going.
                        if (restingCount != 10) {
                            moving = false;
                            for (int x = 0; x < 10; x++) {
                                Match mb = pins[x];
                                if (mb.computeForce() >= mb.brakePower) {
                                    moving = true;
                                    break;
                                }
                            }
                        } else {
                            // All units seated: compare the total against the limit
                            int total = config.zero;
                            for (int x = 0; x < 10; x++) {
                                total += pins[x].computeForce();
                            }
                            moving = total > config.maxTotal;
                        }
                        if (!moving) {
                            haltSimulation = true;
                            break check;
                        }
                    }
                }
                // Units move only after bounced. Their acceleration, tree refresh, integration and
                // anchor refresh run in that order because integrate needs fresh accelerations and
                // anchor must follow the new orientation.
                if (bounced) {
                    for (int x = 0; x < 10; x++) {
                        Match unit = pins[x];
                        if (unit.active) {
                            unit.computeDrive(linearAccel, angularAccel);
                            unit.hull.updateAll();
                            unit.integrate(linearAccel, angularAccel, dt);
                            unit.orientation.transformInto(unit.anchor, 16);
                        }
                    }
                }
                if (this.ball.active) {
                    this.ball.computeDrive(linearAccel, angularAccel);
                    this.ball.hull.updateAll();
                    this.ball.integrate(linearAccel, angularAccel, dt);
                    int depth = this.ball.bodyPos.posZ;
                    // pivotOffset ramp: beyond threshold it is halfWidth (1311). Between midDist
                    // and threshold it rises by turnRate per unit of depth past threshold. Beyond
                    // midDist it is targetVel.
                    if (depth > config.threshold) {
                        this.pivotOffset = this.halfWidth;
                    } else if (depth > config.midDist) {
                        this.pivotOffset = (int) ((long) (config.threshold - depth) * turnRate >> 16) + this.halfWidth;
                    } else {
                        this.pivotOffset = targetVel;
                    }
                    if (!this.ball.isOutOfBounds()) {
                        SceneNode hb = this.ball.hull;
                        if (!hb.dirty) hb.interpolate(this.ball.bodyPos, this.ball.anchor);
                        // Any false result means an overlap or a full pool, and the remaining
                        // tests for this step are skipped.
                        if (!checkWall(hb, this.ball, laneBox) || !checkWall(hb, this.ball, gutterBox)
                                || !checkWallDir(hb, this.ball, leftWall) || !checkWallDir(hb, this.ball, rightWall)
                                || !checkWallDir(hb, this.ball, backWall)) {
                            haltSimulation = false;
                            break check;
                        }
                        Match mb = this.ball;
                        // Units are tested against the free body only once it is deeper than its
                        // own targetSpeedA.
                        if (mb.bodyPos.posZ < mb.targetSpeedA) {
                            for (int x = 0; x < 10; x++) {
                                Match unit = pins[x];
                                if (!unit.isOutOfBounds()) {
                                    if (!unit.collided && hb.withinRange(unit.sensor)) {
                                        unit.collided = true;
                                    }
                                    if (unit.collided && !resolvePair(unit.hull, unit, hb, this.ball)) {
                                        haltSimulation = false;
                                        break check;
                                    }
                                }
                            }
                        }
                    }
                }
                if (bounced) {
                    for (int x = 0; x < 10; x++) {
                        Match unit = pins[x];
                        if (!unit.isOutOfBounds()) {
                            SceneNode hb = unit.hull;
                            if (unit.active) {
                                if (!hb.dirty) hb.interpolate(unit.bodyPos, unit.anchor);
                                if (!checkWall(hb, unit, laneBox) || !checkWall(hb, unit, gutterBox)
                                        || !checkWallDir(hb, unit, leftWall) || !checkWallDir(hb, unit, rightWall)
                                        || !checkWallDir(hb, unit, backWall)) {
                                    haltSimulation = false;
                                    break check;
                                }
                            }
                            // Each unordered pair is tested once (other > x), and only if at least
                            // one of the two is moving.
                            for (int other = x + 1; other < 10; other++) {
                                Match mb = pins[other];
                                if ((unit.active || mb.active) && !mb.isOutOfBounds()) {
                                    if (!mb.collided && hb.withinRange(mb.sensor)) {
                                        mb.collided = true;
                                    }
                                    if (mb.collided && !resolvePair(hb, unit, mb.hull, mb)) {
                                        haltSimulation = false;
                                        break check;
                                    }
                                }
                            }
                        }
                    }
                }
                haltSimulation = false;
            }
            finished = haltSimulation;
            // On overlap, shrink the step and retry from the snapshot. Trace with maxStep 524:
            // curSpeed 524 becomes 262 and dt becomes 262. A clean retry grows dt by 131 to 393,
            // and so on until curSpeed reaches maxVel 66.
            if (pendingHit) {
                adjustSpeed(false);
                active = true;
                if (role != 3) {
                    restoreState();
                    continue;
                }
                restoreUnits();
                continue;
            }
            // A clean retry with room left to bisect tries a longer step instead of accepting this
            // one.
            if (flags == 0 && active && curSpeed > maxVel) {
                adjustSpeed(true);
                if (role != 3) {
                    restoreState();
                    continue;
                }
                restoreUnits();
                continue;
            }
            // Resolve queued contacts until a pass finds none approaching
            boolean again = true;
            int passes = 0;
            while (again) {
                // Caps the passes at 20000; hitting the cap ends the whole run through finished.
                if (++passes >= 20000) {
                    finished = true;
                    break;
                }
                again = false;
                for (int k = 0; k < flags; k++) {
                    SceneNode contact = points[k];
                    // The first test decides whether to rescan. The second, using the cached
                    // speed, decides whether an impulse is applied.
                    if (sweepTest(contact, frameLimit)) {
                        if (sweepTest(contact, config.radius)) {
                            // Clears the cached speed of every contact that shares a body with
                            // this one, this one included, because those velocities are about to
                            // change.
                            for (int x = 0; x < flags; x++) {
                                SceneNode other = points[x];
                                if (other.tag == contact.tag || other.tag == contact.sourceRef || other.sourceRef == contact.tag || other.sourceRef == contact.sourceRef) {
                                    other.dirty = false;
                                }
                            }
                            SceneNode n = contact.sibling;
                            frame.initScale(16);
                            contact.tag.writeState(this.location, force, anchor, rest);
                            int relAx = contact.auxB.posX - this.location.posX;
                            int relAy = contact.auxB.posY - this.location.posY;
                            int relAz = contact.auxB.posZ - this.location.posZ;
                            contact.sourceRef.writeState(this.location, force, anchor, rest);
                            int relBx = contact.auxC.posX - this.location.posX;
                            int relBy = contact.auxC.posY - this.location.posY;
                            int relBz = contact.auxC.posZ - this.location.posZ;
                            frame.childCount = contact.sibling.posX;
                            frame.posY = contact.sibling.posY;
                            frame.m22 = contact.sibling.posZ;
                            SceneNode rel = contact.target;
                            int sep = contact.posY;
                            // Tangential part of the relative velocity, rel − n·(rel·n). Its
                            // length tc is the sliding speed.
                            int cu = rel.posX - (int) ((long) n.posX * sep >> 16);
                            int cv = rel.posY - (int) ((long) n.posY * sep >> 16);
                            int cw = rel.posZ - (int) ((long) n.posZ * sep >> 16);
                            int tc = Body.sqrtFixed(16,
                                    (int) ((long) cu * cu >> 16) + (int) ((long) cv * cv >> 16)
                                    + (int) ((long) cw * cw >> 16));
                            if (tc < 10) {
                                // no sliding direction: pick one perpendicular to the normal
                                int normalX = n.posX;
                                int normalZ = n.posZ;
                                int norm = Body.sqrtFixed(16, (int) ((long) normalX * normalX >> 16) + (int) ((long) normalZ * normalZ >> 16));
                                if (norm < 10) {
                                    tangent.posX = 65536;
                                    tangent.posY = 0;
                                    tangent.posZ = 0;
                                } else {
                                    // tangent = (n.z, 0, −n.x)/|(n.x, n.z)|, which is horizontal
                                    // and perpendicular to n. A vertical normal falls back to the
                                    // X axis.
                                    int inv = (int) (4611686018427387904L / norm >> 30);
                                    tangent.posX = (int) ((long) inv * n.posZ >> 16);
                                    tangent.posY = 0;
                                    tangent.posZ = -(int) ((long) inv * n.posX >> 16);
                                }
                                frame.m00 = tangent.posX;
                                frame.m01 = tangent.posY;
                                frame.m02 = tangent.posZ;
                            } else {
                                frame.m00 = (int) (((long) cu << 16) / tc);
                                frame.m01 = (int) (((long) cv << 16) / tc);
                                frame.m02 = (int) (((long) cw << 16) / tc);
                            }
                            // Second frame row: n × tangent, completing a right-handed frame.
                            frame.posX = (int) ((long) n.posY * frame.m02 >> 16) - (int) ((long) n.posZ * frame.m01 >> 16);
                            frame.m11 = (int) ((long) n.posZ * frame.m00 >> 16) - (int) ((long) n.posX * frame.m02 >> 16);
                            frame.m12 = (int) ((long) n.posX * frame.m01 >> 16) - (int) ((long) n.posY * frame.m00 >> 16);
                            frame.transformVector(axis, relAx, relAy, relAz, 16);
                            frame.transformVector(heading, relBx, relBy, relBz, 16);
                            Match b = contact.tag;
                            Match s = contact.sourceRef;
                            int restitution;
                            // Restitution table. For pairs with the free body (flags 1), the
                            // partner's flags pick speedX2, speedX3, speedX4 or heavyPower.
                            // Otherwise a unit (16) defers to its partner, and the flags pick
                            // gravityX, wallDamp, friction or heavyDamp.
                            if (role != 4) {
                                byte flagA = (byte) b.flags;
                                byte flagB = (byte) s.flags;
                                int value;
                                if (flagA != 1 && flagB != 1) {
                                    if (flagA == 16) flagA = flagB;
                                    switch (flagA) {
                                        case 2:
                                        case 4:
                                            value = gravityX;
                                            break;
                                        case 8:
                                            value = wallDamp;
                                            break;
                                        case 16:
                                            value = this.friction;
                                            break;
                                        case 32:
                                            value = heavyDamp;
                                            break;
                                        default:
                                            value = this.friction;
                                            break;
                                    }
                                } else {
                                    if (flagA == 1) flagA = flagB;
                                    switch (flagA) {
                                        case 2:
                                        case 4:
                                            value = speedX2;
                                            break;
                                        case 8:
                                            value = speedX3;
                                            break;
                                        case 16:
                                            value = speedX4;
                                            break;
                                        case 32:
                                            value = heavyPower;
                                            break;
                                        default:
                                            value = speedX4;
                                            break;
                                    }
                                }
                                restitution = value;
                            } else {
                                restitution = Body.maxOf(b.topLimit(), s.topLimit());
                            }
                            int frictionCoeff;
                            // Friction table. Pairs involving a unit (0x10) choose by the partner;
                            // against the lane box (2), the unit's tilt picks boostPower when it
                            // is nearly upright, otherwise kickPower. Pairs without a unit choose
                            // by box or plane flags.
                            if (role != 4) {
                                int pairFlags = b.flags | s.flags;
                                int value;
                                if ((pairFlags & 0x10) != 0) {
                                    if ((pairFlags & 1) != 0) {
                                        value = this.jumpPower;
                                    } else if ((pairFlags & 2) != 0) {
                                        int tilt;
                                        if (b.flags == 16) {
                                            tilt = b.anchor.posY;
                                        } else {
                                            tilt = s.anchor.posY;
                                        }
                                        if (tilt > config.ceiling - config.tolerance) {
                                            value = boostPower;
                                        } else {
                                            value = kickPower;
                                        }
                                    } else if ((pairFlags & 8) != 0) {
                                        value = dashPower;
                                    } else if ((pairFlags & 0x20) != 0) {
                                        value = dashPower2;
                                    } else if ((pairFlags & 4) != 0) {
                                        value = kickPower;
                                    } else {
                                        value = minForce;
                                    }
                                } else if ((pairFlags & 2) != 0) {
                                    value = this.pivotOffset;
                                } else if ((pairFlags & 4) != 0) {
                                    value = targetVel;
                                } else if ((pairFlags & 0x20) != 0) {
                                    value = brakePower;
                                } else {
                                    value = restMinor;
                                }
                                frictionCoeff = value;
                            } else {
                                frictionCoeff = Body.minOf(b.bottomLimit(), s.bottomLimit());
                            }
                            int bm = contact.tag.leftLimit();
                            int sm = contact.sourceRef.leftLimit();
                            int vn = contact.tag.rightLimit();
                            int wn = contact.sourceRef.rightLimit();
                            // When both sides are static, unit inverse masses are used so that the
                            // divisions below cannot divide by zero.
                            if (bm < 10 && sm < 10 && vn < 10 && wn < 10) {
                                bm = 65536;
                                sm = 65536;
                            }
                            int ax = axis.posX;
                            int ay = axis.posY;
                            int ay2 = (int) ((long) ay * ay >> 16);
                            int hx = heading.posX;
                            int hy = heading.posY;
                            int hy2 = (int) ((long) hy * hy >> 16);
                            // mEff is the normal-direction denominator: both inverse masses plus
                            // each lever arm's component perpendicular to the frame's normal axis,
                            // squared and scaled by inverse inertia. nSum is the same for the
                            // tangent axis.
                            int mEff = (int) ((long) ((int) ((long) ax * ax >> 16) + ay2) * vn >> 16) + (bm + sm)
                                    + (int) ((long) ((int) ((long) hx * hx >> 16) + hy2) * wn >> 16);
                            int az = axis.posZ;
                            int hz = heading.posZ;
                            int nSum = bm + sm + (int) ((long) (ay2 + (int) ((long) az * az >> 16)) * vn >> 16)
                                    + (int) ((long) (hy2 + (int) ((long) hz * hz >> 16)) * wn >> 16);

                            // Target separation speed is −restitution times the normal speed,
                            // clamped to at most −radius; for example, posY 20000 with restitution
                            // 32768 gives −10000.
                            int eSpd = (int) ((long) contact.posY * -restitution >> 16);
                            int threshold = -config.radius;
                            if (eSpd > threshold) eSpd = threshold;
                            // The normal impulse closes the gap between the target and current
                            // speed. The friction impulse is the normal impulse times the
                            // coefficient, but never below −tc/nSum, the amount that just stops
                            // the sliding.
                            int normalImpulse = (int) (((long) (eSpd - contact.posY) << 16) / mEff);
                            int nDen = (int) ((long) normalImpulse * frictionCoeff >> 16);
                            int nLimit = (int) (((long) -tc << 16) / nSum);
                            if (nDen < nLimit) nDen = nLimit;

                            // The 0L terms are zero. The angular impulses are r × J with J =
                            // (nDen, 0, normalImpulse) in frame coordinates for A and −J for B,
                            // each scaled by inverse inertia.
                            int impulseCx = (int) (heading.posX * 0L >> 16);
                            int negTangent = -nDen;
                            int impulseCy0 = (int) ((long) negTangent * heading.posZ >> 16);
                            long headingX = heading.posX;
                            int negNormal = -normalImpulse;
                            int impulseCy = impulseCy0 - (int) (headingX * negNormal >> 16);
                            int impulseCz = impulseCx - (int) ((long) negTangent * heading.posY >> 16);
                            int bdMax = (int) ((long) ((int) ((long) axis.posY * normalImpulse >> 16) - (int) (axis.posZ * 0L >> 16)) * vn >> 16);
                            int ddLow = (int) ((long) ((int) ((long) axis.posZ * nDen >> 16) - (int) ((long) axis.posX * normalImpulse >> 16))
                                    * vn >> 16);
                            int absOver = (int) ((long) ((int) (axis.posX * 0L >> 16) - (int) ((long) axis.posY * nDen >> 16)) * vn >> 16);
                            int delta = (int) ((long) ((int) ((long) negNormal * heading.posY >> 16) - (int) (heading.posZ * 0L >> 16)) * wn >> 16);
                            int tMax = (int) ((long) impulseCz * wn >> 16);
                            // Transpose of the orthonormal frame, which maps contact coordinates
                            // back to world axes.
                            frameTransposed.m00 = frame.m00;
                            frameTransposed.m01 = frame.posX;
                            frameTransposed.m02 = frame.childCount;
                            frameTransposed.posX = frame.m01;
                            frameTransposed.m11 = frame.m11;
                            frameTransposed.m12 = frame.posY;
                            frameTransposed.childCount = frame.m02;
                            frameTransposed.posY = frame.m12;
                            frameTransposed.m22 = frame.m22;
                            // The world's bodyPos and lastPos hold the world-space impulse and A's
                            // velocity change here, then B's negated change.
                            frameTransposed.transformVector(bodyPos, nDen, 0, normalImpulse, 16);
                            lastPos.posX = (int) ((long) bodyPos.posX * bm >> 16);
                            lastPos.posY = (int) ((long) bodyPos.posY * bm >> 16);
                            lastPos.posZ = (int) ((long) bodyPos.posZ * bm >> 16);
                            frameTransposed.transformVector(angularImpulse, bdMax, ddLow, absOver, 16);
                            contact.tag.applyDrive(lastPos, angularImpulse);
                            lastPos.posX = (int) ((long) -bodyPos.posX * sm >> 16);
                            lastPos.posY = (int) ((long) -bodyPos.posY * sm >> 16);
                            lastPos.posZ = (int) ((long) -bodyPos.posZ * sm >> 16);
                            frameTransposed.transformVector(angularImpulse, delta, (int) ((long) impulseCy * wn >> 16), tMax, 16);
                            contact.sourceRef.applyDrive(lastPos, angularImpulse);
                            Match hitA = contact.tag;
                            Match hitB = contact.sourceRef;
                            int depth = contact.posY;
                            hitA.setActive(true);
                            hitB.setActive(true);
                            // Any contact with a unit starts unit simulation. A normal speed above
                            // twice the radius adds to stage.energy.
                            if (hitA.flags == 16 || hitB.flags == 16) {
                                bounced = true;
                                if (depth > config.radius << 1) {
                                    stage.energy += depth;
                                }
                            }
                        }
                        again = true;
                        break;
                    }
                }
            }
            // Step accepted: time advances and every body snapshots its state for the next retry.
            elapsed += this.currentVel;
            this.ball.saveState();
            pins[0].saveState();
            pins[1].saveState();
            pins[2].saveState();
            pins[3].saveState();
            pins[4].saveState();
            pins[5].saveState();
            pins[6].saveState();
            pins[7].saveState();
            pins[8].saveState();
            pins[9].saveState();
            // After the first unit contact, the step cap drops to hitStep.
            if (bounced) {
                this.prevSpeed = hitStep;
            }
            // Adaptation: a shortened step multiplies the target by frictionY (0.5), floored at
            // maxVel; a full step multiplies it by accel (1.7), capped at prevSpeed. For example,
            // 393 < 524 gives 262, and a full 262 gives min(445, 524) = 445.
            if (this.currentVel < targetSpeedA) {
                targetSpeedA = Body.maxOf((int) ((long) targetSpeedA * frictionY >> 16), maxVel);
            } else {
                targetSpeedA = Body.minOf((int) ((long) targetSpeedA * accel >> 16), this.prevSpeed);
            }
            Body body = stage;
            body.level = this.currentVel + body.level;
            // The stage advances at most once per step. Reaching radius 160 blocks further
            // advances and ends the run below.
            if (body.level >= body.threshold) {
                boolean over = body.radius == 160;
                if (!over) {
                    body.advanceStage();
                    body.threshold += body.tolerance;
                }
            }
            this.currentVel = targetSpeedA;
            this.curSpeed = this.currentVel;
            active = false;
            if (stage.radius == 160) {
                finished = true;
                return;
            }
            // Remaining budget is measured from the wall clock, so the number of steps per call
            // depends on machine speed.
            remaining = allowed - ((int) System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Inverse of saveState. It must read the same fields saveState writes, in the same order of
     * meaning.
     */
    private void restoreState() {
        bodyPos.posX = curSpeed;
        bodyPos.posY = startX;
        bodyPos.posZ = prevSpeed;
        location.posX = currentVel;
        location.posY = frictionY;
        location.posZ = frameLimit;
        heading.posX = baseVel;
        heading.posY = maxVel;
        heading.posZ = lastVel;
        orientation.copyFrom(force);
        active = finished;
    }

    /**
     * Rolls the free body and all ten units back to their snapshots; a nested world rolls back its
     * own bodies.
     */
    private void restoreUnits() {
        if (ball.role != 3) ball.restoreState();
        else ball.restoreUnits();
        int i = 0;
        while (i < 10) {
            Match pin = pins[i];
            if (pin.role != 3) pin.restoreState();
            else pin.restoreUnits();
            i = i + 1;
        }
    }

    /**
     * Units clear collided and return to their start. World roles reset timing, role 7 is zeroed
     * in place, and other roles return to lastPos.
     */
    private void resetMode() {
        switch (role) {
            case 0:
                collided = false;
                resetWithAnchor();
                return;
            case 3:
            case 4:
                resetPhysics();
                return;
            case 7:
                resetAll();
                return;
            default:
                resetWithAnchor();
                return;
        }
    }

    /**
     * Halves the increment, floored at maxVel. dir true lengthens the step. Otherwise the step
     * shortens, floored at maxVel, and a step already at or below maxVel ends the run with dt 0.
     */
    private void adjustSpeed(boolean dir) {
        curSpeed = curSpeed >> 1;
        if (curSpeed < maxVel) curSpeed = maxVel;
        if (dir) {
            currentVel += curSpeed;
            return;
        }
        if (currentVel > maxVel) {
            currentVel -= curSpeed;
            if (currentVel < maxVel) currentVel = maxVel;
        } else {
            finished = true;
            currentVel = 0;
        }
    }

    /**
     * A moving body that fell below the floor is deactivated; a unit is also parked out of the
     * way.
     */
    private void updateState() {
        if (role == 0) {
            if (active && isOutOfBounds()) {
                setActive(false);
                applyReset(false, false);
            }
        } else {
            if (active && isOutOfBounds()) setActive(false);
        }
    }

    /**
     * Motion measure: gravityX·|velocity|² + halfWidth·|spin|². Inactive bodies report
     * config.zero.
     */
    private int computeForce() {
        if (!active) return config.zero;
        return (int) ((long) gravityX * location.distanceSquared(16) >> 16) + (int) ((long) halfWidth * heading.distanceSquared(16) >> 16);
    }

    /**
     * Recursive test of two sphere trees. Leaves give an overlap (type 2) or a contact (type 1).
     * Inner nodes descend when centres lie within the sum of radii. Returns false to stop
     * collection.
     */
    private boolean resolvePair(SceneNode pair1, Match a1, SceneNode pair2, Match a2) {
        boolean r = true;
        if (!pair1.dirty) pair1.interpolate(a1.bodyPos, a1.anchor);
        if (!pair2.dirty) pair2.interpolate(a2.bodyPos, a2.anchor);
        SceneNode cp1 = pair1.target;
        SceneNode cp2 = pair2.target;
        int r1 = pair1.posZ;
        int r2 = pair2.posZ;
        int sumR = r1 + r2;
        int z1 = pair1.childCount;
        int z2 = pair2.childCount;
        int dx = cp2.posX - cp1.posX;
        int dy = cp2.posY - cp1.posY;
        int dz = cp2.posZ - cp1.posZ;
        int distSq = (int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16) + (int) ((long) dz * dz >> 16);
        // Both are leaves. Within the sum of radii counts as overlap; within the sum of posX
        // reaches queues a contact, with a normal from the first centre to the second and a point
        // on each surface.
        if (z1 == 0 && z2 == 0) {
            if (distSq <= (int) ((long) sumR * sumR >> 16)) {
                tryContact((byte) 2, a1, a2, contactA, contactB, contactNormal);
                r = false;
            } else {
                int sumMax = pair1.posX + pair2.posX;
                if (distSq < (int) ((long) sumMax * sumMax >> 16)) {
                    // A distance of 0 is always caught by the overlap branch above, so this
                    // division only sees positive distances.
                    int invI = (int) (4611686018427387904L / Body.sqrtFixed(16, distSq) >> 30);
                    int nx = (int) ((long) dx * invI >> 16);
                    int ny = (int) ((long) dy * invI >> 16);
                    int nz = (int) ((long) dz * invI >> 16);
                    contactA.posX = (int) ((long) nx * r1 >> 16) + cp1.posX;
                    contactA.posY = (int) ((long) ny * r1 >> 16) + cp1.posY;
                    contactA.posZ = (int) ((long) nz * r1 >> 16) + cp1.posZ;
                    contactB.posX = cp2.posX - (int) ((long) nx * r2 >> 16);
                    contactB.posY = cp2.posY - (int) ((long) ny * r2 >> 16);
                    contactB.posZ = cp2.posZ - (int) ((long) nz * r2 >> 16);
                    contactNormal.posX = nx;
                    contactNormal.posY = ny;
                    contactNormal.posZ = nz;
                    boolean contact = tryContact((byte) 1, a1, a2, contactA, contactB, contactNormal);
                    if (!contact) r = false;
                }
            }
        } else if (distSq < (int) ((long) sumR * sumR >> 16)) {
            if (z1 == 0) {
                for (int i = 0; i < z2; i++) {
                    r = resolvePair(pair2.slots[i], a2, pair1, a1);
                    if (!r) break;
                }
            } else {
                for (int i = 0; i < z1; i++) {
                    r = resolvePair(pair1.slots[i], a1, pair2, a2);
                    if (!r) break;
                }
            }
        }
        return r;
    }

    /**
     * Sphere tree against a box. Each leaf gives an overlap, a contact or nothing. Inner nodes
     * descend only on a hit, and false stops the caller.
     */
    private boolean checkWall(SceneNode pair, Match a, Match wall) {
        boolean r = true;
        boolean hit = false;
        int z = pair.childCount;
        // Quick reject when the sphere's lowest point lies above the box top plus config.gap.
        if (pair.target.posY - pair.posX <= wall.sensor.normal.posY + config.gap) {
            Body bounds = wall.sensor;
            Body hb = this.hitbox;
            SceneNode upper = bounds.normal;
            SceneNode lower = bounds.pointA;
            SceneNode pp = pair.target;
            int px = pp.posX, py = pp.posY, pz = pp.posZ;
            int offX = config.zero;
            int offY = config.zero;
            int offZ = config.zero;
            int distSq = config.zero;
            // Clamps the centre to the box per axis. offX, offY and offZ stay zero inside the box,
            // so distSq is the squared distance to the nearest box point.
            if (px > upper.posX) {
                offX = px - upper.posX;
                distSq += (int) ((long) offX * offX >> 16);
            } else if (px < lower.posX) {
                offX = px - lower.posX;
                distSq += (int) ((long) offX * offX >> 16);
            }
            if (py > upper.posY) {
                offY = py - upper.posY;
                distSq += (int) ((long) offY * offY >> 16);
            } else if (py < lower.posY) {
                offY = py - lower.posY;
                distSq += (int) ((long) offY * offY >> 16);
            }
            if (pz > upper.posZ) {
                offZ = pz - upper.posZ;
                distSq += (int) ((long) offZ * offZ >> 16);
            } else if (pz < lower.posZ) {
                offZ = pz - lower.posZ;
                distSq += (int) ((long) offZ * offZ >> 16);
            }

            // Hit when within pair.m02. The normal and points are computed only beyond pair.tz,
            // because an overlap (type 2) does not use them.
            if (distSq <= pair.m02) {
                hb.tolerance = distSq;
                if (pair.childCount == 0 && distSq > pair.tz) {
                    int tc = (int) (4611686018427387904L / Body.sqrtFixed(16, distSq) >> 30);
                    int nx = -(int) ((long) offX * tc >> 16);
                    int ny = -(int) ((long) offY * tc >> 16);
                    int nz = -(int) ((long) offZ * tc >> 16);
                    hb.normal.posX = nx;
                    hb.normal.posY = ny;
                    hb.normal.posZ = nz;
                    int radius = pair.posZ;
                    SceneNode pa = hb.pointA;
                    pa.posX = (int) ((long) nx * radius >> 16) + px;
                    pa.posY = (int) ((long) ny * radius >> 16) + py;
                    pa.posZ = (int) ((long) nz * radius >> 16) + pz;
                    SceneNode pb = hb.pointB;
                    pb.posX = px - nx;
                    pb.posY = py - ny;
                    pb.posZ = pz - nz;
                }
                hit = true;
            } else {
                hit = false;
            }
        }
        if (z == 0) {
            if (hit) {
                if (hitbox.tolerance <= pair.tz) {
                    tryContact((byte) 2, a, wall, hitbox.pointA, hitbox.pointB, hitbox.normal);
                    r = false;
                } else {
                    // The free body touching the gutter box marks the round; the touchedGutter
                    // flag only counts if no unit was hit first.
                    if (a.flags == 1 && wall.flags == 4) {
                        if (!bounced) touchedGutter = true;
                        collided = true;
                    }
                    boolean cont = tryContact((byte) 1, a, wall, hitbox.pointA, hitbox.pointB, hitbox.normal);
                    if (!cont) r = false;
                }
            }
        } else if (hit) {
            for (int i = 0; i < z; i++) {
                SceneNode child = pair.slots[i];
                if (!child.dirty) child.interpolate(a.bodyPos, a.anchor);
                r = checkWall(child, a, wall);
                if (!r) return r;
            }
            return r;
        }
        return r;
    }

    /**
     * Sphere tree against a plane, using the plane's axis, offset, normal and side flag. Leaves
     * give an overlap or a contact, and inner nodes descend on a hit.
     */
    private boolean checkWallDir(SceneNode pair, Match a, Match wall) {
        boolean r = true;
        Body hb = hitbox;
        SceneNode ce = pair.target;
        SceneNode pb = hb.pointB;
        int dist = 0;
        switch (wall.kind) {
            case 0:
                dist = ce.posX - wall.startX;
                pb.posX = wall.startX;
                pb.posY = ce.posY;
                pb.posZ = ce.posZ;
                break;
            case 1:
                dist = ce.posY - wall.startX;
                pb.posX = ce.posX;
                pb.posY = wall.startX;
                pb.posZ = ce.posZ;
                break;
            case 2:
                dist = ce.posZ - wall.startX;
                pb.posX = ce.posX;
                pb.posY = ce.posY;
                pb.posZ = wall.startX;
                break;
            default:
                break;
        }
        boolean hit;
        // Behind the plane on the side chosen by active: a hit with distance frameLimit, which is
        // 0, so a leaf reports overlap.
        if (dist >= wall.frameLimit && wall.active || dist <= wall.frameLimit && !wall.active) {
            hb.distance = wall.frameLimit;
            hit = true;
        } else {
            if (dist < 0) dist = -dist;
            hb.distance = dist;
            // In front but within reach posX: a contact with the plane normal, and a point moved
            // from the centre along the normal by the radius.
            if (hb.distance < pair.posX) {
                SceneNode n = hb.normal;
                n.posX = wall.prevSpeed;
                n.posY = wall.targetSpeedA;
                n.posZ = wall.maxVel;
                int r2 = pair.posZ;
                SceneNode pa = hb.pointA;
                pa.posX = (int) ((long) wall.prevSpeed * r2 >> 16) + ce.posX;
                pa.posY = (int) ((long) wall.targetSpeedA * r2 >> 16) + ce.posY;
                pa.posZ = (int) ((long) wall.maxVel * r2 >> 16) + ce.posZ;
                hit = true;
            } else hit = false;
        }
        int z = pair.childCount;
        if (z == 0) {
            if (hit) {
                if (hitbox.distance <= pair.posZ) {
                    tryContact((byte) 2, a, wall, hitbox.pointA, hitbox.pointB, hitbox.normal);
                    r = false;
                } else {
                    boolean cont = tryContact((byte) 1, a, wall, hitbox.pointA, hitbox.pointB, hitbox.normal);
                    if (!cont) r = false;
                }
            }
        } else if (hit) {
            for (int x = 0; x < z; x++) {
                SceneNode child = pair.slots[x];
                if (!child.dirty) child.interpolate(a.bodyPos, a.anchor);
                r = checkWallDir(child, a, wall);
                if (!r) return r;
            }
            return r;
        }
        return r;
    }

    /**
     * interpolate is skipped when dirty is already set. The returned target is the world position
     * of the unit's top sphere.
     */
    private SceneNode getSeat() {
        if (!seatPoint.dirty) seatPoint.interpolate(bodyPos, anchor);
        return seatPoint.target;
    }
}
