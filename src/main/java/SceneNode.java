/**
 * A multi-purpose node whose public fields are reused by kind: as a three- or four-component
 * fixed-point vector, as a 3x4 fixed-point transform, as a range test around a target point, and
 * as a container of objects read from a Body stream. For containers, getSlot fetches or builds the
 * child for a slot type, then either loads it at once or queues it on Body.current.loadQueue. load
 * moves a node through states 1, 2 or 3, 4 and 6, reading a header and then a pool of objects.
 * readObject decodes each object from a variable-length tag and records new objects in a
 * back-reference table. It resolves references first through earlier children's pools and then
 * through its own table. The read helpers use the reader field, which load points at the owner's
 * stream and clears when it finishes.
 */
public final class SceneNode {
    public byte kind;
    public int tz, posZ;
    public int posY;
    public int posX;
    public int m01, m02;
    public int m11, m12, m22;

    public Body reader;
    public Match tag;
    public byte state; // 0 - unloaded; 1 - pending; 2/3 - chosen by the header flag; 4 - reading objects; 6 - loaded
    /**
     * Index into the owner model's offsets table; load seeks there only when the node starts in
     * state 1.
     */
    public short paramIndex;
    public Body model;
    public int m00;
    public int counter;
    public boolean dirty;
    public SceneNode target;
    public SceneNode sibling;
    
    /**
     * Number of used entries in slots for updateAll and addChild, and of children scanned by
     * readObject; transformVector also reads it as the row-2, column-0 matrix element.
     */
    public int childCount;
    public SceneNode[] slots;

    /**
     * Objects read by load; its length is also kept in posX so that readObject can step over this
     * pool when it resolves a reference index.
     */
    public Object[] pool;
    /**
     * Back-reference table for objects decoded during load, sized by posZ; load drops it once the
     * pool is complete.
     */
    public Object[] values;
    public SceneNode auxB, auxC;

    public SceneNode[] children;
    public Match sourceRef;

    public SceneNode(int x, int y, int z, int type) {
        kind = (byte) type;
        posX = x;
        posY = y;
        posZ = z;
    }
    
    /**
     * Clears the dirty flag set by interpolate, here and recursively in the first childCount
     * slots.
     */
    public final void updateAll() {
        dirty = false;
        for (int i = 0; i < childCount; i++) {
            slots[i].updateAll();
        }
    }
    
    /**
     * Sets the diagonal to 1 << bits and every other transform field to zero, so transformVector
     * with shift equal to bits returns its input unchanged; with bits 16, x = 5 gives (65536 * 5)
     * >> 16 = 5.
     */
    public final void initScale(int bits) {
        m00 = 1 << bits; m11 = 1 << bits; m22 = 1 << bits;
        posX = 0; childCount = 0;
        m01 = 0; posY = 0;
        m02 = 0; m12 = 0;
        posZ = 0; counter = 0; tz = 0;
    }
    
    /**
     * An index of -1 takes the next pool entry from the cursor in m02, which load and getSlot
     * reset to 0, so repeated calls walk the pool in order.
     */
    public final Object getObject(int index) {
        if (index == -1) {
            index = m02++;
        }
        return pool[index];
    }
    
    /**
     * Squared length of (posX, posY, posZ), with each square computed in long and shifted before
     * the sum; shift 16 suits 16.16 fixed point.
     */
    public final int distanceSquared(int shift) {
        int sx = posX, sy = posY, sz = posZ;
        return (int) (((long) sx * sx) >> shift) + (int) (((long) sy * sy) >> shift) + (int) (((long) sz * sz) >> shift);
    }

    public final byte readByte() {
        return reader.readByte();
    }

    public final short readShort() {
        return readVarShort();
    }

    /**
     * Allocates exactly length bytes and fills them through a single reader.read call.
     */
    public final byte[] readBytes(int length) {
        Body source = this.reader;
        byte[] buffer = new byte[length];
        source.read(buffer, 0, length);
        return buffer;
    }

