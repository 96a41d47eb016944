/**
 * Holds the state of one match in a mode chosen by `type`. Table modes keep a 39-int table of 13
 * triples of cells, addressed by round and row, with the score in the third cell of each triple.
 * Player modes hold two Body players and poll each player's own battle to decide whose turn it is.
 * load and save branch on type to move either the table fields plus per-type extras or the players
 * and turn state. Scoring runs from setCell and advance into resolveChain, which combines
 * resolveCell and addScore and moves position forward as rounds become scorable.
 */
public final class Battle {
	public short limit;
	public byte type;
	public boolean done;
	public boolean active;
	/**
	 * Thirteen triples of cells, all -1 until written; -1 means an empty cell to the scoring code,
	 * and type 0 reuses slot 31 (row 1 of triple 10) for flag bits.
	 */
	public int[] table;
	public int kind;
	public int subKind;
	public Body[] players;
	public int position;
	public int count;
	public int lastStep;
	public int step;
	public int round;
	public int lastRound;
	/**
	 * Three byte-sized values, allocated only by the type 3 constructor and moved only by the type
	 * 3 branches of load and save.
	 */
	public int values[];
	public int turnCount;
	/**
	 * 0 after initTable, 3 or 4 after tick, 5 to 9 after classifyCode.
	 */
	public int animState = 0;
	/**
	 * In player modes this is the position of the current player in players; getOtherPlayer and
	 * getCurrentSnapshot read it.
	 */
	public int index;
	public boolean hasFlag;
	public Body target;

	// Type 0 keeps per-round flag bits in table slot 31
	public final boolean testBit(int round, int bit) {
		if (type != 0)
			return false;
		// The bit number is round*2+bit, so round 3, bit 1 tests bit 7.
		if ((table[31] & (1 << round * 2 + bit)) != 0)
			return true;
		return false;
	}

	/**
	 * Type 7 wraps x modulo 13, so x 14, row 1 maps to cell 4; other types expect x from 0 to 12.
	 */
	private int indexOf(int x, int row) {
		if (type != 7) {
			return x * 3 + row;
		}
		return x % 13 * 3 + row;
	}

