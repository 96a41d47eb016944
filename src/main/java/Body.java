import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The program's shared parts, one kind per number passed last to a constructor:
 * 1 human player, 43 CPU player, 2 throw recorder, 3 the match, 8 best scores and news,
 * 9 box, 12 hit record, 15 ball view, 25 pin view, 19/22/28/37 pack tables,
 * 23 byte stream (records), 26 pack reader, 27 save slots, 33 physics settings,
 * 35 profile, 38 the application, 41 statistics. The statics hold the fixed-point
 * helpers (16.16) and the vector pool.
 */
public final class Body implements RecordSource {
	public static Body gameApp;
	public static Body current;
	public static Glyph display;
	public static SimsBowling midlet;
	public static SceneNode[] nodePool = new SceneNode[32];
	/**
	 * -1 means the pool is empty, and makeVector then allocates.
	 */
	public static int poolTop = -1;

	public int kind;

	// application (38)
	public GameScreen screen;
	public int seed;
	public Vector loadQueue;

	// byte stream (23) and pack reader (26)
	public byte[] bytes;
	public int offset;
	public int count;
	public boolean valid;
	public int[] offsets;
	public Body stream;

	// physics settings (33), boxes (9), hit record (12), recorder (2)
	public SceneNode pointA;
	public SceneNode pointB;
	public SceneNode normal;
	public int zero;
	public int floorY;
	public int baseHeight;
	public int radius;
	public int spinScale;
	public int lowX;
	public int highX;
	public int level;
	public int energy;
	public int distance;
	public int dragCap;
	public int dirTol;
	public int ceiling;
	public int gap;
	public int closeSpeed;
	public int radiusScale;
	public int hopScale;
	public int minDepth;
	public int tolerance;
	public int seatLimit;
	public int maxTotal;
	public int threshold;
	public int midDist;
	public int mode;
	public int interval;
	public int start;
	public int limit;
	public int impact;
	public int[] frames;

	// pack tables (19, 22, 28, 37)
	public int[] values;
	public int[] grid;
	public short[] keyData;
	public short[] markers;

	// players (1, 43): side, style, assist; the aim of the next throw: position, speed, aim, curve
	public Battle battle;
	public short bits;
	public short snapshot;
	public int number;
	public int side;
	public int style;
	public int assist;
	public int position;
	public int speed;
	public int aim;
	public int curve;
	public ByteArrayRecord name;

	// the match (3): players' sides (values), styles (primary) and assists (shades) for a new match
	public Match match;
	public int gameType;
	public int turn;
	public int type;
	public int shown;
	public int[] primary;
	public int[] shades;

	// the profile (35)
	public int version;
	public boolean unlocked;
	public boolean changed;
	public int option;
	public int variant;
	public int accent;
	public int[] secondary;
	public int[] tertiary;
	public int[] outfits;
	public int choice;
	public Body stats;
	public Body controller;

	// save slots (27) and record streams (23)
	public boolean[][] missing;
	public byte[] slotIndex;
	public byte[][] written;
	public byte[][] pending;
	public RecordStore store;

	// ball (15) and pin (25) views
	public Label label;
	public SceneNode scene;
	public SceneNode layer;

	public Body(int kind) {
		this.kind = kind;
		switch (kind) {
		case 9:
			pointA = new SceneNode(1);
			normal = new SceneNode(1);
			break;
		case 12:
			pointA = new SceneNode(1);
			pointB = new SceneNode(1);
			normal = new SceneNode(1);
			break;
		case 33:
			// what was tried: a straight throw knocks pins down, a gutter ball none
			pointA = new SceneNode(0, -642908, 0, 1);
			normal = new SceneNode(1);
			floorY = -19661;
			baseHeight = 9568;
			radius = 6554;
			spinScale = 65536;
			highX = 69075;
			level = -1255427;
			energy = 64104;
			distance = 16384;
			dragCap = 2359296;
			dirTol = 105;
			ceiling = 65536;
			gap = 328;
			closeSpeed = 65536;
			radiusScale = -9830400;
			hopScale = -786432;
			minDepth = -1255427;
			tolerance = 19195;
			seatLimit = 6554;
			maxTotal = 163840;
			threshold = -655360;
			midDist = -835166;
			break;
		case 3:
			values = new int[2];
			primary = new int[] { 0, 1 };
			shades = new int[2];
			break;
		case 8:
			values = new int[4];
			controller = new Body(0);
			break;
		case 15:
		case 25:
			scene = new SceneNode(1);
			layer = zeroNode();
			break;
		case 27:
			missing = new boolean[1][2];
			slotIndex = new byte[2];
			written = new byte[][] { new byte[0], new byte[0] };
			pending = new byte[2][];
			break;
		case 35:
			name = new ByteArrayRecord();
			primary = new int[2];
			secondary = new int[2];
			tertiary = new int[2];
			outfits = new int[2];
			values = new int[2];
			shades = new int[2];
			break;
		case 38:
			loadQueue = new Vector();
			break;
		case 41:
			values = new int[4];
			break;
		case 1:
		case 43:
			position = 128;
			speed = 160;
			aim = 128;
			break;
		default:
			break;
		}
	}