    /**
     * Squared distance from the target point to the box with upper corner entry.normal and lower
     * corner entry.pointA, in 16.16 fixed point, compared with tz. An axis inside the box adds
     * nothing. If tx exceeds upper.posX by 131072 (2.0), the term is 2^34 >> 16 = 262144 (4.0).
     */
    public final boolean withinRange(Body entry) {
        int distSq = 0;
        SceneNode upper = entry.normal, lower = entry.pointA;
        int tx = target.posX;
        int ty = target.posY;
        int tz = target.posZ;
        if (tx > upper.posX) {
            int dx = tx - upper.posX;
            distSq += (int) (((long) dx * dx) >> 16);
        } else if (tx < lower.posX) {
            int dx = tx - lower.posX;
            distSq += (int) (((long) dx * dx) >> 16);
        }
        if (ty > upper.posY) {
            int dy = ty - upper.posY;
            distSq += (int) (((long) dy * dy) >> 16);
        } else if (ty < lower.posY) {
            int dy = ty - lower.posY;
            distSq += (int) (((long) dy * dy) >> 16);
        }
        if (tz > upper.posZ) {
            int dz = tz - upper.posZ;
            distSq += (int) (((long) dz * dz) >> 16);
        } else if (tz < lower.posZ) {
            int dz = tz - lower.posZ;
            distSq += (int) (((long) dz * dz) >> 16);
        }
        // In the radius constructor tz holds radius squared in the same 16.16 scale, so this is an
        // inclusive radius test.
        return distSq <= this.tz;
    }

    // Variable-length value: the low bit of each byte flags a following byte
    private short readVarShort() {
        // The byte is signed, so the arithmetic shift below sign-extends a value that ends in its
        // first byte.
        byte b1 = readByte();
        int result = b1 >> 1;
        if ((b1 & 1) != 0) {
            byte b2 = readByte();
            // The second byte's payload, bits 1 to 7, lands in result bits 7 to 13, and the first
            // byte's seven bits are kept. For bytes 3 and 4, result starts at 1, then (4 << 6) &
            // ~127 = 256 gives 257.
            result = (b2 << 6 & ~127) | (result & 127);
            if ((b2 & 1) != 0) {
                byte b3 = readByte();
                // The third byte supplies bits 14 and up; any higher bits are lost in the short
                // cast.
                result = (b3 << 13 & ~16383) | (result & 16383);
            }
        }
        return (short) result;
    }

    public final void resetPosition() {
        // posZ becomes 1 << 28, which is 1.0 in the 28-bit fixed point of transformInto, with the
        // other three components zero.
        posX = 0; posY = 0; posZ = 256 << 20; counter = 0;
    }
    
    public final void releaseSlot(int index) {
        SceneNode child = children[index];
        if (child != null) {
            // A node that is not loaded and is in state 6 or 0 can only be in state 0, so an
            // unloaded slot needs no work.
            if (!child.isLoaded() && (child.state == 6 || child.state == 0)) {
            } else if (child.state == 6 || child.state == 0) {
                child.pool = null;
                child.state = 0;
            } else {
                // States 1 to 5 mean the node is still pending, so it is taken off the shared load
                // queue before being reset.
                Body.current.loadQueue.removeElement(child);
                child.state = 0;
            }
        }
        children[index] = null;        
        // Clearing the slot and then requesting collection lets the dropped pool be reclaimed.
        System.gc();
    }

