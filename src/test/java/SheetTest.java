/*
 * Fills the bowling sheet of a fresh player one ball at a time and checks frame totals, the
 * running score in index, the done flag, the result code that record returns and a save and load
 * round trip. Each ball is given to Body.record as the mask of all pins down so far in the frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ten-frame sheet Battle(0) as a player's throws fill it (Body.record). */
public class SheetTest {
	private static Body player() {
		return new Body(0, 0, 0, 0, 0, 0, 1);
	}

	// Knocks count more pins than are down already
	private static int roll(Body player, int count) {
		// The mask is cumulative for the frame: player.bits already marks fallen pins and the
		// lowest clear bits are added to it, so after a 7 a roll of 3 passes 1023.
		int mask = player.bits;
		for (int pin = 0; count > 0; pin++) {
			if ((mask & (1 << pin)) == 0) {
				mask |= 1 << pin;
				count--;
			}
		}
		return player.record((short) mask);
	}

	private static int[] totals(Battle sheet) {
		int[] totals = new int[10];
		for (int frame = 0; frame < 10; frame++) {
			totals[frame] = sheet.table[sheet.slotFor(frame)];
		}
		return totals;
	}

	@Test
	public void strikesSparesOpenFramesAndATenthFrameScore() {
		Body player = player();
		int[] pins = { 10, 7, 3, 9, 0, 10, 10, 10, 0, 0, 8, 2, 6, 1, 10, 7, 3 };
		for (int i = 0; i < pins.length; i++) {
			roll(player, pins[i]);
		}
		// Frame 1 is a strike followed by 7 and 3, giving 20; frame 2 is a spare plus the next 9,
		// giving 39; the tenth frame's strike, 7 and 3 add 20 to 131 for 151.
		assertArrayEquals(new int[] { 20, 39, 48, 78, 98, 108, 108, 124, 131, 151 }, totals(player.battle));
		assertTrue(player.battle.done);
	}

	@Test
	public void aPerfectGameIs300() {
		Body player = player();
		for (int i = 0; i < 12; i++) {
			assertEquals("a strike", 1, roll(player, 10));
		}
		assertEquals(300, player.battle.index);
		assertEquals(10, player.battle.getCell(9, 2));
		assertTrue(player.battle.done);
	}

	@Test
	public void anOpenTenthFrameEndsAfterTwoBalls() {
		Body player = player();
		for (int i = 0; i < 18; i++) {
			roll(player, 4);
		}
		roll(player, 3);
		assertFalse(player.battle.done);
		assertEquals("an open frame", 11, roll(player, 2));
		assertTrue(player.battle.done);
		assertEquals(77, player.battle.index);
		assertEquals(-1, player.battle.getCell(9, 2));
	}

	@Test
	public void throwResultsNameTheLeave() {
		Body player = player();
		assertEquals("nothing hit", 3, roll(player, 0));
		assertEquals("a spare", 2, roll(player, 10));
		// 447 is 0b0110111111: bits 6 and 9 are clear, so pins 7 and 10 stand.
		assertEquals("the 7-10 split", 9, player.record((short) 447));
	}

	@Test
	public void aSheetSavedAndLoadedKeepsItsCells() {
		Body player = player();
		int[] pins = { 10, 7, 3, 9, 0, 4 };
		for (int i = 0; i < pins.length; i++) {
			roll(player, pins[i]);
		}
		Body out = new Body(23);
		player.battle.save(out);
		Battle loaded = new Battle(0);
		// Only the first count bytes of the writer's buffer are saved data, so the rest is cut off
		// before loading.
		loaded.load(new Body(new ByteArrayRecord(out.bytes).substring(0, out.count), 23));
		assertArrayEquals(player.battle.table, loaded.table);
		assertEquals(player.battle.index, loaded.index);
		assertEquals(player.battle.round, loaded.round);
		assertEquals(player.battle.step, loaded.step);
		assertEquals(player.battle.position, loaded.position);
	}
}