	// A player to be loaded: 43 the CPU, 1 a human
	public Body(int marker, int kind) {
		this(kind);
	}

	// A human player of a match of the given kind, with its own sheet
	public Body(int number, int unused, int side, int style, int assist, int matchKind, int kind) {
		this(number, side, style, matchKind, kind);
		this.assist = assist;
	}

	// The CPU player (43), or a human (1) through the constructor above
	public Body(int number, int side, int style, int matchKind, int kind) {
		this(kind);
		this.number = number;
		this.side = side;
		this.style = style;
		assist = 2;
		battle = new Battle(sheetFor(matchKind));
		if (kind == 43) {
			initCpu();
		}
	}

	// A box from its two corners
	public Body(SceneNode min, SceneNode max, int kind) {
		this.kind = kind;
		pointA = min;
		normal = max;
	}

	// The throw recorder: the ball and the ten pins every interval ms, 160 frames at most
	public Body(int interval, Match match, int kind) {
		this.kind = kind;
		this.interval = interval;
		this.match = match;
		// Interval in seconds as 16.16, so 50 ms gives 3276.
		tolerance = (interval << 16) / 1000;
	}

	// A byte stream (23) over data, or the pack reader (26)
	public Body(ByteArrayRecord data, int kind) {
		this.kind = kind;
		bytes = data.data;
		count = bytes.length;
		if (kind == 26) {
			int sections = readInt();
			offsets = new int[sections];
			for (int i = 0; i < sections; i++) {
				offsets[i] = readInt();
			}
		}
	}

	// ----- vectors and fixed point -----

	public static SceneNode makeVector(int x, int y, int z) {
		SceneNode node;
		if (poolTop >= 0) {
			node = nodePool[poolTop--];
		} else {
			node = new SceneNode(1);
		}
		node.posX = x;
		node.posY = y;
		node.posZ = z;
		return node;
	}

	public static SceneNode fromComponents(int x, int y, int z) {
		return makeVector(x, y, z);
	}

	public static SceneNode obtainVector() {
		return makeVector(0, 0, 0);
	}

	public static SceneNode randomSpan() {
		return obtainVector();
	}

	// The identity rotation
	public static SceneNode zeroNode() {
		SceneNode rotation = new SceneNode(3);
		rotation.resetPosition();
		return rotation;
	}

	// A sphere-tree node with room for count children that holds spheres a and b (offsets along the up axis)
	public static SceneNode enclose(SceneNode a, SceneNode b, int count) {
		// Each sphere spans counter ± posZ along the up axis. Spans 0±10 and 30±5 give low -10 and
		// high 35, so the result has radius 22 and centre 12 (>> 1 rounds down).
		int low = minOf(a.counter - a.posZ, b.counter - b.posZ);
		int high = maxOf(a.counter + a.posZ, b.counter + b.posZ);
		return new SceneNode((high - low) >> 1, a.posY, count, makeVector(0, (high + low) >> 1, 0), 5);
	}

	// Integer square root of value << shift
	public static int sqrtFixed(int shift, int value) {
		// Computed in long so the shifted value cannot overflow. sqrtFixed(16, 65536) = 65536,
		// which is the root of 1.0 in 16.16 giving 1.0. Zero or negative input gives 0.
		long n = (long) value << shift;
		if (n <= 0) {
			return 0;
		}
		long root = 0;
		// Starts at the highest power of four that fits a long, then shrinks to the highest one
		// not above n.
		long bit = 1L << 62;
		while (bit > n) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return (int) root;
	}

	public static int maxOf(int a, int b) {
		return a > b ? a : b;
	}

	public static int minOf(int a, int b) {
		return a < b ? a : b;
	}

	public static boolean isBitSet(short mask, int bit) {
		return (mask & (1 << bit)) != 0;
	}

	// A split: the head pin is down and the standing pins fall apart into groups
	public static boolean isSpecialCode(short knocked) {
		// Bit 0 is the head pin: if it is still standing, the leave is never a split.
		if (!isBitSet(knocked, 0)) {
			return false;
		}
		// The standing pins as a 10-bit mask; when nothing is standing there is no split.
		int standing = ~knocked & 1023;
		if (standing == 0) {
			return false;
		}
		int first = 0;
		while ((standing & (1 << first)) == 0) {
			first++;
		}
		// Flood fill from the lowest standing pin through touching pins. A second group means a
		// split, for example when only pins 6 and 9 stand.
		int group = 1 << first;
		for (boolean grown = true; grown;) {
			grown = false;
			for (int i = 0; i < 10; i++) {
				for (int j = 0; j < 10; j++) {
					if ((group & (1 << i)) != 0 && (standing & ~group & (1 << j)) != 0 && pinsTouch(i, j)) {
						group |= 1 << j;
						grown = true;
					}
				}
			}
		}
		return group != standing;
	}

