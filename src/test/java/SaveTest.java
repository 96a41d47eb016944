/*
 * Checks what survives a reboot of the emulator: the profile and a running match saved with
 * saveGame must be read back by the next boot, a record whose stamp no longer matches makes the
 * boot start fresh, and a deleted profile store is rebuilt without losing the match. Record stores
 * are found by the name the save body gives each slot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The profile (store slot 1) and the match (slot 0) are saved and read back when the game boots. */
public class SaveTest {
	/**
	 * Turns a save slot into its record store name through slotName, with a second argument of 0,
	 * and then Body.storeName.
	 */
	private static String store(GameScreen root, int slot) {
		return Body.storeName(root.saveBody.slotName(slot, (byte) 0));
	}

	@Test
	public void aProfileAndAMatchComeBackAtTheNextBoot() throws Exception {
		GameScreen root = Emulator.home();
		int[] table;
		synchronized (Body.midlet) {
			Body profile = root.cursorBody;
			profile.name = Body.bytesOf("Ann");
			profile.setLevel(1);
			profile.start = 1;
			profile.valid = true;
			profile.stats.values[1] = 120;
			root.playBody.newMatch(1, 0, 0);
			Body player = root.playBody.activeBattle();
			player.record((short) 7);
			player.record((short) 1023);
			root.playBody.battle.advanceTurn();
			// Keeps the sheet as it stood before saving so the reloaded first player's sheet can
			// be compared cell by cell.
			table = player.battle.table;
			root.saveGame();
		}
		GameScreen again = Emulator.reboot();
		assertEquals("Ann", new String(again.cursorBody.name.data));
		assertEquals(1, again.cursorBody.version);
		assertEquals(1, again.cursorBody.start);
		assertTrue(again.cursorBody.valid);
		assertEquals(120, again.cursorBody.stats.values[1]);
		Battle match = again.playBody.battle;
		assertTrue("the match goes on", match.active);
		assertEquals("the CPU's turn", 1, match.index);
		assertEquals(43, match.players[1].kind);
		assertArrayEquals(table, match.players[0].battle.table);
		assertEquals("the first menu starts on Play", 1, again.gameScene.spec[9]);
	}

	@Test
	public void aWrongStampResetsTheSaves() throws Exception {
		GameScreen root = Emulator.home();
		synchronized (Body.midlet) {
			root.cursorBody.name = Body.bytesOf("Bob");
			root.saveGame();
			RecordStore match = RecordStore.openRecordStore(store(root, 0), false);
			// The stale record starts with the short 79 but carries 1 in the int that follows;
			// after the reset the boot writes 79 followed by 3145589 back into record 1.
			byte[] stale = { 0, 79, 0, 0, 0, 1 };
			match.setRecord(1, stale, 0, stale.length);
			match.closeRecordStore();
		}
		GameScreen again = Emulator.reboot();
		assertEquals("a new profile", 0, Body.lengthOf(again.cursorBody.name.data));
		assertFalse(again.playBody.battle.active);
		RecordStore match = RecordStore.openRecordStore(store(again, 0), false);
		Body record = new Body(new ByteArrayRecord(match.getRecord(1)), 23);
		match.closeRecordStore();
		assertEquals(79, record.readShort());
		assertEquals(3145589, record.readInt());
	}

	@Test
	public void aMissingStoreIsRepaired() throws Exception {
		GameScreen root = Emulator.home();
		synchronized (Body.midlet) {
			root.playBody.newMatch(1, 0, 1);
			root.saveGame();
			RecordStore.deleteRecordStore(store(root, 1));
		}
		GameScreen again = Emulator.reboot();
		// Opening with create set to false throws if the store is absent, so this line passes only
		// when the boot rebuilt it.
		RecordStore.openRecordStore(store(again, 1), false).closeRecordStore();
		assertTrue("the match is still there", again.playBody.battle.active);
		assertEquals("two players", 1, again.playBody.battle.subKind);
	}
}
