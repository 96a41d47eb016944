/*
 * Builds the binary data pack and writes it to the file named by the first argument. main makes 38
 * sections, all empty except slots 0, 1, 11, 12, 13 and 37, which are filled from builders that
 * map pool numbers to Obj trees. section writes a pool in number order into the shared static
 * stream out, while values counts every object started and base shifts back-references. An Obj
 * writes its body the first time and only a reference after that, so a node listed both as a child
 * and as its own pool entry is stored once. section must reset out, values and base before any
 * object writes, and main must build every section whose pool size a later base adds before it
 * builds that later section.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the data pack "simsbowling" that new SceneNode(4) reads (run by the build):
 * int section count, their offsets, then each section: byte 0, int 0, int pool count,
 * int value count and the pool's tagged objects (formats: SceneNode.readObject and the
 * readFrom of ArrayRecord, Label, PathRecord, GameScreen, Body and ImageSprite).
 * The art is placeholder: plain shapes of the right size, as indexed PNGs.
 */
public final class PackWriter {
	/**
	 * Text colour of most labels; PAGE is the fill of the page, dialog and status panels.
	 */
	static final int WHITE = 0xffffff;
	static final int PAGE = 0x202848;

	// ----- the stream of the section being written -----

	static ByteArrayOutputStream out;
	/**
	 * Counts every object started in the current section, tagged or not, including the untagged
	 * anchor, key and palette arrays; section resets it to 0 and writes the total into the header.
	 */
	static int values;
	/**
	 * Added to every back-reference; section sets it from its childPool argument.
	 */
	static int base;

	static void writeByte(int v) {
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so callers may pass shifted
		// or negative ints without masking them.
		out.write(v);
	}

	static void writeInt(int v) {
		// High byte first, the big-endian order DataStream reads.
		writeByte(v >>> 24);
		writeByte(v >>> 16);
		writeByte(v >>> 8);
		writeByte(v);
	}

	static void bytes(byte[] data) {
		out.write(data, 0, data.length);
	}

	// SceneNode's varShort: the low bit of each byte says another follows
	static void writeVarShort(int v) {
		// One byte holds -64..63, two hold -8192..8191, three hold the rest; the value sits above
		// the low bit, and the last byte keeps the sign through the arithmetic shift. Example: 100
		// writes 201 then 0, and -220 writes 73 then 0xFC.
		if (v >= -64 && v < 64) {
			writeByte(v << 1);
		} else if (v >= -8192 && v < 8192) {
			writeByte(((v & 127) << 1) | 1);
			writeByte((v >> 7) << 1);
		} else {
			writeByte(((v & 127) << 1) | 1);
			writeByte((((v >> 7) & 127) << 1) | 1);
			writeByte((v >> 14) << 1);
		}
	}

	// A new object: tag 0, its type when tagged; returns its value index
	static int start(int type) {
		writeVarShort(0);
		if (type != 0) {
			writeVarShort(type);
		}
		// The index returned equals the one Obj.write has already stored, since every body calls
		// start before writing anything else.
		return values++;
	}

	static void none() {
		// Tag 1 is a null: an absent text, image or track target, or a gap in a pool.
		writeVarShort(1);
	}

	// A pack object: written where it first appears, referred back to (tag 2 + index) after that
	abstract static class Obj {
		/**
		 * Stays -1 until the first write and is never reset after it, so any later write of the
		 * same Obj becomes a reference.
		 */
		int index = -1;
		/**
		 * Only panel and label bodies pass this on as the node's visible byte; textBox always
		 * writes visible.
		 */
		boolean shown = true;

		final Obj hide() {
			shown = false;
			return this;
		}

		final void write() {
			if (index >= 0) {
				// Example: in frame the title is written inside the page with value index 2, so
				// pool entry 1 becomes varShort 2 + 0 + 2 = 4.
				writeVarShort(2 + base + index);
				return;
			}
			// Taken before body runs so that it equals the index start gives this object's tag.
			index = values;
			body();
		}

		abstract void body();
	}

	// ----- objects -----

	static void node(int x, int y, int w, int h, boolean visible) {
		// The fields Node.readFrom reads back: four varShorts, then the visible flag as one byte.
		writeVarShort(x);
		writeVarShort(y);
		writeVarShort(w);
		writeVarShort(h);
		writeByte(visible ? 1 : 0);
	}

	// ArrayRecord: 23 panel, 22 list, 24 entry, 1 screen panel
	static Obj panel(final int type, final int x, final int y, final int w, final int h, final int command,
			final int color, final Obj... children) {
		return new Obj() {
			void body() {
				start(type);
				node(x, y, w, h, shown);
				// The command byte carries a menu entry's command and is 0 elsewhere; the colour
				// int and the child count follow, then each child, written in full or as a
				// reference.
				writeByte(command);
				writeInt(color);
				writeVarShort(children.length);
				for (Obj child : children) {
					child.write();
				}
			}
		};
	}