	// Pins side by side in a row, or diagonal neighbours in the next row
	private static boolean pinsTouch(int a, int b) {
		int rowA = pinRow(a);
		int rowB = pinRow(b);
		// Across-lane position in half pin spacings: 2 × place in row - row. Pin 6 sits at -3 and
		// pin 9 at 3, so they do not touch.
		int dx = (2 * (a - rowA * (rowA + 1) / 2) - rowA) - (2 * (b - rowB * (rowB + 1) / 2) - rowB);
		int dy = rowA - rowB;
		return dy == 0 && (dx == 2 || dx == -2) || (dy == 1 || dy == -1) && (dx == 1 || dx == -1);
	}

	private static int pinRow(int pin) {
		return pin < 1 ? 0 : pin < 3 ? 1 : pin < 6 ? 2 : 3;
	}

	// ----- the throw recorder (2) -----

	public final void startPlay() {
		// 160 frames × 11 bodies (ball then pins 1-10) × 7 ints (position x, y, z, then rotation
		// x, y, z and counter).
		frames = new int[160 * 11 * 7];
		mode = 2;
		start = -1;
		restartPlay();
	}

	public final void restartPlay() {
		// In the recorder, radius counts the frames stored so far and limit is the last recorded
		// time in ms.
		level = 0;
		threshold = 0;
		radius = 0;
		energy = 0;
		impact = 0;
		limit = 0;
	}

	// Records where the ball and the pins are now
	public final void advanceStage() {
		SceneNode position = new SceneNode(1);
		SceneNode rotation = new SceneNode(3);
		for (int i = 0; i < 11; i++) {
			if (i == 0) {
				match.ball.getPosition(position, rotation);
			} else {
				match.pins[i - 1].getPosition(position, rotation);
			}
			int at = (radius * 11 + i) * 7;
			frames[at] = position.posX;
			frames[at + 1] = position.posY;
			frames[at + 2] = position.posZ;
			frames[at + 3] = rotation.posX;
			frames[at + 4] = rotation.posY;
			frames[at + 5] = rotation.posZ;
			frames[at + 6] = rotation.counter;
		}
		// The time of the frame just stored.
		limit = radius * interval;
		if (impact == 0 && match.bounced) {
			// a replay starts a little before the ball meets the pins
			impact = maxOf(1, limit - 400);
		}
		radius++;
	}

	// A time of the replay as a time of the throw: the replay starts at start
	public final int frameAt(int time) {
		// Clamped so the replay never asks for a time after the last recorded frame.
		return minOf(start + time, limit);
	}

	// Body 0 (the ball) or 1-10 (the pins) at time ms of the throw
	public final void sample(byte body, int time, SceneNode position, SceneNode rotation) {
		if (radius == 0) {
			return;
		}
		// Interval 50 and time 125 give frame 2 with part 32768, halfway to frame 3. From the last
		// frame on, the pose holds.
		int frame = time / interval;
		int part = ((time - frame * interval) << 16) / interval;
		if (frame >= radius - 1) {
			frame = radius - 1;
			part = 0;
		}
		int at = (frame * 11 + body) * 7;
		// 77 ints (11 × 7) later is the same body in the next frame. Only position is
		// interpolated; rotation comes from the earlier frame.
		int next = part == 0 ? at : at + 77;
		position.posX = frames[at] + (int) ((long) (frames[next] - frames[at]) * part >> 16);
		position.posY = frames[at + 1] + (int) ((long) (frames[next + 1] - frames[at + 1]) * part >> 16);
		position.posZ = frames[at + 2] + (int) ((long) (frames[next + 2] - frames[at + 2]) * part >> 16);
		rotation.posX = frames[at + 3];
		rotation.posY = frames[at + 4];
		rotation.posZ = frames[at + 5];
		rotation.counter = frames[at + 6];
	}

	// ----- byte stream (23) -----

	public final byte readByte() {
		return bytes[offset++];
	}

	public final short readShort() {
		// Big-endian; the high byte keeps its sign, so the result is a signed short.
		return (short) ((readByte() << 8) | (readByte() & 0xff));
	}

	public final int readInt() {
		// The low half is masked so that its sign does not spread into the high half.
		return (readShort() << 16) | (readShort() & 0xffff);
	}

