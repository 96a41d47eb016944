/*
 * Drives the profile's name page through the emulator: each test opens the page with command 103,
 * feeds key codes through Emulator.press, and then reads the text box at slot 11, object 0 of the
 * data scene, along with the profile in cursorBody. Calls made straight into the screen hold the
 * Body.midlet lock so they cannot interleave with other code synchronized on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The name page: the multi-tap text box edits the profile's name. */
public class NameTest {
	private static final int STAR = 17;
	private static final int HASH = 18;
	private static final int SELECT = 20;
	private static final int CLEAR = 25;

	/**
	 * Maps a keypad digit to its key code, so digit(2) is 9 and digit(6) is 13.
	 */
	private static int digit(int d) {
		return 7 + d;
	}

	private static GameScreen box(GameScreen root) {
		return (GameScreen) root.dataScene.getSlot(11, false).getObject(0);
	}

	@Test
	public void keysTypeTheName() throws Exception {
		GameScreen root = Emulator.home();
		synchronized (Body.midlet) {
			root.handleCommand(103);
		}
		Emulator.press(STAR);
		Emulator.press(digit(2));
		Emulator.press(STAR);
		Emulator.press(digit(6));
		Emulator.press(digit(6));
		synchronized (Body.midlet) {
			// Letting time pass on the box ends the pending letter, so the next two presses of 6
			// start a new letter rather than cycling the one just typed.
			box(root).update(0, 900);
		}
		Emulator.press(digit(6));
		Emulator.press(digit(6));
		Emulator.press(HASH);
		Emulator.press(digit(1));
		Emulator.press(digit(1));
		Emulator.press(CLEAR);
		assertEquals("Ann ", new String(box(root).history.data));
		// SELECT copies the box's text into the profile's name and raises its version to 1.
		Emulator.press(SELECT);
		assertEquals("Ann ", new String(root.cursorBody.name.data));
		assertEquals(1, root.cursorBody.version);
		ByteArrayRecord status = new ByteArrayRecord();
		root.playBody.newMatch(1, 0, 0);
		status.append(root.playBody.activeBattle().getData().data);
		assertEquals("the status texts take the name", "Ann ", new String(status.data));
	}

	@Test
	public void clearOnAnEmptyNameChangesNothing() throws Exception {
		GameScreen root = Emulator.home();
		GameScene menu = root.gameScene;
		synchronized (Body.midlet) {
			root.handleCommand(103);
		}
		assertNotSame(menu, root.gameScene);
		Emulator.press(CLEAR);
		assertEquals(0, Body.lengthOf(box(root).history.data));
		assertEquals(0, Body.lengthOf(root.cursorBody.name.data));
		assertSame("clear with nothing to delete goes back", menu, root.gameScene);
	}

	@Test
	public void aBoxWithNoCaretStillTakesLetters() throws Exception {
		GameScreen root = Emulator.home();
		GameScreen box = box(root);
		Node caret = box.currentScene;
		try {
			synchronized (Body.midlet) {
				root.handleCommand(103);
				box.currentScene = null;
			}
			Emulator.press(digit(2));
			synchronized (Body.midlet) {
				box.update(0, 900);
			}
			assertEquals("a", new String(box.history.data));
		} finally {
			// Restored in finally so the null caret does not outlive this test even when an
			// assertion fails.
			box.currentScene = caret;
		}
	}
}