	// Label: 21 one line (fits its text), 2 wrapped lines
	static Obj label(final int type, final int x, final int y, final int w, final int h, final String text,
			final Obj image, final int align, final int color) {
		return new Obj() {
			void body() {
				start(type);
				node(x, y, w, h, shown);
				// Each label builds its own text object in body, so equal strings are stored as
				// separate objects.
				if (text == null) {
					none();
				} else {
					text(text).write();
				}
				if (image == null) {
					none();
				} else {
					image.write();
				}
				writeByte(align);
				writeInt(color);
			}
		};
	}

	static Obj text(final String text) {
		return new Obj() {
			void body() {
				start(17);
				// getBytes uses the default charset, and the length written is the byte count, not
				// the character count.
				byte[] data = text.getBytes();
				writeVarShort(data.length);
				bytes(data);
			}
		};
	}

	// Body(22) (type 9) or Body(19) (type 10): varShort count, ints
	static Obj table(final int type, final int... numbers) {
		return new Obj() {
			void body() {
				start(type);
				// The numbers are written as full ints, not varShorts, so a table can hold values
				// beyond the varShort range.
				writeVarShort(numbers.length);
				for (int n : numbers) {
					writeInt(n);
				}
			}
		};
	}

	// A path track (type 19): the node it moves, its anchor and its key points
	static Obj track(final Obj target, final int x, final int y, final int... keys) {
		return new Obj() {
			void body() {
				start(19);
				// PathRecord.readFrom reads these back as target, anchor and keys, and applyAt
				// adds each x, y pair of keys to the anchor. Example: slot 37's drop track moves
				// its badge from (108, -30) to (108, 190).
				if (target == null) {
					none();
				} else {
					target.write();
				}
				// Anchor and keys are untagged arrays: tag 0 with no type, but each one still
				// takes a value index.
				start(0);
				writeVarShort(x);
				writeVarShort(y);
				start(0);
				writeVarShort(keys.length);
				for (int k : keys) {
					writeVarShort(k);
				}
			}
		};
	}

	// A path (type 18): the tracks it plays
	static Obj path(final Obj... tracks) {
		return new Obj() {
			void body() {
				start(18);
				// A count of 0 gives an empty path, as at slot 37's entries 216 and 217.
				writeVarShort(tracks.length);
				for (Obj t : tracks) {
					t.write();
				}
			}
		};
	}

	// The text box (type 25): screen panel fields, caret, text label, max length, case, caps, digits
	static Obj textBox(final int x, final int y, final int w, final int h, final int maxLength) {
		return new Obj() {
			void body() {
				start(25);
				// Always written visible, with command 0, a white fill and a child count of 0,
				// then the caret panel and the one-line text label.
				node(x, y, w, h, true);
				writeByte(0);
				writeInt(WHITE);
				writeVarShort(0);
				panel(23, 0, 2, 2, h - 4, 0, 0x000000).write();
				label(21, 0, 2, 4, h - 4, "", null, 0, 0x000000).write();
				writeVarShort(maxLength);
				writeByte(0);
				writeByte(0);
				writeByte(0);
			}
		};
	}

	// ----- images: indexed PNGs split as ImageSprite.write reads them -----

	static final class Png {
		final int width;
		final int height;
		final int[] colors;
		final byte[] pixels;

		Png(int width, int height, int... colors) {
			this.width = width;
			this.height = height;
			this.colors = colors;
			pixels = new byte[width * height];
		}

		Png fill(int x, int y, int w, int h, int index) {
			// The rectangle is clipped to the image, so a fill that lies partly outside is trimmed
			// and one wholly outside writes nothing.
			for (int row = Math.max(y, 0); row < Math.min(y + h, height); row++) {
				for (int col = Math.max(x, 0); col < Math.min(x + w, width); col++) {
					pixels[row * width + col] = (byte) index;
				}
			}
			return this;
		}