	public final void read(byte[] dest, int at, int length) {
		System.arraycopy(bytes, offset, dest, at, length);
		offset += length;
	}

	// The rest of the stream
	public final byte[] readBytes() {
		byte[] rest = new byte[count - offset];
		read(rest, 0, rest.length);
		return rest;
	}

	public final void seek(int position) {
		offset = position;
	}

	public final int position() {
		return offset;
	}

	public final void writeByte(byte value) {
		if (bytes == null || count == bytes.length) {
			// Grows to count × 2 + 16, so capacity goes 16, 48, 112; count, not the array length,
			// is the end of the data.
			byte[] grown = new byte[count * 2 + 16];
			if (bytes != null) {
				System.arraycopy(bytes, 0, grown, 0, count);
			}
			bytes = grown;
		}
		bytes[count++] = value;
	}

	public final void writeShort(short value) {
		writeByte((byte) (value >> 8));
		writeByte((byte) value);
	}

	public final void writeInt(int value) {
		writeShort((short) (value >> 16));
		writeShort((short) value);
	}

	// ----- the pack (26) -----

	public static ByteArrayRecord loadResource(String name) {
		try {
			InputStream in = Body.class.getResourceAsStream("/" + name);
			Body data = new Body(23);
			// Any failure, including a resource that is not found, gives an empty record instead
			// of an exception.
			for (int b = in.read(); b >= 0; b = in.read()) {
				data.writeByte((byte) b);
			}
			in.close();
			return new ByteArrayRecord(trimmed(data));
		} catch (Exception e) {
			return new ByteArrayRecord();
		}
	}

	public final void prepare() {
		if (stream == null) {
			stream = new Body(new ByteArrayRecord(bytes), 23);
		}
	}

	public final SceneNode getNode(int id) {
		SceneNode node = new SceneNode(2);
		node.model = this;
		node.paramIndex = (short) id;
		return node;
	}

	// Loads the oldest queued pack section
	public final void loadNext() {
		if (!loadQueue.isEmpty()) {
			SceneNode section = (SceneNode) loadQueue.elementAt(0);
			loadQueue.removeElementAt(0);
			section.load();
		}
	}

	// Pack tables: varShort count, then that many ints
	public final void readFrom(SceneNode scene) {
		values = new int[scene.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = scene.readInt();
		}
		// grid and values are the same array.
		grid = values;
	}

	public static Object parseRecord(SceneNode scene) {
		Body table = new Body(22);
		table.readFrom(scene);
		return table;
	}

	// Writes the characters of text as bytes at offset; returns the offset after them
	public static int putBytes(String text, byte[] dest, int offset) {
		for (int i = 0; i < text.length(); i++) {
			// Each character is cut to its low 8 bits.
			dest[offset++] = (byte) text.charAt(i);
		}
		return offset;
	}

	// ----- small helpers for the screens -----

	public static short[][] buildTable(int rows) {
		return new short[rows][4];
	}

	public static ByteArrayRecord bytesOf(String text) {
		return new ByteArrayRecord(text.getBytes());
	}

	public static int lengthOf(byte[] data) {
		return data == null ? 0 : data.length;
	}

	public static short[] pairOf(short a, short b) {
		return new short[] { a, b };
	}

	public static void copyFrom(short[] source, short[] dest) {
		System.arraycopy(source, 0, dest, 0, minOf(source.length, dest.length));
	}

	public static short[] normalize(short[] cell) {
		return pairOf((short) maxOf(cell[0], 0), (short) maxOf(cell[1], 0));
	}

	// Where a line of the given width starts inside width: limits[0] 0 left, 1 centre, 2 right
	public static short alignOffset(short[] limits, short width, short content) {
		// Width 100 and content 40 give 0 on the left, 30 centred and 60 on the right.
		return (short) ((width - content) * limits[0] / 2);
	}

	// Focus moves: the nodes left get -128 with 0, the nodes entered -128 with 1
	public static void moveFocus(Node from, Node to, int depth) {
		for (; depth < 0; depth++) {
			from.handleKey(from, -128, 0);
			from = from.sibling;
		}
		for (; depth > 0; depth--) {
			to.handleKey(to, -128, 1);
			to = to.sibling;
		}
		while (from != to) {
			from.handleKey(from, -128, 0);
			from = from.sibling;
			to.handleKey(to, -128, 1);
			to = to.sibling;
		}
	}

	public static Body settings() {
		return gameApp;
	}

	public static short pick(short a, short b) {
		// A fresh Random seeded from the stored seed, which is replaced by its next value, so
		// picks repeat for the same seed.
		Random random = new Random(gameApp.seed);
		gameApp.seed = random.nextInt();
		return (gameApp.seed & 1) == 0 ? a : b;
	}

	// ----- players (1, 43) -----