    public final void load() {
        int nextState, reserveCount = 0;

        Body owner = model;
        owner.prepare();
        Body loader = owner.stream;
        if (state == 1) {
            // Only a fresh load seeks; later states continue from where the stream already is.
            loader.seek(owner.offsets[paramIndex]);
        }
        reader = loader;
        if (state == 1) {
            // A header boolean picks the path: true gives state 2, which none of the steps below
            // handle, and false gives state 3, which reads the header.
            nextState = readBoolean() ? 2 : 3;
            state = (byte) nextState;
        }
        if (state == 3) {
            // A count of variable-length shorts is read and discarded before the pool and table
            // sizes.
            int count = readInt();
            for (int i = 0; i < count; i++) {
                readShort();
            }
            // posX keeps the pool length so that other nodes' readObject calls can skip this pool;
            // posZ keeps the table size.
            reserveCount = readInt();
            posX = reserveCount;
            pool = new Object[reserveCount];
            posZ = readInt();
            values = new Object[posZ];
            counter = 0;
            posY = 0;
            state = 4;
        }
        if (state == 4) {
            // reserveCount is only set when state 3 ran in this same call, so the pool is filled
            // only on that path.
            while (posY < reserveCount) {
                pool[posY] = readObject((short) 0, true, true);
                posY++;
            }
            // Resets the getObject cursor and drops the back-reference table, which is only needed
            // while the pool is decoded.
            m02 = 0;
            values = null;
            state = 6;
        }
        reader = null;
    }

    public final boolean isLoaded() {
        return state == 6;
    }

    /**
     * Tag 0 introduces a new object, tag 1 means null, and any other tag is a back-reference index
     * of tag minus 2. altType gives the object type when hasTag is false; otherwise a type id is
     * read from the stream.
     */
    public final Object readObject(short altType, boolean hasTag, boolean hasParams) {
        Object obj;
        short tag = readShort();
        if (tag == 0) {
            short objectId = altType;
            if (hasTag) {
                objectId = readShort();
            }
            // The table slot is reserved before any nested objects are decoded, so the outer
            // object's index comes before theirs even though it is stored last.
            int index = counter;
            counter = index + 1;
            Object[] arr = values;
            switch (objectId) {
                case -6: // Integer
                    obj = new Integer(readInt());
                    break;
                case 6:
                    obj = new TextureRecord();
                    ((TextureRecord) obj).data = (short[]) readObject((short) 7, false, false);
                    ((TextureRecord) obj).glyph = (Glyph) readObject((short) -21, true, false);
                    break;
                case -2: // Boolean
                    obj = new Boolean(readBoolean());
                    break;
                case -3: // Byte
                    obj = new Byte(readByte());
                    break;
                case 9:
                    obj = new Body(22);
                    ((Body) obj).readFrom(this);
                    break;
                case 10:
                    obj = new Body(19);
                    ((Body) obj).readFrom(this);
                    break;
                case 8:
                    obj = Body.parseRecord(this);
                    break;
                case -4: // Short
                    obj = new Short(readShort());
                    break;
                case 18:
                    obj = new PathRecord(2);
                    ((PathRecord) obj).readFrom(this);
                    break;
                case 14: // three unsigned bytes
                    obj = new short[3];
                    for (int j = 0; j < 3; j++) {
                        ((short[]) obj)[j] = (short) (readByte() & 255);
                    }
                    break;
                case 7: // short[]
                    // The stream gives a count of 8-element groups: a count of 3 reads 24
                    // variable-length shorts.
                    obj = readShortArray(readShort() << 3);
                    break;
                case 19:
                    obj = new PathRecord(1);
                    ((PathRecord) obj).readFrom(this);
                    break;
                case 20: // short[]
                    obj = readShortArray(readShort());
                    break;
                case 2:
                    obj = new Label(1);
                    ((Label) obj).readFrom(this);
                    break;
                case 22:
                    obj = new ArrayRecord(1);
                    ((ArrayRecord) obj).readFrom(this);
                    break;
                case 15:
                    obj = new Body(37);
                    ((Body) obj).readFrom(this);
                    break;
                case 21:
                    obj = new Label(0);
                    ((Label) obj).readFrom(this);
                    break;
                case 17: // byte[]
                    obj = new ByteArrayRecord();
                    // The byte length is a variable-length short, followed by that many raw bytes.
                    int len = readShort();
                    ((ByteArrayRecord) obj).data = null;
                    ((ByteArrayRecord) obj).data = readBytes(len);
                    break;
                case 1:
                    obj = new ArrayRecord(2);
                    ((ArrayRecord) obj).readFrom(this);
                    break;
                case 3:
                    obj = new Label(3);
                    ((Label) obj).readFrom(this);
                    break;
                case 24:
                    obj = new ArrayRecord(3);
                    ((ArrayRecord) obj).readFrom(this);
                    break;
                case 5:
                    int colorCount = readShort();
                    // A count followed by three bytes per entry plus four more; a count of 2 reads
                    // 10 bytes.
                    byte[] byteBuffer = readBytes(colorCount * 3 + 4);
                    obj = byteBuffer;
                    break;
                case 12:
                    obj = new ImageSprite(0);
                    // The reading method depends on the sprite's kind field after construction.
                    if (((ImageSprite)obj).kind != 1) { ((ImageSprite)obj).readFrom(this); } else { ((ImageSprite)obj).readCompactFrom(this); }
                    break;
                case 25:
                    obj = new GameScreen(0);
                    ((GameScreen) obj).readFrom(this);
                    break;
                case 23:
                    obj = new ArrayRecord(0);
                    ((ArrayRecord) obj).readFrom(this);
                    break;
                case 13: // short pair
                    obj = new short[2];
                    ((short[]) obj)[0] = readShort();
                    ((short[]) obj)[1] = readShort();
                    break;
                case 11:
                    obj = new Label(2);
                    ((Label) obj).readFrom(this);
                    break;
                case 16:
                    obj = new Body(28);
                    ((Body) obj).keyData = (short[]) readObject((short) 7, false, false);
                    ((Body) obj).markers = new short[readInt()];
                    ((Body) obj).markers[0] = readShort();
                    break;
                case 4:
                    obj = new ImageSprite(1);
                    if (((ImageSprite)obj).kind != 1) { ((ImageSprite)obj).readFrom(this); } else { ((ImageSprite)obj).readCompactFrom(this); }
                    break;
                default:
                    obj = null;
            }
            arr[index] = obj;
            return obj;
        }
        if (tag == 1) {
            return null;
        }
        // A tag of 5 gives index 3. With child pools of sizes 2 and 4, the first child is skipped,
        // leaving 1, and the result is the second child's pool[1].
        short refIndex = (short) (tag - 2);
        int count = childCount;
        for (int i = 0; i < count; i++) {
            SceneNode child = children[i];
            if (child != null) {
                if (refIndex < child.posX) {
                    return child.pool[refIndex];
                }
                refIndex -= child.posX;
            }
        }
        // Indexes past every child pool fall through to this node's own table.
        if (refIndex < posZ) {
            return values[refIndex];
        }
        return null;
    }