	public final boolean isTypeOne() {
		if (type != 1) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the score cell of a triple; for type 0, position 9 gets slot 30 instead of 29.
	 */
	public final int slotFor(int position) {
		switch (type) {
		case 0:
			if (position == 9)
				return position * 3 + 2 + 1;
			return position * 3 + 2;
		case 7:
			return position % 13 * 3 + 2;
		default:
			return position * 3 + 2;
		}
	}

	public final boolean isTypeNine() {
		if (type != 9) {
			return false;
		}
		return true;
	}

	public final boolean isTypeFour() {
		if (type != 4) {
			return false;
		}
		return true;
	}

	public final boolean isTypeTwo() {
		if (type != 2) {
			return false;
		}
		return true;
	}

	public final Body getOtherPlayer() {
		// Any index other than 0 yields players[0].
		return players[index == 0 ? 1 : 0];
	}

	/**
	 * Each branch must read the same fields in the same order as the matching branch of save, or
	 * every later field is misread.
	 */
	public final void load(DataStream dataStream) {
		switch (type) {
		case 3:
			readFields(dataStream);
			kind = dataStream.readShort();
			subKind = dataStream.readShort();
			for (int i = 0; i < 3; i++) {
				values[i] = dataStream.readByte();
			}
			break;
		case 0:
			readFields(dataStream);
			// These reads consume the three shorts and the byte that save writes as -1
			// placeholders for type 0.
			dataStream.readShort();
			dataStream.readShort();
			dataStream.readShort();
			dataStream.readByte();
			break;
		case 5:
		case 8:
			readFields(dataStream);
			break;
		case 7:
			readFields(dataStream);
			subKind = dataStream.readShort();
			kind = dataStream.readShort();
			count = dataStream.readShort();
			dataStream.readByte();
			break;
		default:
			// The default branch drops the current players before building two new ones from the
			// stream.
			releasePlayers();
			for (int i = 0; i < 2; i++) {
				byte playerKind = dataStream.readByte();
				Body player;
				// A kind byte of 1 builds Body(43); initCpu is then called on each body whose kind
				// is 43, after its load.
				if (1 == playerKind) {
					player = new Body(43);
				} else {
					player = new Body(playerKind, 1);
				}
				if (player.kind != 43) {
					player.load(dataStream, kind);
				} else {
					player.load(dataStream, kind);
					player.initCpu();
				}
				players[i] = player;
			}
			// These three bytes follow both player records.
			index = dataStream.readByte();
			hasFlag = dataStream.readByte() != 0;
			active = dataStream.readByte() != 0;
		}
	}

	/**
	 * Case order does not affect dispatch; types 5 and 8 write only the table fields.
	 */
	public final void save(DataStream dataStream) {
		switch (type) {
		case 0:
			writeFields(dataStream);
			dataStream.writeShort((short) -1);
			dataStream.writeShort((short) -1);
			dataStream.writeShort((short) -1);
			dataStream.writeByte((byte) -1);
			break;
		case 3:
			writeFields(dataStream);
			dataStream.writeShort((short) kind);
			dataStream.writeShort((short) subKind);
			for (int i = 0; i < 3; i++) {
				dataStream.writeByte((byte) values[i]);
			}
			break;
		default:
			dataStream.writeByte((byte) kind);
			dataStream.writeByte((byte) subKind);
			dataStream.writeByte((byte) count);
			for (int i = 0; i < 2; i++) {
				players[i].save(dataStream);
			}
			dataStream.writeByte((byte) index);
			dataStream.writeByte((byte) (hasFlag ? 1 : 0));
			dataStream.writeByte((byte) (active ? 1 : 0));
			break;
		case 5:
		case 8:
			writeFields(dataStream);
			break;
		case 7:
			writeFields(dataStream);
			dataStream.writeShort((short) subKind);
			dataStream.writeShort((short) kind);
			dataStream.writeShort((short) count);
			dataStream.writeByte((byte) -1);
			break;
		}
	}

	/**
	 * Filling with -1 marks every cell empty, which resolveChain relies on to tell which rounds
	 * can be scored.
	 */
	private void initTable() {
		table = new int[39];
		this.animState = 0;
		for (int i = 0; i < 39; i++) {
			table[i] = -1;
		}
	}

	public final int getCell(int round, int row) {
		return table[indexOf(round, row)];
	}

	/**
	 * Decides whether the turn passes, rotates index past players whose battle is done, and sets
	 * done to whether index actually changed. It then copies the new current player's bits into
	 * snapshot.
	 */
	public final void advanceTurn() {
		boolean advanced = false;
		switch (type) {
		case 4:
			break;
		case 2:
			// With subKind other than 1, the two players' battles are compared: a finished one
			// hands the turn over, then round, then subKind decide.
			if (count > 1 && !allDone()) {
				if (subKind != 1) {
					Battle player0Battle = players[0].battle;
					Battle player1Battle = players[1].battle;
					boolean isPlayer1 = (players[1] == players[index]);
					if (player0Battle.done) {
						advanced = !isPlayer1;
					} else if (player1Battle.done) {
						advanced = isPlayer1;
					} else {
						int player0Score = player0Battle.round;
						int player1Score = player1Battle.round;
						// For example, player 0 at round 3 and player 1 at round 2 gives advanced
						// = !isPlayer1, so the turn moves only away from player 0.
						if (player1Score <= player0Score) {
							if (player0Score <= player1Score) {
								// Rounds are equal here, so subKind breaks the tie.
								int player0Lives = player0Battle.subKind;
								int player1Lives = player1Battle.subKind;
								if (player1Lives > player0Lives) {
									advanced = isPlayer1;
								} else if (player0Lives > player1Lives) {
									advanced = !isPlayer1;
								} else if (player0Score == 0 && player1Score == 0 && player0Lives == 0 && player1Lives == 0) {
									advanced = false;
								} else if (player0Lives == 0 && player1Lives == 0) {
									advanced = isPlayer1;
								} else {
									advanced = true;
								}
							} else {
								advanced = !isPlayer1;
							}
						} else {
							advanced = isPlayer1;
						}
					}
				} else {
					Battle battle = players[index].battle;
					// Here the turn passes when the current player's battle is done or has started
					// a new round with subKind 0.
					advanced = (battle.done || (battle.round > 0 && battle.subKind == 0));
					break;
				}
			} else
				advanced = false;
			break;

		default:
			if (count > 1 && !allDone()) {
				Battle battle = players[index].battle;
				// The turn passes when the current player's battle is done or has moved past round
				// 0 with step back at 0.
				advanced = (battle.done || (battle.round > 0 && battle.step == 0));
			} else {
				advanced = false;
			}
			break;
		}

		boolean changed = false;
		if (advanced) {
			int prevIndex = index;
			// Skip players whose game is already finished
			do {
				// The loop ends because advanced is set only after allDone returned false, so some
				// player is still unfinished.
				index = (short) ((index + 1) % count);
			} while (players[index].battle.done);
			if (prevIndex != index) {
				changed = true;
			}
		}
		// done here records whether the turn changed hands.
		done = changed;

		Body player = players[index];
		// The snapshot holds the player's bits as they were at the start of the turn.
		player.snapshot = player.bits;
	}

	public final void setCell(int value) {
		table[indexOf(round, step)] = value;
	}

	/**
	 * Kinds 0 to 12 each map to a code and any other kind gives 0; nextCode(getCode(k)) equals
	 * getCode((k+1) % 13), so 12 wraps to 0.
	 */
	public final short getCode() {
		switch (kind) {
		case 0:
			return 959;
		case 1:
			return 1006;
		case 2:
			return 951;
		case 3:
			return 997;
		case 4:
			return 1000;
		case 5:
			return 475;
		case 6:
			return 948;
		case 7:
			return 957;
		case 8:
			return 500;
		case 9:
			return 495;
		case 10:
			return 443;
		case 11:
			return 383;
		case 12:
			return 447;
		default:
			return 0;
		}
	}

	public final boolean isOpen() {
		if (subKind == 0 && 1 < count) {
			return true;
		}
		return false;
	}

	/**
	 * animState is 4 on every third tick and 3 otherwise, e.g. turnCount 6 gives 4.
	 */
	public final void tick() {
		turnCount += 1;
		animState = 3;
		if (turnCount % 3 == 0) {
			animState = 4;
		}
	}

	public final short getCurrentSnapshot() {
		return this.players[this.index].snapshot;
	}

	public final int getTableValue(int row, int column) {
		// column is 1-based, so row 2, column 1 reads grid[6]; target is set only by the type 3
		// constructor.
		return target.grid[row * 3 + (column - 1)];
	}

	// index also serves as the running total here
	public final void addScore(int slot, int amount) {
		// The running total is capped at 99999 before it is written.
		index += amount;
		if (index > 99999) {
			index = 99999;
		}
		table[slotFor(slot)] = index;
	}

	/**
	 * Keeps the previous round and step, starts the next round at step 0, then scores any round
	 * that has just become complete.
	 */
	public final void advance() {
		lastRound = round;
		round = round + 1;
		lastStep = step;
		step = 0;
		resolveChain();
	}

	/**
	 * Triple 10's first cell is an int and every other first cell is a byte; second cells are
	 * bytes and score cells ints. The order must match writeFields exactly.
	 */
	private void readFields(DataStream ds) {
		for (int i = 0; i < 13; i++) {
			int base = i * 3;
			if (10 == i) {
				table[base + 0] = ds.readInt();
			} else {
				table[base + 0] = ds.readByte();
			}
			table[base + 1] = ds.readByte();
			table[base + 2] = ds.readInt();
		}
		index = ds.readInt();
		round = ds.readShort();
		lastRound = ds.readShort();
		step = ds.readByte();
		lastStep = ds.readByte();
		position = ds.readShort();
		done = ds.readByte() != 0;
		turnCount = ds.readByte();
	}

	/**
	 * An 11 resolves to 10 minus the cell before it, e.g. row 0 holding 3 and row 1 holding 11
	 * gives 7; -1 passes through unchanged.
	 */
	public final int resolveCell(int round, int row) {
		int value = getCell(round, row);
		if (value == 12)
			return 0;
		if (value == 10) {
			return 10;
		} else if (value == 11) {
			return 10 - resolveCell(round, row - 1);
		} else {
			return value;
		}
	}

	/**
	 * i+i+i is the same triple base as i*3 in readFields.
	 */
	private void writeFields(DataStream dataStream) {
		for (int i = 0; i < 13; i++) {
			if (10 == i) {
				dataStream.writeInt(table[i + i + i + 0]);
			} else {
				dataStream.writeByte((byte) table[i + i + i + 0]);
			}
			dataStream.writeByte((byte) table[i + i + i + 1]);
			dataStream.writeInt(table[i + i + i + 2]);
		}
		dataStream.writeInt(index);
		dataStream.writeShort((short) round);
		dataStream.writeShort((short) lastRound);
		dataStream.writeByte((byte) step);
		dataStream.writeByte((byte) lastStep);
		dataStream.writeShort((short) position);
		dataStream.writeByte((byte) (done ? 1 : 0));
		dataStream.writeByte((byte) turnCount);
	}

	/**
	 * A hit scores 10 plus 20 per hit already in the streak, e.g. count 2 gives 50. A miss keeps
	 * the longest streak in kind, resets count and still writes the unchanged running total into
	 * the slot.
	 */
	public final void recordResult(boolean hit) {
		if (hit) {
			int score = 10 + count * 20;
			subKind = subKind + 1;
			count = count + 1;
			addScore(position, score);
		} else {
			if (count > kind) {
				kind = count;
			}
			count = 0;
			addScore(position, 0);
		}
		position = position + 1;
	}

	public final short nextCode(short code) {
		short val = 0;
		switch (code) {
		case 383:
			val = 447;
			break;
		case 443:
			val = 383;
			break;
		case 447:
			val = 959;
			break;
		case 475:
			val = 948;
			break;
		case 495:
			val = 443;
			break;
		case 500:
			val = 495;
			break;
		case 948:
			val = 957;
			break;
		case 951:
			val = 997;
			break;
		case 957:
			val = 500;
			break;
		case 959:
			val = 1006;
			break;
		case 997:
			val = 1000;
			break;
		case 1000:
			val = 475;
			break;
		case 1006:
			val = 951;
			break;
		default:
			break;
		}
		return val;
	}

	// Scores every round whose bonus cells are already known
	public final void resolveChain() {
		// A round is marked when row 0 is 10 or row 1 is 11. Round 9 scores its own cells once row
		// 1, or the resolved row 2 when marked, is filled. A marked round needs later cells: after
		// a 10, the next two first throws, e.g. 10 at position 3, 10 at 4 and 4 at 5 scores 24;
		// after an 11, only the next round's row 0.
		int col0 = getCell(position, 0);
		int col1 = getCell(position, 1);
		int val1 = resolveCell(position, 0);
		int val2 = resolveCell(position, 1);
		int score = -1;
		boolean bonus = false;
		boolean col2present = false;
		if (col0 == 10)
			col2present = true;
		else if (col1 == 11)
			col2present = true;
		if (position == 9 && (!col2present && col1 != -1 || col2present && resolveCell(position, 2) != -1)) {
			score = val1 + val2;
			if (col2present) {
				score += resolveCell(position, 2);
			}
		} else if (col2present) {
			int col2;
			if (col0 == 10) {
				int next = resolveCell(position + 1, 0);
				int after;
				if (next == 10 && position < 8) {
					after = resolveCell(position + 2, 0);
				} else {
					after = resolveCell(position + 1, 1);
				}
				col2 = -1;
				// Either value still -1 leaves col2 at -1, so the round waits for more input.
				if (next != -1 && after != -1)
					col2 = next + after;
			} else {
				col2 = resolveCell(position + 1, 0);
			}
			if (col2 >= 0) {
				score = 10 + col2;
				bonus = true;
			}
		} else if (col1 != -1) {
			score = val1 + val2;
		}
		if (score >= 0) {
			addScore(position, score);
			position++;
			// Only a scored marked round triggers the recursive call; after an unmarked round the
			// chain stops.
			if (bonus) {
				resolveChain();
			}
		}
	}

	public final boolean allDone() {
		// With count 0 this returns true.
		for (int i = 0; i < count; i++) {
			if (!players[i].battle.done)
				return false;
		}
		return true;
	}

	public final void toggleBit(int row) {
		Body player = this.players[this.index];
		short bits = player.bits;
		short newBits;
		if (Body.isBitSet(bits, row)) {
			// Flips one bit of the current player's bits, e.g. bits 5 with row 0 becomes 4.
			newBits = (short) (bits & (short) ~(1 << row));
		} else {
			newBits = (short) (bits | (short) (1 << row));
		}
		player.bits = newBits;
	}

	public final void classifyCode(short snapshot) {
		// Non-special codes leave 5; among special codes 447 gives 9, 443 or 445 gives 7, 383 or
		// 703 gives 8 and the rest 6.
		this.animState = 5;
		boolean special = Body.isSpecialCode(snapshot);
		if (special) {
			if (snapshot == 447) {
				this.animState = 9;
			} else {
				if (snapshot != 443) {
					if (snapshot != 445)
						if (snapshot != 383 && snapshot != 703)
							this.animState = 6;
						else
							this.animState = 8;
					else
						this.animState = 7;
				} else
					this.animState = 7;
			}
		}
	}

	public final void releasePlayers() {
		for (int i = 0; i < 2; i++) {
			// Null entries are skipped and each slot is cleared after release, so a second call
			// does nothing.
			if (this.players[i] != null) {
				this.players[i].release();
				this.players[i] = null;
			}
		}
	}

	private void setup(int kind, int variant, int playerCount, int[] sides, int[] styles, int[] assists) {
		// The new array is all null, so the releasePlayers call below releases nothing.
		this.players = new Body[2];
		active = true;
		this.kind = kind;
		this.subKind = variant;
		this.count = playerCount;
		releasePlayers();
		// By default side1 is 1 when side0 is 0 and 0 otherwise. Each array given overrides both
		// entries, so it needs at least two elements.
		int side0 = Body.gameApp.screen.cursorBody.start;
		int side1 = side0 == 0 ? 1 : 0;
		if (sides != null) {
			side0 = sides[0];
			side1 = sides[1];
		}
		int style0 = Body.gameApp.screen.cursorBody.choice;
		int style1 = 4;
		if (styles != null) {
			style0 = styles[0];
			style1 = styles[1];
		}
		int assist0 = Body.gameApp.screen.cursorBody.valid ? 0 : 1;
		int assist1 = 2;
		if (assists != null) {
			assist0 = assists[0];
			assist1 = assists[1];
		}
		// With subKind 0 the second player is built with another constructor that takes 43 and no
		// assist value.
		if (this.subKind == 0) {
			this.players[0] = new Body(0, 0, side0, style0, assist0, this.kind, 1);
			this.players[1] = new Body(1, side1, style1, this.kind, 43);
			return;
		}
		this.players[0] = new Body(0, 0, side0, style0, assist0, this.kind, 1);
		this.players[1] = new Body(1, 0, side1, style1, assist1, this.kind, 1);
	}

	public Battle(int type) {
		this.type = (byte) type;
		switch (type) {
		case 0:
			initTable();
			table[31] = 0;
			break;
		case 3:
			initTable();
			values = new int[3];
			kind = 0;
			lastStep = 1;
			step = 1;
			target = (Body) Body.gameApp.screen.dataScene.getSlot(13, true).getObject(29);
			break;
		case 4:
			// Type 4 runs setup with kind 3, variant 0 and one player.
			setup(3, 0, 1, null, null, null);
			limit = 0;
			break;
		case 5:
			initTable();
			break;
		default:
			initTable();
			break;
		}
	}

	public Battle(int variant, int playerCount, int[] sides, int[] styles, int[] assists, int type) {
		this.type = (byte) type;
		// Types other than 9 use kind 1 and seed each player's snapshot and bits from that
		// player's battle code; type 9 uses kind 2 without seeding.
		if (type != 9) {
			setup(1, variant, playerCount, sides, styles, assists);
			for (int i = 0; i < this.count; i++) {
				Body player = players[i];
				short code = player.battle.getCode();
				player.snapshot = code;
				player.bits = code;
			}
			return;
		}
		setup(2, variant, playerCount, sides, styles, assists);
	}

	public Battle(int kind, int variant, int playerCount, int[] sides, int[] styles, int[] assists, int type) {
		this.type = (byte) type;
		if (type != 1) {
			// Both branches make the same setup call.
			setup(kind, variant, playerCount, sides, styles, assists);
		} else {
			setup(kind, variant, playerCount, sides, styles, assists);
		}
	}
}