	// The sheet each player of a match of the given kind keeps
	public static int sheetFor(int matchKind) {
		switch (matchKind) {
		case 0:
			return 0;
		case 1:
			return 7;
		case 2:
			return 3;
		default:
			return 8;
		}
	}

	// The CPU throws from the middle, firmly, with a little curve
	public final void initCpu() {
		position = 128;
		speed = 170;
		aim = 120;
		curve = 10;
	}

	public final ByteArrayRecord getData() {
		ByteArrayRecord own = gameApp.screen.cursorBody.name;
		// Only the first human player takes the profile name, and only when it is not empty.
		if (kind == 1 && number == 0 && lengthOf(own.data) > 0) {
			return own;
		}
		return bytesOf(kind == 43 ? "CPU" : "Player " + (number + 1));
	}

	public final void release() {
		battle = null;
	}

	// Byte 1 for the CPU (0 a human), the player's settings and aim, its pins, then its sheet
	private void savePlayer(DataStream out) {
		out.writeByte((byte) (kind == 43 ? 1 : 0));
		out.writeByte((byte) number);
		out.writeByte((byte) side);
		out.writeByte((byte) style);
		out.writeByte((byte) assist);
		out.writeByte((byte) position);
		out.writeByte((byte) speed);
		out.writeByte((byte) aim);
		out.writeByte((byte) curve);
		out.writeShort(bits);
		out.writeShort(snapshot);
		battle.save(out);
	}

	public final void load(DataStream in, int matchKind) {
		number = in.readByte();
		side = in.readByte();
		style = in.readByte();
		assist = in.readByte();
		// Position, speed and aim are read back as 0-255; curve stays signed to match
		// signedFraction.
		position = in.readByte() & 0xff;
		speed = in.readByte() & 0xff;
		aim = in.readByte() & 0xff;
		curve = in.readByte();
		bits = in.readShort();
		snapshot = in.readShort();
		battle = new Battle(sheetFor(matchKind));
		battle.load(in);
	}

	private static int pinCount(int mask) {
		int pins = 0;
		for (int i = 0; i < 10; i++) {
			pins += (mask >> i) & 1;
		}
		return pins;
	}

	// Puts a throw into a ten-frame sheet; knocked holds every pin down now. Returns the result type:
	// 1 strike, 2 spare, 3 or 4 nothing hit (Battle.tick), 5-9 the leave (Battle.classifyCode), 11 open frame
	public final int record(short knocked) {
		Battle sheet = battle;
		int step = sheet.step;
		// A fresh rack means the first ball of a frame, or a tenth-frame ball after a strike or
		// spare (cell 10 or 11).
		boolean fresh = step == 0 || sheet.round == 9 && sheet.getCell(9, step - 1) >= 10;
		boolean clear = knocked == 1023;
		// bits holds the pins already down this frame, so this is the count from this ball only.
		int pins = pinCount(knocked) - pinCount(bits);
		// A cleared rack is marked 10 (strike) on a fresh rack and 11 (spare) otherwise; result 1
		// or 2 follows from this.
		int cell = !clear ? pins : fresh ? 10 : 11;
		int result;
		if (cell == 10 || cell == 11) {
			result = cell - 9;
		} else if (!fresh) {
			result = 11;
		} else if (pins == 0) {
			sheet.tick();
			result = sheet.animState;
		} else {
			sheet.classifyCode(knocked);
			result = sheet.animState;
		}
		sheet.setCell(cell);
		// A cleared rack resets bits, so the next tenth-frame ball faces a full rack.
		bits = clear ? 0 : knocked;
		// Frames 1-9 end on a clear or on the second ball. The tenth ends after the third ball, or
		// after the second when the first was no strike and the second no spare.
		if (sheet.round < 9 ? clear || sheet.step == 1 : sheet.step == 2 || sheet.step == 1 && sheet.getCell(9, 0) != 10 && cell != 11) {
			sheet.advance();
			bits = 0;
			sheet.done = sheet.round > 9;
		} else {
			sheet.step++;
		}
		return result;
	}

	// ----- the match (3) -----

	// The player whose turn it is
	public final Body activeBattle() {
		return battle.players[battle.index];
	}

	// A new match of the given Battle type and kind: against the CPU (variant 0) or two players
	public final void newMatch(int type, int matchKind, int variant) {
		closeMatch();
		if (battle != null) {
			battle.releasePlayers();
		}
		battle = new Battle(matchKind, variant, 2, values, primary, shades, type);
		if (match == null) {
			match = new Match(3);
		}
	}

	// The match stays, no longer going on (Battle.active)
	public final void closeMatch() {
		if (battle != null) {
			battle.active = false;
		}
		gameType = 0;
	}