    public final boolean readBoolean() {
        return reader.readByte() != 0;
    }

    private short[] readShortArray(int n) {
        short[] arr = new short[n];
        for (int i = 0; i < n; i++) {
            arr[i] = readVarShort();
        }
        return arr;
    }

    public final int readInt() {
        return reader.readInt();
    }

    /**
     * Combines the four components, with w = posZ, x = posX, y = posY and z = counter, in 28-bit
     * fixed point, then scales the results down to shift fractional bits. After resetPosition, w =
     * 1 << 28 and the rest are 0, so dest becomes (0, 1 << shift, 0).
     */
    public final void transformInto(SceneNode dest, int shift) {
        int negY = -this.posY, negZ = -this.counter, w = this.posZ, x = this.posX;
        dest.posX = (int) (((long) w * negZ) >> 28) - (int) (((long) x * negY) >> 28) - (int) (((long) counter * w) >> 28) + (int) (((long) posY * x) >> 28);
        dest.posY = (int) (((long) w * w) >> 28) - (int) (((long) posY * negY) >> 28) + (int) (((long) counter * negZ) >> 28) - (int) (((long) posX * x) >> 28);
        dest.posZ = (int) (((long) w * x) >> 28) - (int) (((long) counter * negY) >> 28) - (int) (((long) posY * negZ) >> 28) + (int) (((long) posX * w) >> 28);
        int sh = 28 - shift;
        dest.posX >>= sh; dest.posY >>= sh; dest.posZ >>= sh;
    }

