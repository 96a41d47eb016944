/*
 * Plays a full match throw by throw with fixed position, speed and curve, stepping the ball until
 * it stops, and checks each finished sheet against a separate ten-pin scorer. A second test passes
 * the turn to the CPU, releases the lock and waits for the game's loop to put the CPU's ball into
 * its sheet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A match: throws through Match, their pins into the sheets, turns passing, the CPU playing its own. */
public class GameTest {
	// Ten-pin scoring of a sheet's cells, apart from Battle's
	private static int score(Battle sheet) {
		// At most 21 balls: two in each of nine frames and three in the tenth; entries past n stay
		// 0 when they are read as bonus balls.
		int[] balls = new int[21];
		int n = 0;
		for (int frame = 0; frame < 10; frame++) {
			for (int ball = 0; ball < (frame < 9 ? 2 : 3); ball++) {
				int cell = sheet.getCell(frame, ball);
				if (cell != -1) {
					// Cell codes: -1 is an empty cell, 10 is ten pins, 11 is the rest of the frame
					// and 12 is none; a 7 then an 11 gives balls 7 and 3.
					balls[n] = cell == 10 ? 10 : cell == 11 ? 10 - balls[n - 1] : cell == 12 ? 0 : cell;
					n++;
				}
			}
		}
		int total = 0;
		for (int frame = 0, i = 0; frame < 10; frame++) {
			// A strike uses one ball and adds the next two, so 10, 3, 4 scores 17 for that frame.
			if (balls[i] == 10) {
				total += 10 + balls[i + 1] + balls[i + 2];
				i++;
			} else if (balls[i] + balls[i + 1] == 10) {
				total += 10 + balls[i + 2];
				i += 2;
			} else {
				total += balls[i] + balls[i + 1];
				i += 2;
			}
		}
		return total;
	}

	@Test
	public void aWholeGameWithFixedThrowsScoresItsSheets() throws Exception {
		GameScreen root = Emulator.home();
		synchronized (Body.midlet) {
			Body play = root.playBody;
			play.newMatch(1, 0, 1);
			int throwing = 0;
			int turns = 0;
			while (play.gameType != 15) {
				Body player = play.activeBattle();
				player.position = 128;
				// Aim is 100 + (throwing * 37) % 60, so it stays in 100 to 159; the third throw
				// (throwing 2) aims at 114.
				player.aim = 100 + throwing * 37 % 60;
				player.speed = 200;
				player.curve = 0;
				int before = play.battle.index;
				play.throwBall();
				while (play.isRunning()) {
					play.advance(1000);
				}
				play.finishThrow();
				if (play.gameType != 15) {
					play.battle.advanceTurn();
					turns += play.battle.index != before ? 1 : 0;
				}
				throwing++;
			}
			// Twenty frames across two sheets, less the last one: after it gameType is 15 and
			// advanceTurn is skipped.
			assertEquals("the turn passes after each frame", 19, turns);
			for (int i = 0; i < 2; i++) {
				Battle sheet = play.battle.players[i].battle;
				assertTrue(sheet.done);
				assertEquals(score(sheet), sheet.index);
				assertEquals(sheet.index, sheet.table[sheet.slotFor(9)]);
			}
			assertTrue(play.battle.allDone());
		}
	}

	@Test
	public void theCpuThrowsByItselfIntoItsSheet() throws Exception {
		GameScreen root = Emulator.home();
		Battle cpu;
		synchronized (Body.midlet) {
			Body play = root.playBody;
			play.newMatch(1, 0, 0);
			play.activeBattle().record((short) 1023);
			play.battle.advanceTurn();
			assertEquals(43, play.activeBattle().kind);
			cpu = play.activeBattle().battle;
			root.handleCommand(80);
		}
		for (int i = 0; i < 400 && cpu.getCell(0, 0) == -1; i++) {
			Thread.sleep(50);
		}
		assertNotEquals("the CPU's first ball is in its sheet", -1, cpu.getCell(0, 0));
		GameScene lane = root.gameScene;
		assertEquals(8, lane.sceneKind);
		assertTrue("its result shows", lane.dialog != null);
		assertFalse(cpu.done);
	}
}