	// Where the active player stands, as a lane fraction (16.16) and as 0-255
	public final int getLanePosition() {
		return fraction(getPosition());
	}

	public final short getPosition() {
		return (short) activeBattle().position;
	}

	public final int getSpeed() {
		return activeBattle().speed;
	}

	public final int getAim() {
		return activeBattle().aim;
	}

	public final int getCurve() {
		return activeBattle().curve;
	}

	// 0-255 to a 16.16 fraction
	public static int fraction(int value) {
		// 255 maps to 65536 and 128 to 32896.
		return (value << 16) / 255;
	}

	// -127..127 to a 16.16 fraction
	public static int signedFraction(int value) {
		// -127 maps to -65536 and 127 to 65536.
		return (value << 16) / 127;
	}

	// The palette of the active player's ball
	public final int cellIndex() {
		// The low two bits of the style pick one of four palettes.
		return activeBattle().style & 3;
	}

	// Rolls the active player's ball at the pins still standing
	public final void throwBall() {
		// The lane is reset to the pins still standing for this player before the throw is aimed.
		match.resetRound(getLanePosition(), activeBattle().bits);
		match.stage.start = -1;
		match.aimAt(getLanePosition(), fraction(getSpeed()), fraction(getAim()), signedFraction(getCurve()));
		shown = 0;
	}

	public final void advance(int delta) {
		if (!match.finished) {
			match.simulate(delta);
		}
		shown += delta;
	}

	public final boolean isRunning() {
		// Still running after the simulation finishes until the shown time passes the last
		// recorded frame.
		return !match.finished || shown < match.stage.limit;
	}

	public final Body result() {
		return this;
	}

	// A challenge for one player: type 2 with streak sheets set up from pin codes, or 9 with a target sheet
	// of the given level (a row of the target table)
	public final void newChallenge(int type, int level) {
		closeMatch();
		if (battle != null) {
			battle.releasePlayers();
		}
		battle = new Battle(0, 1, values, primary, shades, type);
		Body player = battle.players[0];
		player.battle.kind = level;
		Body profile = gameApp.screen.cursorBody;
		if (type == 2 && profile.seed == 0 && profile.mode == 1) {
			player.bits = 0;
			player.snapshot = 0;
		}
		if (match == null) {
			match = new Match(3);
		}
	}

	// After a throw: its pins into the thrower's sheet and the replay starting at the impact; the match
	// is over (15) when every sheet is. The turn passes (Battle.advanceTurn) once the result is shown.
	public final void finishThrow() {
		// The replay of this throw starts at its impact time.
		match.stage.start = match.stage.impact;
		Body player = activeBattle();
		Battle sheet = player.battle;
		short knocked = match.knockedOutMask();
		if (sheet.type == 7) {
			type = player.recordCode(knocked);
		} else if (sheet.type == 3) {
			type = player.recordTarget(knocked);
		} else {
			type = player.record(knocked);
		}
		gameType = battle.allDone() ? 15 : 0;
		if (gameType == 15) {
			Body profile = gameApp.screen.cursorBody;
			Body records = gameApp.screen.records;
			int score = battle.players[0].battle.index;
			profile.stats.values[0]++;
			profile.stats.values[1] = maxOf(profile.stats.values[1], score);
			// Compared before the best is updated, so valid means a new best score.
			records.controller.valid = score > records.values[battle.kind];
			records.values[battle.kind] = maxOf(records.values[battle.kind], score);
			records.controller.unlocked = sheet.type == 3 && sheet.values[2] == 1;
		}
	}

	// A streak sheet: one throw at the pins of the code in bits. Cleared is a hit (10 + 20 x streak), and
	// the next code is set up (any code for random pins, the full rack in the strike challenge); in the
	// pin challenge every throw moves on. Thirteen throws make the challenge.
	public final int recordCode(short knocked) {
		Battle sheet = battle;
		boolean hit = knocked == 1023;
		sheet.recordResult(hit);
		Body profile = gameApp.screen.cursorBody;
		if (profile.seed == 1) {
			// A hit moves on by 1 to 13 codes drawn from the game seed; a miss keeps the same
			// code.
			for (int i = hit ? new Random(gameApp.seed++).nextInt(13) : -1; i >= 0; i--) {
				bits = sheet.nextCode(bits);
			}
		} else if (profile.mode != 1 && (hit || profile.mode == 2)) {
			bits = sheet.nextCode(bits);
		}
		sheet.done = sheet.position >= 13;
		return hit ? 10 : 11;
	}