		Png disc(int index) {
			// Pixels whose centres lie within radius width / 2 of (r, r) take the colour; every
			// disc here is square, so it touches all four edges.
			double r = width / 2.0;
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					double dx = col + 0.5 - r;
					double dy = row + 0.5 - r;
					if (dx * dx + dy * dy <= r * r) {
						pixels[row * width + col] = (byte) index;
					}
				}
			}
			return this;
		}
	}

	static byte[] withCrc(String chunk, byte[] data) {
		CRC32 crc = new CRC32();
		// The CRC covers the chunk type name and the data, but only the data and the four CRC
		// bytes, high byte first, are returned; the chunk's length and type are left out.
		crc.update(chunk.getBytes());
		crc.update(data);
		byte[] all = new byte[data.length + 4];
		System.arraycopy(data, 0, all, 0, data.length);
		long c = crc.getValue();
		for (int i = 0; i < 4; i++) {
			all[data.length + i] = (byte) (c >>> (24 - 8 * i));
		}
		return all;
	}

	static byte[] palette(int... colors) {
		byte[] rgb = new byte[colors.length * 3];
		for (int i = 0; i < colors.length; i++) {
			// Each colour is written as three bytes, red, green and blue, and the top byte of the
			// int is dropped.
			rgb[i * 3] = (byte) (colors[i] >> 16);
			rgb[i * 3 + 1] = (byte) (colors[i] >> 8);
			rgb[i * 3 + 2] = (byte) colors[i];
		}
		return withCrc("PLTE", rgb);
	}

	// A palette (type 5): varShort entries, the colours and the chunk's CRC
	static void paletteBody(int... colors) {
		// The entry count precedes the PLTE bytes, so three colours write 3, then nine colour
		// bytes and four CRC bytes.
		writeVarShort(colors.length);
		bytes(palette(colors));
	}

	// Type 4: int stored length, varShort palette entries, varShort tRNS length, keep, the chunks, the palette.
	// Colour index 0 is transparent.
	static Obj image(final Png png, final boolean keep) {
		return new Obj() {
			void body() {
				start(4);
				ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
				// IHDR holds width and height as four big-endian bytes each, then bit depth 8,
				// colour type 3 (indexed) and zero compression, filter and interlace: 13 bytes, or
				// 17 with the CRC.
				int[] fields = { png.width, png.height };
				for (int f : fields) {
					for (int s = 24; s >= 0; s -= 8) {
						ihdr.write(f >>> s);
					}
				}
				ihdr.write(8);
				ihdr.write(3);
				ihdr.write(0);
				ihdr.write(0);
				ihdr.write(0);
				byte[] header = withCrc("IHDR", ihdr.toByteArray());
				// A one-entry tRNS with alpha 0 makes palette index 0 fully transparent, and every
				// Png here leaves its background at index 0.
				byte[] alpha = new byte[] { 0 };
				byte[] trns = withCrc("tRNS", alpha);
				ByteArrayOutputStream raw = new ByteArrayOutputStream();
				for (int row = 0; row < png.height; row++) {
					// Each scanline starts with filter byte 0, so raw holds height × (width + 1)
					// bytes; the 12 × 12 ball gives 156.
					raw.write(0);
					raw.write(png.pixels, row * png.width, png.width);
				}
				// By default Deflater writes a zlib stream, the form that IDAT holds.
				Deflater deflater = new Deflater();
				deflater.setInput(raw.toByteArray());
				deflater.finish();
				byte[] buffer = new byte[raw.size() + 64];
				int length = deflater.deflate(buffer);
				deflater.end();
				byte[] data = new byte[length];
				System.arraycopy(buffer, 0, data, 0, length);
				byte[] idat = withCrc("IDAT", data);
				// The stored length counts what follows the three small fields: 17 for IHDR, 5 for
				// tRNS, 4 for the length int and the IDAT bytes, which makes 26 + idat.length.
				writeInt(17 + trns.length + 4 + idat.length);
				writeVarShort(png.colors.length);
				writeVarShort(alpha.length);
				writeByte(keep ? 1 : 0);
				bytes(header);
				bytes(trns);
				writeInt(length);
				bytes(idat);
				// The palette follows as a separate untagged object, so each image takes two value
				// indexes.
				start(0);
				paletteBody(png.colors);
			}
		};
	}

	// Type 12: a kept type-4 image with another palette of as many colours
	static Obj recolored(final Obj template, final int... colors) {
		return new Obj() {
			void body() {
				start(12);
				// A template that has already been written appears here only as a reference. The
				// ball image is stored once inside pool 165's glyph, and the HUD ball's glyph in
				// pool 168 refers back to it.
				template.write();
				start(0);
				paletteBody(colors);
			}
		};
	}

	static Obj colors(final int... colors) {
		return new Obj() {
			void body() {
				start(5);
				paletteBody(colors);
			}
		};
	}

	// ----- sections -----

	static byte[] section(int childPool, TreeMap<Integer, Obj> pool) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Objects go to body first because the header needs values, which is known only after
		// every object has been written.
		out = body;
		values = 0;
		base = childPool;
		// Numbers run from 0 to the highest key, and gaps are written as tag 1; an empty pool
		// gives a count of 0 and a section of 13 bytes.
		int count = pool.isEmpty() ? 0 : pool.lastKey() + 1;
		for (int i = 0; i < count; i++) {
			Obj obj = pool.get(i);
			if (obj == null) {
				none();
			} else {
				obj.write();
			}
		}
		out = new ByteArrayOutputStream();
		// The header is byte 0, int 0, the int count at bytes 5 to 8, then the int values.
		writeByte(0);
		writeInt(0);
		writeInt(count);
		writeInt(values);
		bytes(body.toByteArray());
		return out.toByteArray();
	}

	static int poolSize(byte[] section) {
		// Reads back the pool count that section wrote at bytes 5 to 8.
		return ((section[5] & 0xff) << 24) | ((section[6] & 0xff) << 16) | ((section[7] & 0xff) << 8) | (section[8] & 0xff);
	}

	public static void main(String[] args) throws Exception {
		byte[][] sections = new byte[38][];
		for (int i = 0; i < 38; i++) {
			// Sections left like this are header only, 13 bytes.
			sections[i] = section(0, new TreeMap<Integer, Obj>());
		}
		sections[0] = section(0, loading());
		sections[1] = section(0, frame());
		sections[11] = section(0, nameBox());
		sections[12] = section(0, texts());
		// A base adds the pool sizes of earlier sections; sections 8 and 9 are still empty at this
		// point, so each adds 0.
		sections[13] = section(poolSize(sections[0]) + poolSize(sections[8]), pages());
		sections[37] = section(poolSize(sections[13]) + poolSize(sections[9]), game());
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		out = pack;
		writeInt(38);
		// The first section starts after the count and the 38 offsets, at 4 + 152 = 156, and each
		// later offset adds the length of the section before it.
		int offset = 4 + 38 * 4;
		for (byte[] s : sections) {
			writeInt(offset);
			offset += s.length;
		}
		for (byte[] s : sections) {
			bytes(s);
		}
		// args[0] must name the output file; the file is written only after every section has been
		// built.
		FileOutputStream file = new FileOutputStream(args[0]);
		file.write(pack.toByteArray());
		file.close();
	}

	// ----- content -----

	static TreeMap<Integer, Obj> pool(Object... entries) {
		TreeMap<Integer, Obj> pool = new TreeMap<Integer, Obj>();
		// Entries alternate between an Integer key and an Obj; a repeated key keeps the last Obj
		// given for it.
		for (int i = 0; i < entries.length; i += 2) {
			pool.put((Integer) entries[i], (Obj) entries[i + 1]);
		}
		return pool;
	}

	static Obj word(String text, int x, int y, int w, int align, int color) {
		return label(21, x, y, w, 18, text, null, align, color);
	}

	static Obj picture(int x, int y, Png png) {
		// A type 11 label sized to its image, with no text, and an image that is not kept for
		// recolouring.
		return label(11, x, y, png.width, png.height, null, image(png, false), 0, 0);
	}

	// Slot 0: the loading box and its spinner text
	static TreeMap<Integer, Obj> loading() {
		Obj spinner = word("Loading...", 0, 150, 240, 1, WHITE);
		// The spinner is written inside the black panel at pool 0, so pool 1 is only a reference
		// to it.
		return pool(0, panel(23, 0, 0, 240, 320, 0, 0x000000, spinner), 1, spinner);
	}

	// Slot 1: the page every scene shows: title, body text, soft key labels
	static TreeMap<Integer, Obj> frame() {
		Obj title = word("", 0, 5, 240, 1, WHITE);
		Obj body = label(2, 10, 40, 220, 250, "", null, 0, WHITE);
		Obj left = word("", 4, 300, 110, 0, WHITE);
		Obj right = word("", 126, 300, 110, 2, WHITE);
		// The children are written in order: header bar, title, body, footer bar and the two
		// soft-key labels, so pool entries 1 to 4 all become references.
		Obj page = panel(23, 0, 0, 240, 320, 0, PAGE, panel(23, 0, 0, 240, 28, 0, 0x3050a0), title, body,
				panel(23, 0, 296, 240, 24, 0, 0x101830), left, right);
		return pool(0, page, 1, title, 2, body, 3, left, 4, right);
	}

	// Slot 11: the name box
	static TreeMap<Integer, Obj> nameBox() {
		return pool(0, textBox(20, 140, 200, 24, 12));
	}

	static final String[] TEXTS = {
			"12", "Paused",
			"14", "Help",
			"15", "Roll the ball down the lane and knock the pins over. Move with left and right, aim, then "
					+ "stop the power meter with select. Ten frames make a game.",
			"23", "Back", "24", "", "25", "", "26", "Select",
			"29", "Trial version",
			"30", "This is the trial version of SimsBowling. Buy the full game to play every mode.",
			"31", "Play",
			"32", "Get the full game with all the modes and challenges.",
			"33", "Full version", "34", "Buy",
			"36", "Buy the full game to play every mode and challenge.",
			"40", "Play", "41", "Challenges", "42", "About",
			"43", "SimsBowling 1.0. A bowling game for MIDP 2.0 phones.",
			"44", "Sound", "45", "The music is off.",
			"46", "Options", "47", "Controls",
			"48", "Left and right move the ball and aim it. Up and down add curve. Select sets each step and "
					+ "throws; the right soft key goes back.",
			"49", "Scoring",
			"50", "A strike scores 10 plus the next two balls, a spare 10 plus the next ball. An open frame "
					+ "scores the pins it knocked over. A perfect game is 300.",
			"51", "Tips", "52", "Aim a little to one side of the head pin and add some curve for more strikes.",
			"53", "Keys", "54", "2 to 9 type letters, 0 and 1 digits, * changes the case, # is a space, "
					+ "clear deletes.",
			"55", "Rules",
			"56", "A game has ten frames of up to two balls. Knock all ten pins with the first ball for a strike, "
					+ "with both for a spare. The tenth frame gives bonus balls.",
			"57", "Records", "58", "Your scores are kept with your profile.",
			"59", "Target challenge", "60", "Hit the target pins for points.",
			"61", "Players", "62", "One player against the CPU.", "63", "Two players take turns.",
			"64", "Your name", "65", "Type your name with the number keys, then press select.", "66", "OK",
			"67", "Pin challenge", "68", "Knock down the pins that are set up.",
			"69", "Bowling", "70", "Setting up the lanes...",
			"71", "Extras", "72", "More lanes and balls come with the full game.",
	};

	// Slot 12: the texts of the pages, by number
	static TreeMap<Integer, Obj> texts() {
		TreeMap<Integer, Obj> pool = new TreeMap<Integer, Obj>();
		// Keys are the parsed number strings, the numbers GameScene.open uses to look texts up in
		// slot 12.
		for (int i = 0; i < TEXTS.length; i += 2) {
			pool.put(Integer.valueOf(TEXTS[i]), text(TEXTS[i + 1]));
		}
		return pool;
	}

	// A menu list (type 22) of entries (type 24): text, command
	static Obj menu(Object... entries) {
		Obj[] rows = new Obj[entries.length / 2];
		for (int i = 0; i < rows.length; i++) {
			// Rows are 24 apart and 22 high, so four entries make a list 96 high.
			rows[i] = panel(24, 0, i * 24, 220, 22, (Integer) entries[i * 2 + 1], -1,
					word((String) entries[i * 2], 6, 2, 208, 0, WHITE));
		}
		return panel(22, 10, 40, 220, rows.length * 24, 0, -1, rows);
	}

	// A page: title text, body text (or menu), left text and command, right text and command, menu or not,
	// the fire and back commands when those are 0, the entry selected first
	static Obj page(int... spec) {
		return table(9, spec);
	}

	static Obj textPage(int title, int body) {
		// The left command is 0, so select runs spec[7], which is 1, and back runs the right
		// command 1, as GameScene.handleRelease chooses them.
		return page(title, body, 24, 0, 23, 1, 0, 1, 1, 0);
	}

	static Obj menuPage(int title, int menu) {
		// spec[6] is 1, so GameScene.open takes the body number as the index of a slot 13 menu;
		// select runs left command 5.
		return page(title, menu, 26, 5, 23, 1, 1, 0, 1, 0);
	}

	// Slot 13: the menus by number, the target table (29) and the pages of the scene kinds (40 + kind)
	static TreeMap<Integer, Obj> pages() {
		// GameScene.begin reads page entries at 40 + scene kind, and 100 is ExtraScene's page for
		// kind 0. Example: kind 1 gets entry 41, a menu page that shows menu 1 of this slot.
		return pool(
				1, menu("Play", 61, "One player", 51, "Two players", 52, "Challenges", 46),
				3, menu("Spare challenge", 96, "Strike challenge", 98, "Pin challenge", 97, "Random pins", 53,
						"Target: easy", 56, "Target: medium", 54, "Target: hard", 57, "Target: expert", 55),
				13, menu("Resume", 1, "Restart", 105, "Main menu", 68, "Save and exit", 32),
				14, menu("Name", 28, "One player", 51, "Two players", 52, "Sound off", 50, "Records", 34,
						"Keys", 48, "Extras", 73),
				20, menu("New profile", 103, "Play", 104, "Challenges", 46, "Options", 26, "Help", 29, "About", 69,
						"Buy", 72, "Exit", 32),
				22, menu("Rules", 37, "Scoring", 42, "Controls", 49, "Keys", 48, "Tips", 70, "How to play", 31),
				29, table(10, 30, 50, 70, 50, 70, 85, 70, 85, 95, 85, 95, 100),
				40, page(69, 70, 24, 0, 23, 68, 0, 0, 68, 0),
				41, menuPage(40, 1),
				43, menuPage(41, 3),
				45, textPage(42, 43),
				50, page(67, 68, 31, 0, 23, 1, 0, 0, 1, 0),
				52, textPage(44, 45),
				53, page(67, 68, 31, 0, 23, 1, 0, 0, 1, 0),
				54, menuPage(46, 14),
				55, textPage(47, 48),
				58, textPage(49, 50),
				59, textPage(51, 52),
				60, textPage(53, 54),
				61, textPage(55, 56),
				62, menuPage(14, 22),
				63, textPage(57, 58),
				64, page(59, 60, 31, 0, 23, 1, 0, 0, 1, 0),
				65, textPage(61, 62),
				67, page(64, 65, 66, 0, 23, 1, 0, 0, 1, 0),
				100, textPage(71, 72));
	}

	// ----- slot 37: the game -----

	// The lane seen from the foul line: y 0 (far, 20 m) to 149 (near) below row 97 of the screen,
	// 40 px wide at the far end, 120 px at the near one, centred on x 120
	static double near(double metres) {
		// 0 m gives 1 and 20 m gives 0, so laneWidth runs from 120 px at the near end to 40 px at
		// the far end, and is 80 px at 10 m.
		return 1 - metres / 20;
	}

	static double laneWidth(double metres) {
		return 40 + 80 * near(metres);
	}

	static final double LANE = 69075 / 65536.0;
	static final double GUTTER = 14811 / 65536.0;

	// GameScreen.computePos's table: per 2 m row its y and the x of the gutters' and the lane's edges (+96)
	static int[] laneTable() {
		// One row every 2 m from 0 to 20 m, five ints each: y, then the left gutter, left lane,
		// right lane and right gutter edges. Example: row 0 has y 149 and lane edges 156 and 276,
		// and row 10 has y 0 and lane edges 196 and 236.
		int[] table = new int[55];
		for (int row = 0; row < 11; row++) {
			double d = row * 2;
			double w = laneWidth(d);
			// At every distance the gutter keeps the fixed ratio GUTTER / LANE to the lane width.
			double g = w * GUTTER / LANE;
			table[row * 5] = (int) Math.round(149 * near(d));
			table[row * 5 + 1] = (int) Math.round(120 - w / 2 - g + 96);
			table[row * 5 + 2] = (int) Math.round(120 - w / 2 + 96);
			table[row * 5 + 3] = (int) Math.round(120 + w / 2 + 96);
			table[row * 5 + 4] = (int) Math.round(120 + w / 2 + g + 96);
		}
		return table;
	}

	static Png lane() {
		Png png = new Png(172, 150, 0, 0x383838, 0xd8b070);
		for (int row = 0; row < 150; row++) {
			// Row 0 is the far end, 40 px wide, and row 149 the near end, 120 px wide. The lane is
			// centred on x 86 of the 172-px image, which the picture at x 34 puts at screen x 120.
			// At row 149 the lane and its gutters span round(171.46) = 171 px, starting at x 0.
			double w = 40 + 80 * row / 149.0;
			double g = w * GUTTER / LANE;
			// The gutter colour is painted across the full width first and the lane on top of it,
			// so only the side strips stay gutter colour.
			png.fill((int) Math.round(86 - w / 2 - g), row, (int) Math.round(w + 2 * g), 1, 1);
			png.fill((int) Math.round(86 - w / 2), row, (int) Math.round(w), 1, 2);
		}
		return png;
	}

	// Where pin (0-9) stands on the screen in the lane view
	static int[] pinOnScreen(int pin) {
		// Pins 0, 1-2, 3-5 and 6-9 form rows 0 to 3, and column counts from the first pin of the
		// row. Example: pin 4 is row 2, column 1, with offset 2 × 1 - 2 = 0, in line with the head
		// pin.
		int row = pin < 1 ? 0 : pin < 3 ? 1 : pin < 6 ? 2 : 3;
		int column = pin - row * (row + 1) / 2;
		double x = (34537 + (2 * column - row) * 9961) / 65536.0;
		double d = (1198522 + 17302 * row) / 65536.0;
		double w = laneWidth(d);
		// x is a fraction of LANE: for the head pin 34537 / 69075 is about 0.5, which puts it at x
		// 120. y is placed below screen row 97, as in the lane table.
		return new int[] { (int) Math.round(120 - w / 2 + x / LANE * w), (int) Math.round(97 + 149 * near(d)) };
	}

	static Png pin() {
		return new Png(7, 18, 0, 0xf0f0f0, 0xd02020).fill(2, 0, 3, 5, 1).fill(2, 5, 3, 2, 2).fill(1, 7, 5, 2, 1)
				.fill(0, 9, 7, 7, 1).fill(1, 16, 5, 2, 1);
	}

	/**
	 * Three colours per ball: index 0 is transparent, then the ball and its highlight; entries 237
	 * to 240 hold them as palettes.
	 */
	static final int[][] BALLS = { { 0, 0x2040e0, 0xa0c0ff }, { 0, 0xd02020, 0xffa0a0 }, { 0, 0x20a040, 0xa0ffb0 },
			{ 0, 0x8030c0, 0xe0b0ff } };

	/**
	 * % marks where Body.format puts a number. Texts 267 to 269 are the hints GameScene.setPhase
	 * shows in phases 0 to 2, and 274 the one it shows in phases 4 and 5.
	 */
	static final String[] GAME_TEXTS = {
			"247", "Gutter ball!", "248", "Good throw!", "249", "The 7-10 split!", "250", "Missed again. Keep trying!",
			"251", "STRIKE!", "252", "Next pins!", "253", "Spare!", "254", "Not all down.", "255", "All down!",
			"256", "Game over.", "257", "New best score!", "258", "New challenge unlocked!", "259", "You win!",
			"260", "The CPU wins.", "261", "Player 1 wins!", "262", "Player 2 wins!", "263", "It's a tie!",
			"264", "Both down!", "265", "What a throw!", "266", "Target hit!",
			"267", "Left/right: move. Select: done.", "268", "Left/right: aim. Up/down: curve.",
			"269", "Select: throw!", "222", "  frame %:  ",
			"270", "Score: %", "271", "Frame %", "272", "Opponent: %", "273", "Final score: %", "274", "Select: go on",
			"275", " wins the match!", "276", "Continue", "277", "Game over", "278", " has bowled",
			"279", "Match over", "280", "Next up: ", "281", "!",
	};

	static TreeMap<Integer, Obj> game() {
		TreeMap<Integer, Obj> pool = new TreeMap<Integer, Obj>();
		// result dialogs (GameScreen 9 and 10): the lane holder 14, the result text 8, badges 9 and 10
		Obj text = label(2, 6, 4, 188, 42, "", null, 1, WHITE);
		Obj box = panel(23, 20, 230, 200, 50, 0, PAGE, text);
		Png star = new Png(24, 24, 0, 0xf0d020).disc(1);
		// The badges start at y -40, above the screen, until a track places them.
		Obj badge = label(11, 0, -40, 24, 24, null, image(star, false), 0, 0);
		Obj badge2 = label(11, 0, -40, 24, 24, null, image(new Png(24, 24, 0, 0x40e0f0).disc(1), false), 0, 0);
		Obj holder = panel(23, 0, 0, 240, 320, 0, -1);
		pool.put(4, panel(23, 0, 0, 240, 320, 0, -1, holder, box, badge, badge2));
		// drop adds (0, -220) and then (0, 0) to its anchor (108, 190), so the badge falls from y
		// -30 to 190; fromLeft and fromRight slide in 100 px from each side to x 24 and x 192.
		Obj drop = track(badge, 108, 190, 0, -220, 0, 0);
		Obj fromLeft = track(badge, 24, 236, -100, 0, 0, 0);
		Obj fromRight = track(badge, 192, 236, 100, 0, 0, 0);
		pool.put(5, path(drop));
		pool.put(6, path(fromLeft));
		pool.put(7, path(fromRight));
		// These were all written earlier, inside pool 4 or its paths, so here they become
		// references.
		pool.put(8, text);
		pool.put(9, badge);
		pool.put(10, badge2);
		pool.put(11, drop);
		pool.put(12, fromLeft);
		pool.put(13, fromRight);
		pool.put(14, holder);
		pool.put(15, panel(23, 0, 0, 0, 0, 0, -1));
		// Three points: the box starts 90 px below y 230, rises to it and stays there. Entries 16
		// to 22 share one path, written at 16 and referred back to six times.
		Obj rise = track(box, 20, 230, 0, 90, 0, 0, 0, 0);
		for (int i = 16; i <= 22; i++) {
			pool.put(i, path(rise));
		}
		// lane screens (GameScreen 4 and 11): the lane holder 24, the hint, the power meter, the player line
		Obj laneHolder = panel(23, 0, 0, 240, 320, 0, -1);
		// The meter's inner bar starts 0 wide; GameScene sizes it to power × 100 / 255, at most
		// 100, the width of the outer panel.
		pool.put(23, panel(23, 0, 0, 240, 320, 0, 0x000000, laneHolder, word("", 0, 300, 240, 1, WHITE),
				panel(23, 70, 286, 100, 8, 0, 0x404040, panel(23, 0, 0, 0, 8, 0, 0xe02020)),
				word("", 0, 20, 240, 1, 0xffff80)));
		pool.put(24, laneHolder);
		// the lane overlay (GameScreen 8)
		Obj ballImage = image(new Png(12, 12, BALLS[0]).disc(1).fill(3, 3, 2, 2, 2), true);
		Obj ballGlyph = recolored(ballImage, BALLS[0]);
		Obj ball = label(11, 0, 0, 12, 12, null, ballGlyph, 0, 0);
		pool.put(165, ballGlyph);
		pool.put(166, ball);
		Obj[] arrows = new Obj[7];
		for (int i = 0; i < 7; i++) {
			// Seven marks spread across the 172-px approach; with integer division i = 0 gives x
			// 40 and i = 6 gives x 127.
			arrows[i] = panel(23, 28 + 116 * (i + 1) / 8 - 2, 5, 4, 4, 0, 0x804020);
		}
		Obj approach = panel(23, 34, 232, 172, 15, 0, -1, arrows);
		pool.put(167, approach);
		Obj deck = panel(23, 0, 0, 240, 320, 0, 0x183018, panel(23, 6, 40, 34, 220, 0, 0x383838),
				panel(23, 40, 40, 160, 220, 0, 0xd8b070), panel(23, 200, 40, 35, 220, 0, 0x383838)).hide();
		pool.put(172, deck);
		Obj pinImage = image(pin(), false);
		Obj[] pins = new Obj[10];
		Obj[] icons = new Obj[10];
		Obj iconImage = image(new Png(4, 4, 0, WHITE).fill(0, 0, 4, 4, 1), false);
		for (int p = 0; p < 10; p++) {
			pins[p] = label(11, 0, 0, 7, 18, null, pinImage, 0, 0);
			// Uses the same rows and columns as pinOnScreen; in the icon triangle the head pin
			// sits lowest, at y 22, and the back row at y 4.
			int row = p < 1 ? 0 : p < 3 ? 1 : p < 6 ? 2 : 3;
			int column = p - row * (row + 1) / 2;
			icons[p] = label(11, 212 + (2 * column - row) * 5, 4 + (3 - row) * 6, 4, 4, null, iconImage, 0, 0);
		}
		// The overlay panel's children in order: deck, approach, pins at 2 to 11, ball at 12,
		// icons at 13 to 22 and the HUD ball at 23.
		Obj[] hud = new Obj[2 + 10 + 1 + 10 + 1];
		hud[0] = deck;
		hud[1] = approach;
		for (int p = 0; p < 10; p++) {
			hud[2 + p] = pins[p];
			hud[13 + p] = icons[p];
		}
		hud[12] = ball;
		Obj hudBall = recolored(ballImage, BALLS[0]);
		hud[23] = label(11, 4, 4, 12, 12, null, hudBall, 0, 0);
		pool.put(168, panel(23, 0, 0, 240, 320, 0, -1, hud));
		pool.put(170, panel(23, 0, 40, 240, 20, 0, 0xc02020, word("REPLAY", 0, 1, 240, 1, WHITE)));
		pool.put(173, picture(34, 97, lane()));
		for (int p = 0; p < 10; p++) {
			// Pins are numbered backwards, from pin 0 at 183 to pin 9 at 174. The pins and the
			// icons at 205 to 214 were already written inside pool 168, so here they are
			// references.
			pool.put(183 - p, pins[p]);
			pool.put(205 + p, icons[p]);
		}
		pool.put(184, picture(60, 244, new Png(120, 2, 0, 0xc03030).fill(0, 0, 120, 2, 1)));
		Obj spot = image(new Png(6, 2, 0, 0x806040).fill(0, 0, 6, 2, 1), false);
		Obj shadow = image(new Png(8, 2, 0, 0x604020).fill(0, 0, 8, 2, 1), false);
		for (int p = 0; p < 10; p++) {
			int[] at = pinOnScreen(p);
			// Each spot is centred on pinOnScreen's point and each shadow sits just below it; all
			// ten of each share one image.
			pool.put(194 - p, label(11, at[0] - 3, at[1] - 1, 6, 2, null, spot, 0, 0));
			pool.put(204 - p, label(11, at[0] - 4, at[1] + 1, 8, 2, null, shadow, 0, 0));
		}
		// The REPLAY banner, already written at 170, slides in from x -240 to x 0.
		pool.put(215, path(track(pool.get(170), 0, 40, -240, 0, 0, 0)));
		pool.put(216, path());
		pool.put(217, path());
		pool.put(218, table(9, laneTable()));
		pool.put(219, panel(23, 0, 97, 240, 150, 0, -1));
		for (int i = 0; i < 4; i++) {
			// One palette per ball colour, each ready to go onto the kept ball image.
			pool.put(237 + i, colors(BALLS[i]));
		}
		pool.put(241, hudBall);
		// the status panel (GameScreen 12)
		Obj counter = word("", 0, 20, 180, 1, WHITE);
		Obj scores = panel(23, 0, 0, 180, 80, 0, -1, panel(23, 0, 66, 180, 1, 0, 0x6070a0),
				word("", 0, 0, 180, 1, WHITE), word("", 0, 22, 180, 1, WHITE), word("", 0, 44, 180, 1, 0xffff80));
		Obj group = panel(23, 10, 48, 180, 80, 0, -1, panel(23, 0, 0, 180, 80, 0, -1, counter), scores);
		Obj next = panel(22, 10, 134, 180, 48, 0, -1,
				panel(24, 0, 0, 180, 22, 22, -1, word("Continue", 6, 2, 168, 0, WHITE)),
				panel(24, 0, 24, 180, 22, 23, -1, word("Quit", 6, 2, 168, 0, WHITE)));
		Obj status = word("", 10, 6, 180, 1, WHITE);
		Obj player = word("", 10, 26, 180, 1, 0xffff80);
		pool.put(242, panel(23, 20, 60, 200, 190, 0, PAGE, status, player, group, next));
		pool.put(243, status);
		pool.put(244, player);
		pool.put(245, group);
		pool.put(246, next);
		for (int i = 0; i < GAME_TEXTS.length; i += 2) {
			// These are put last, but TreeMap order decides where each is written: text 222 lands
			// between 219 and 237, and the rest come after 246.
			pool.put(Integer.valueOf(GAME_TEXTS[i]), text(GAME_TEXTS[i + 1]));
		}
		return pool;
	}
}
