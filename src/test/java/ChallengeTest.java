/*
 * Drives the pin challenges through the root's playBody while holding the game's lock, then reads
 * the Battle sheet: index as the running score, kind as the best streak, plus done and values. The
 * third test instead opens the challenge page by command and fire key, and polls until the game's
 * loop shows the lane.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pin challenges: streak sheets at pin codes, and the target sheet against the table. */
public class ChallengeTest {
	@Test
	public void aSpareChallengeScoresStreaksAndMovesToTheNextCode() throws Exception {
		GameScreen root = Emulator.home();
		synchronized (Body.midlet) {
			// Seed and mode are fixed so that the pin codes asserted below, 959 and then 951, come
			// out the same on each run.
			root.cursorBody.seed = 0;
			root.cursorBody.mode = 0;
			root.playBody.newChallenge(2, 0);
			Body player = root.playBody.activeBattle();
			Battle sheet = player.battle;
			assertEquals("the pins of the first code", 959, player.bits);
			assertEquals("cleared", 10, player.recordCode((short) 1023));
			assertEquals(1006, player.bits);
			player.recordCode((short) 1023);
			assertEquals(951, player.bits);
			assertEquals("missed", 11, player.recordCode((short) 951));
			assertEquals("a miss keeps the pins", 951, player.bits);
			// The two clears scored 10 and then 30, and the miss scored nothing.
			assertEquals(10 + 30, sheet.index);
			assertEquals("the best streak", 2, sheet.kind);
			// Ten more clears, i from 3 to 12, start a new streak scoring 10, 30, ... 190, so the
			// total ends at 40 + 1000 = 1040.
			for (int i = 3; i < 13; i++) {
				player.recordCode((short) 1023);
			}
			assertTrue(sheet.done);
			assertEquals(40 + 10 + 30 + 50 + 70 + 90 + 110 + 130 + 150 + 170 + 190, sheet.index);
		}
	}

	@Test
	public void aTargetChallengeCountsTheTargetsOfItsLevel() throws Exception {
		GameScreen root = Emulator.home();
		synchronized (Body.midlet) {
			root.playBody.newChallenge(9, 1);
			Body player = root.playBody.activeBattle();
			Battle sheet = player.battle;
			for (int i = 0; i < 10; i++) {
				player.recordTarget((short) (i < 7 ? 1023 : 0));
			}
			assertTrue(sheet.done);
			// Seven hits out of ten give 70.
			assertEquals(70, sheet.index);
			assertArrayEquals("medium: 50 and 70 reached, 85 not", new int[] { 1, 1, 0 }, sheet.values);
		}
	}

	@Test
	public void theChallengePageStartsTheChallengeOnTheLane() throws Exception {
		GameScreen root = Emulator.home();
		synchronized (Body.midlet) {
			root.handleCommand(98);
		}
		Emulator.press(20);
		for (int i = 0; i < 200 && (root.gameScene == null || root.gameScene.sceneKind != 4); i++) {
			Thread.sleep(50);
		}
		assertEquals("the challenge's lane", 4, root.gameScene.sceneKind);
		assertEquals("the strike challenge racks all ten", 0, root.playBody.activeBattle().bits);
		assertEquals(7, root.playBody.activeBattle().battle.type);
	}
}