    public final SceneNode copyFrom(SceneNode node) {
        // Kind 1 nodes carry three components; other kinds also copy the fourth, held in counter.
        if (kind != 1) {
            posZ = node.posZ; posX = node.posX; posY = node.posY; counter = node.counter;
        } else {
            posX = node.posX; posY = node.posY; posZ = node.posZ;
        }
        return this;
    }

    private SceneNode buildNode(int type, int childCount, int[] childTypes, boolean onDemand) {
        // Composite nodes get their child slots filled through getSlot, so shared sub-nodes are
        // created and loaded once and reused from children.
        SceneNode result = reader.getNode(type);
        result.childCount = childCount;
        result.children = new SceneNode[result.childCount];
        for (int i = 0; i < childCount; i++) {
            SceneNode child = getSlot(childTypes[i], onDemand);
            result.children[i] = child;
        }
        return result;
    }

    /**
     * Returns the cached child for a slot type, or creates one: simple types come straight from
     * the reader, and composite types are built from other slots.
     */
    public final SceneNode getSlot(int type, boolean onDemand) {
        SceneNode child = children[type];
        if (child == null) {
            switch (type) {
                case 5:
                case 6:
                case 8:
                case 11:
                case 12:
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                case 15:
                case 16:
                    // Direct fetch (no sub-nodes)
                    child = reader.getNode(type);
                    break;
                case 9:
                case 10:
                    // Fetch with an index offset when posY is set
                    int index; Body parent;
                    index = type; parent = reader;
                    if (-1 != posY) {
                        // When posY is not -1, types 9 and 10 map to a pair of reader entries from
                        // 38 upward, e.g. posY 1 and type 10 give 38 + 2 + 1 = 41.
                        index = 38 + posY * 2 + (type - 9);
                    }
                    child = parent.getNode(index);
                    break;
                case 13:
                    // Build node with 2 children: 0 and 8
                    child = buildNode(type, 2, new int[]{0, 8}, onDemand);
                    break;
                case 14:
                    // Build node with 1 child: 13
                    child = buildNode(type, 1, new int[]{13}, onDemand);
                    break;
                case 17: case 18: case 19: case 20:
                case 21: case 22: case 23: case 24:
                case 25:

                case 28: case 29: case 30:	case 31:
                case 32: case 33: case 34:	case 35: case 36:
                    // Build node with children 13, 14, and 10
                	child = buildNode(type, 3, new int[]{13, 14, 10}, onDemand);
                    break;
                case 26: case 27:
                    // Build node with children 13, 14, 10, and 7
                	child = buildNode(type, 4, new int[]{13, 14, 10, 7}, onDemand);
                    break;
                case 37:
                    // Build node with children 13 and 9
                	child = buildNode(type, 2, new int[]{13, 9}, onDemand);
                    break;
                default:
                    break;
            }
        }
        // Only state 0 reaches the load step below: states 1 to 5 are pending, and 6 is loaded.
        boolean hasState = child.state != 6 && child.state != 0;
        if (!hasState && !child.isLoaded()) {
            if (onDemand) {
                // Queued nodes are marked state 1 so a later getSlot does not queue them again.
                child.state = 1; Body.current.loadQueue.addElement(child);
            } else {
                child.state = 1;
                child.load();
            }
        }
        // Resets the sequential getObject cursor each time the slot is handed out.
        child.m02 = 0;
        children[type] = child;
        return child;
    }

    /**
     * Multiplies each component by factor >> shift into a new vector; factor 32768 with shift 16
     * halves it.
     */
    public final SceneNode scaleTo(int factor, int shift) {
        return Body.makeVector(
            (int) (((long) posX * factor) >> shift), 
            (int) (((long) posY * factor) >> shift), 
            (int) (((long) posZ * factor) >> shift));
    }

    public final boolean addChild(SceneNode child) {
        // Appends at childCount; slots was sized by the constructor's slotCount, so at most that
        // many children fit.
        slots[childCount++] = child; return true;
    }