	// A target sheet: ten throws at full racks; each throw's pins go into its row and the total, and at the
	// end values[i] tells whether the total reached target i + 1 of the level's row of the table
	public final int recordTarget(short knocked) {
		Battle sheet = battle;
		int pins = pinCount(knocked);
		sheet.setCell(pins);
		sheet.addScore(sheet.position, pins);
		sheet.position++;
		sheet.round++;
		if (sheet.round == 10) {
			sheet.done = true;
			for (int i = 0; i < 3; i++) {
				sheet.values[i] = sheet.index >= sheet.getTableValue(sheet.kind, i + 1) ? 1 : 0;
			}
		}
		// 1 for all ten pins, 3 for none, 5 otherwise.
		return pins == 10 ? 1 : pins == 0 ? 3 : 5;
	}

	// ----- records: the match (3), results (8), statistics (41) -----

	// The match: its Battle type (-1 none) and the container; results and statistics: a count and ints
	public final void load(RecordSource in) {
		if (kind != 3) {
			// values must already hold at least this many entries; the count byte comes from the
			// matching save.
			int length = in.readByte();
			for (int i = 0; i < length; i++) {
				values[i] = in.readInt();
			}
			return;
		}
		closeMatch();
		int matchType = in.readByte();
		if (matchType == -1) {
			// nothing saved yet: a match that is not going on
			newMatch(1, 0, turn);
			closeMatch();
		} else {
			int matchKind = in.readByte();
			int variant = in.readByte();
			int players = in.readByte();
			battle = new Battle(matchKind, variant, players, null, null, null, matchType);
			battle.load(in);
			if (match == null) {
				match = new Match(3);
			}
		}
	}

	public final void save(DataStream out) {
		switch (kind) {
		case 1:
		case 43:
			savePlayer(out);
			break;
		case 3:
			out.writeByte(battle == null ? (byte) -1 : battle.type);
			if (battle != null) {
				battle.save(out);
			}
			break;
		default:
			// A count byte then ints, the layout the load above reads.
			out.writeByte((byte) values.length);
			for (int i = 0; i < values.length; i++) {
				out.writeInt(values[i]);
			}
			break;
		}
	}

	// The statistics: games played, best score, strikes, spares; they are the profile's
	public final void init() {
		if (kind == 15) {
			label = (Label) gameApp.screen.dataScene.getSlot(37, true).getObject(166);
			return;
		}
		gameApp.screen.cursorBody.stats = this;
	}

	// Forgets the last match's news
	public final void free() {
		if (kind == 8) {
			controller.valid = false;
			controller.unlocked = false;
		}
	}

	public final void clearAll() {
		for (int i = 0; i < values.length; i++) {
			values[i] = 0;
		}
	}

	// The profile's level: 0 until it has a name
	public final void setLevel(int level) {
		version = level;
	}

	// ----- save slots (27): slot 0 the match, slot 1 the profile -----

	public final ByteArrayRecord slotName(int slot, byte group) {
		return bytesOf("SimsBowling-" + group + "-" + slot);
	}

	public static String storeName(ByteArrayRecord name) {
		return new String(name.data);
	}

	// On: takes the match and the profile as records, changed when they differ from what is stored
	public final void setPending(boolean on) {
		pending[0] = null;
		pending[1] = null;
		if (on) {
			GameScreen root = gameApp.screen;
			pending[0] = matchRecord(root);
			pending[1] = profileRecord(root);
			changed = false;
			for (int slot = 0; slot < 2; slot++) {
				changed |= !new ByteArrayRecord(pending[slot]).sameAs(new ByteArrayRecord(written[slot]));
			}
		}
	}

	// changed stays true when a store could not be written
	public final void flush() {
		changed = false;
		for (int slot = 0; slot < 2; slot++) {
			writeRecord(slot);
		}
	}

	// A save from another version: every store is written again from the game as it is now
	public final void resetAll() {
		for (int slot = 0; slot < 2; slot++) {
			missing[0][slot] = true;
		}
		repair();
	}

	// Writes the stores that are missing
	public final void repair() {
		setPending(true);
		for (int slot = 0; slot < 2; slot++) {
			if (missing[0][slot]) {
				writeRecord(slot);
				missing[0][slot] = false;
			}
		}
		setPending(false);
	}

	// A match is going on
	public final boolean hasMatch() {
		Battle saved = gameApp.screen.playBody.battle;
		return saved != null && saved.active;
	}

	private void writeRecord(int slot) {
		try {
			// The store name is built from the slot and its group byte.
			store = RecordStore.openRecordStore(storeName(slotName(slot, slotIndex[slot])), true);
			// The first write adds record 1, and later writes replace it.
			if (store.getNumRecords() == 0) {
				store.addRecord(pending[slot], 0, pending[slot].length);
			} else {
				store.setRecord(1, pending[slot], 0, pending[slot].length);
			}
			written[slot] = pending[slot];
		} catch (Exception e) {
			// Any failure leaves changed true; the store is closed either way.
			changed = true;
		}
		close();
	}

