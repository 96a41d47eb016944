/*
 * Checks that the pack read by SceneNode(4) holds objects of the types the game casts them to, and
 * that a few of them behave as the game needs: a one-point path track, the lane table mapping pin
 * positions to screen spots, image sizes and a palette swap. The pack is opened once for the class
 * after Emulator.root() is called, and every test reads its slots through getSlot(slot, false).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pack simsbowling as new SceneNode(4) reads it. */
public class PackTest {
	private static SceneNode pack;

	@BeforeClass
	public static void open() throws Exception {
		Emulator.root();
		pack = new SceneNode(4);
	}

	/**
	 * Fails with the slot, index and actual object when a listed object is not an instance of the
	 * type, so one call covers many indexes of one slot.
	 */
	private static void expect(int slot, Class<?> type, int... indexes) {
		SceneNode section = pack.getSlot(slot, false);
		assertTrue("slot " + slot + " loads", section.isLoaded());
		for (int index : indexes) {
			Object object = section.getObject(index);
			assertTrue("slot " + slot + " object " + index + " is a " + type.getName() + ": " + object,
					type.isInstance(object));
		}
	}

	/**
	 * Builds an inclusive run of indexes, so range(173, 214) gives the 42 values from 173 to 214.
	 */
	private static int[] range(int from, int to) {
		int[] indexes = new int[to - from + 1];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = from + i;
		}
		return indexes;
	}

	@Test
	public void everyFetchedObjectHasTheTypeItIsCastTo() {
		expect(0, ArrayRecord.class, 0);
		expect(0, Label.class, 1);
		expect(1, Label.class, 1, 2, 3, 4);
		expect(11, GameScreen.class, 0);
		expect(12, ByteArrayRecord.class, 12, 14, 15, 23, 24, 25, 26, 29, 30, 31, 32, 33, 34, 36);
		expect(13, ArrayRecord.class, 1, 3, 13, 14, 20, 22);
		expect(13, Body.class, 29, 40, 41, 43, 45, 50, 52, 53, 54, 55, 58, 59, 60, 61, 62, 63, 64, 65, 67, 100);
		expect(37, ArrayRecord.class, 4, 14, 15, 23, 24, 167, 168, 170, 172, 219, 242, 245, 246);
		expect(37, PathRecord.class, 5, 6, 7, 11, 12, 13, 16, 17, 18, 19, 20, 21, 22, 215, 216, 217);
		expect(37, Label.class, 8, 9, 10, 166, 243, 244);
		expect(37, Label.class, range(173, 214));
		expect(37, Glyph.class, 165, 241);
		expect(37, byte[].class, 237, 238, 239, 240);
		expect(37, ByteArrayRecord.class, range(247, 281));
		SceneNode game = pack.getSlot(37, false);
		assertEquals(55, ((Body) game.getObject(218)).values.length);
		ArrayRecord group = (ArrayRecord) game.getObject(245);
		assertTrue(((ArrayRecord) group.childAt(0)).childAt(0) instanceof Label);
		ArrayRecord scores = (ArrayRecord) group.childAt(1);
		for (int i = 1; i <= 3; i++) {
			assertTrue(scores.childAt(i) instanceof Label);
		}
		assertTrue("a page's menu takes the entry's command", ((ArrayRecord) ((ArrayRecord) pack.getSlot(13, false)
				.getObject(20)).childAt(7)).commandId == 32);
	}

	@Test
	public void aOnePointTrackHoldsItsNodeThere() {
		// With one key the track's position is the bound offsets plus that key: left is 10 + 5 =
		// 15 and top is 20 + 7 = 27.
		PathRecord track = new PathRecord(1);
		track.bindLabel(new Label(1), new short[] { 10, 20 });
		track.keys = new short[] { 5, 7 };
		track.applyAt(32768);
		assertEquals(15, track.target.left);
		assertEquals(27, track.target.top);
	}

	@Test
	public void theLaneTablePutsEachPinOnItsSpot() throws Exception {
		GameScreen overlay = new GameScreen(8);
		SceneNode game = pack.getSlot(37, false);
		int[] table = ((Body) game.getObject(218)).values;
		// The lane table must be copied into the overlay's levelIntervals before computePos can
		// map positions.
		System.arraycopy(table, 0, overlay.levelIntervals, 0, table.length);
		Match world = new Match(3);
		SceneNode position = new SceneNode(1);
		for (int pin = 0; pin < 10; pin++) {
			world.pins[pin].getPosition(position, new SceneNode(3));
			short[] at = overlay.computePos(position);
			// Spot labels run backwards, pin 0 matching object 194 and pin 9 object 185; the
			// projected point must land within 2 pixels of the label's centre.
			Label spot = (Label) game.getObject(194 - pin);
			assertEquals("pin " + (pin + 1), spot.left + spot.width / 2, at[0], 2);
			assertEquals("pin " + (pin + 1), spot.top + spot.height / 2, at[1], 2);
		}
		// Integer division puts posX at 34537, half of 69075, with posZ 0 on the foul line.
		position.posX = 69075 / 2;
		position.posZ = 0;
		assertEquals("the foul line's middle is the screen's", 120, overlay.computePos(position)[0], 1);
	}

	@Test
	public void imagesDecodeToThePackSizes() {
		SceneNode game = pack.getSlot(37, false);
		Label lane = (Label) game.getObject(173);
		Image laneImage = lane.glyph.getImage();
		assertEquals(lane.width, laneImage.getWidth());
		assertEquals(lane.height, laneImage.getHeight());
		Label ball = (Label) game.getObject(166);
		assertEquals(ball.width, ball.glyph.getImage().getWidth());
		assertEquals(ball.height, ball.glyph.getImage().getHeight());
	}

	@Test
	public void aNewPaletteRecoloursTheBall() {
		SceneNode game = pack.getSlot(37, false);
		Glyph ball = (Glyph) game.getObject(165);
		int[] before = new int[1];
		// Reads the pixel at (6, 6) before and after the palette from object 238 is applied.
		ball.getImage().getRGB(before, 0, 1, 6, 6, 1, 1);
		ball.applyData((byte[]) game.getObject(238));
		int[] after = new int[1];
		ball.getImage().getRGB(after, 0, 1, 6, 6, 1, 1);
		assertNotEquals(before[0] & 0xffffff, after[0] & 0xffffff);
		assertEquals(0xd02020, after[0] & 0xffffff);
		int[] corner = new int[1];
		ball.getImage().getRGB(corner, 0, 1, 0, 0, 1, 1);
		// Shifting right by 24 leaves the alpha byte, which must stay 0 so the palette does not
		// fill the transparent corner.
		assertEquals("the corner stays transparent", 0, corner[0] >>> 24);
	}
}