    public SceneNode(SceneNode source, int type) {
        kind = (byte) type;
        if (type != 1) {
            posZ = source.posZ;
            posX = source.posX;
            posY = source.posY;
            counter = source.counter;
        } else {
            posX = source.posX; posY = source.posY; posZ = source.posZ;
        }
    }

    /**
     * Stores the radius in posZ and radius squared (16.16) in tz for withinRange, and radius plus
     * margin in posX with its square in m02. The target starts as a copy of a vector from
     * Body.obtainVector.
     */
    public SceneNode(int radius, int margin, int slotCount, SceneNode center, int type) {
        kind = (byte) type;
        slots = null;
        posZ = radius;
        tz = (int) (((long) posZ * posZ) >> 16);
        posY = margin;
        posX = posZ + margin;
        m02 = (int) (((long) posX * posX) >> 16);
        counter = center.posY;
        target = new SceneNode(Body.obtainVector(), 1);
        if (slotCount > 0) {
            slots = new SceneNode[slotCount];
        }
    }

    /**
     * Sets target to a + b * counter, with counter as a 16.16 fraction: counter 32768 places it
     * halfway along b. It then marks the node dirty until updateAll.
     */
    public final void interpolate(SceneNode a, SceneNode b) {
        int f = counter;
        target.posX = (int) (((long) b.posX * f) >> 16) + a.posX;
        target.posY = (int) (((long) b.posY * f) >> 16) + a.posY;
        target.posZ = (int) (((long) b.posZ * f) >> 16) + a.posZ;
        dirty = true;
    }

    public final SceneNode plus(SceneNode other) {
        return Body.makeVector(posX + other.posX, posY + other.posY, posZ + other.posZ);
    }

    public final SceneNode addInPlace(SceneNode other) {
        posX += other.posX;
        posY += other.posY;
        posZ += other.posZ;
        return this;
    }

    /**
     * Applies a 3x4 fixed-point matrix whose rows are (m00, m01, m02 | posZ), (posX, m11, m12 |
     * counter) and (childCount, posY, m22 | tz); the last column is added after the shifted
     * products.
     */
    public final void transformVector(SceneNode dest, int x, int y, int z, int shift) {
        dest.posX = (int) (((long) m00 * x) >> shift) + (int) (((long) m01 * y) >> shift) + (int) (((long) m02 * z) >> shift) + posZ;
        dest.posY = (int) (((long) posX * x) >> shift) + (int) (((long) m11 * y) >> shift) + (int) (((long) m12 * z) >> shift) + counter;
        dest.posZ = (int) (((long) childCount * x) >> shift) + (int) (((long) posY * y) >> shift) + (int) (((long) m22 * z) >> shift) + tz;
    }

    public SceneNode(int type) {
        kind = (byte) type;
        switch (type) {
            case 0:
                m00 = 0; posX = 0; childCount = 0; m01 = 0; m11 = 0; posY = 0;
                m02 = 0; m12 = 0; m22 = 0; posZ = 0; counter = 0; tz = 0;
                break;
            case 1:
                posX = 0; posY = 0; posZ = 0;
                break;
            case 2:
                state = 0;
                break;
            case 3:
                posZ = 0; posX = 0; posY = 0; counter = 0;
                break;
            case 4:
                // The root container: 38 child slots cover getSlot types 0 to 37, and posY -1
                // selects the plain type index for types 9 and 10.
                children = new SceneNode[4 + 34];
                posZ = -1; posY = -1;
                reader = new Body(
                    new ByteArrayRecord().wrap(Body.loadResource("simsbowling").data), 26);
                break;
            case 5:
                slots = null;
                posZ = 0; tz = 0; posY = 0;
                posX = 0; m02 = 0; counter = 0;
                // A range node with no slots and a zeroed target, matching what the radius
                // constructor builds with zero values.
                target = new SceneNode(1);
                break;
            default:
                // Other kinds get four separate kind-1 vectors for their own use.
                auxC = new SceneNode(1);
                auxB = new SceneNode(1);
                sibling = new SceneNode(1);
                target = new SceneNode(1);
                posY = 0;
                break;
        }
    }

}