	private static byte[] trimmed(Body out) {
		return new ByteArrayRecord(out.bytes).substring(0, out.count).data;
	}

	// short 79, int 3145589, the match, the results
	private static byte[] matchRecord(GameScreen root) {
		Body out = new Body(23);
		out.writeShort((short) 79);
		out.writeInt(3145589);
		root.playBody.save(out);
		root.records.save(out);
		return trimmed(out);
	}

	// The profile as GameScreen reads it back at boot: the match's choices are kept in it
	private static byte[] profileRecord(GameScreen root) {
		Body profile = root.cursorBody;
		Body player = root.playBody;
		Body out = new Body(23);
		out.writeShort((short) profile.version);
		out.writeByte((byte) (profile.unlocked ? 1 : 0));
		out.writeByte((byte) (profile.changed ? 1 : 0));
		out.writeByte((byte) profile.seed);
		out.writeByte((byte) profile.mode);
		out.writeByte((byte) profile.option);
		out.writeByte((byte) profile.style);
		out.writeByte((byte) profile.variant);
		out.writeByte((byte) profile.accent);
		for (int i = 0; i < 2; i++) {
			out.writeByte((byte) profile.primary[i]);
			out.writeByte((byte) profile.secondary[i]);
			out.writeByte((byte) profile.tertiary[i]);
		}
		out.writeByte((byte) player.turn);
		out.writeByte((byte) player.limit);
		for (int i = 0; i < 2; i++) {
			out.writeByte((byte) player.values[i]);
			out.writeByte((byte) player.primary[i]);
			out.writeByte((byte) player.shades[i]);
		}
		out.writeByte((byte) player.mode);
		out.writeByte((byte) profile.start);
		profile.stats.save(out);
		out.writeByte((byte) profile.choice);
		out.writeByte((byte) (profile.valid ? 1 : 0));
		// An int length before the name bytes, so an empty name still writes a length of 0.
		out.writeInt(lengthOf(profile.name.data));
		out.append(profile.name.data);
		return trimmed(out);
	}

	private void append(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			writeByte(data[i]);
		}
	}

	// One record of a store (23): record 1 + index
	public Body(ByteArrayRecord name, byte index, int kind) {
		this.kind = kind;
		bytes = new byte[0];
		try {
			store = RecordStore.openRecordStore(storeName(name), false);
			// Record ids start at 1. On failure bytes stay empty and valid is false.
			bytes = store.getRecord(index + 1);
			count = bytes.length;
			valid = true;
		} catch (Exception e) {
			valid = false;
		}
	}

	public final void close() {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		store = null;
	}

	// ----- ball (15) and pin (25) views on the lane overlay -----

	public final void applyPosition(SceneNode position) {
		scene.copyFrom(position);
		refresh();
	}

	public final void applyRotation(SceneNode rotation) {
		layer.copyFrom(rotation);
	}

	// Puts the label where the overlay sees the body; a pin taken off the lane is not shown
	public final void refresh() {
		// Below -10.0 in 16.16 the body counts as off the lane.
		if (scene.posY < -655360) {
			label.setVisible(false);
			return;
		}
		short[] at = gameApp.screen.getOverlay().computePos(scene);
		// The label's bottom centre is placed on the body's point on screen.
		label.setPosition((short) (at[0] - label.width / 2), (short) (at[1] - label.height));
	}

	// ----- the application (38) -----

	// Message 2 opens scene on top of the current one
	public static void send(byte message, GameScene scene, int value) {
		GameScreen root = gameApp.screen;
		if (message == 2) {
			if (root.gameScene != null) {
				// The covered scene is kept as previous and reopened by navigate(1).
				root.gameScene.cover();
			}
			scene.previous = root.gameScene;
			root.gameScene = scene;
			scene.open();
		}
	}

	// 1 closes the current scene and shows the one before; 7 only drops the current one
	public static void navigate(int how) {
		GameScreen root = gameApp.screen;
		GameScene scene = root.gameScene;
		if (scene != null) {
			root.gameScene = scene.previous;
			scene.close();
			// Any other value only drops the current scene, without reopening the one before it.
			if (how == 1 && root.gameScene != null) {
				root.gameScene.open();
			}
		}
	}

	public static void shutdown() {
		midlet.loop = null;
	}

	public static void stopAllSounds() {
		Animator sounds = gameApp.screen.sounds;
		sounds.clear();
		sounds.loop = false;
	}

	// The template with its '%' replaced by value, appended to out
	public static void format(ByteArrayRecord out, ByteArrayRecord template, ByteArrayRecord value) {
		for (int i = 0; i < template.data.length; i++) {
			// Every '%' is replaced by the whole value; there is no way to write a literal '%'.
			out.append(template.data[i] == '%' ? value.data : new byte[] { template.data[i] });
		}
	}
}
