/*
 * Boots the MIDlet through Emulator and drives its menus with key slots and commands. It checks
 * which scene is on top, which entry holds focus and the page title read from the data scene's
 * label. Each test starts from home, so the first menu is alone on the scene stack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet boots to the first menu; the menus' entries open their pages and back returns. */
public class MenuTest {
	private static final int UP = 1;
	private static final int DOWN = 2;
	private static final int FIRE = 20;
	private static final int BACK = 24;

	private static String title(GameScreen root) {
		// The title is object 1 of data slot 1, a Label whose bytes become a String in the
		// platform's default charset.
		return new String(((Label) root.dataScene.getSlot(1, false).getObject(1)).data.data);
	}

	@Test
	public void theMidletBootsToTheFirstMenu() throws Exception {
		GameScreen root = Emulator.root();
		GameScene menu = Emulator.firstScene;
		assertEquals("the first menu (command 68)", 20, menu.spec[1]);
		assertEquals("boot is over", 4, root.historyIndex);
		assertEquals("no profile yet: New profile comes first", 0, menu.spec[9]);
		assertTrue("the loading box is gone", ((Node) root.dataScene.getSlot(0, false).getObject(0)).sibling == null);
	}

	@Test
	public void theKeysWalkTheMenuOpenAnEntryAndGoBack() throws Exception {
		GameScreen root = Emulator.home();
		GameScene menu = root.gameScene;
		ArrayRecord entries = (ArrayRecord) menu.content;
		// Selects and focuses the top entry so the walk starts at 0, whatever an earlier test
		// left.
		entries.selectEntry(0);
		root.focus(entries);
		Emulator.press(UP);
		// There are eight entries: up from 0 wraps to 7, and the three downs then reach 0, 1 and
		// 2.
		assertEquals("up from the top wraps to Exit", entries.childAt(7), root.currentScene);
		Emulator.press(DOWN);
		Emulator.press(DOWN);
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		assertNotSame(menu, root.gameScene);
		assertEquals("Challenges", title(root));
		Emulator.press(BACK);
		assertSame(menu, root.gameScene);
		assertEquals("the menu keeps its entry", entries.childAt(2), root.currentScene);
	}

	@Test
	public void backOnTheFirstMenuLeavesItTakingTheKeys() throws Exception {
		GameScreen root = Emulator.home();
		ArrayRecord entries = (ArrayRecord) root.gameScene.content;
		int first = entries.selected;
		// Back here leaves the menu on top, so the next DOWN still moves the selection by one.
		Emulator.press(BACK);
		Emulator.press(DOWN);
		assertEquals(first + 1, entries.selected);
		assertEquals(entries.childAt(first + 1), root.currentScene);
	}

	@Test
	public void everyPageOpensAndBackReturns() throws Exception {
		int[] commands = { 26, 29, 31, 34, 37, 42, 46, 48, 49, 50, 51, 52, 69, 70, 72, 73, 75 };
		// Titles pair with commands by index; command 72's page has an empty title.
		String[] titles = { "Options", "Help", "Help", "Records", "Rules", "Scoring", "Challenges", "Keys",
				"Controls", "Sound", "Players", "Players", "About", "Tips", "", "Extras", "Play" };
		for (int i = 0; i < commands.length; i++) {
			GameScreen root = Emulator.home();
			GameScene menu = root.gameScene;
			synchronized (Body.midlet) {
				root.handleCommand(commands[i]);
			}
			GameScene page = root.gameScene;
			Thread.sleep(150); // the game's loop runs its frames: a page starts nothing by itself
			assertNotSame("command " + commands[i], menu, page);
			assertSame("command " + commands[i], page, root.gameScene);
			assertSame(root, page.sibling);
			assertEquals("command " + commands[i], titles[i], title(root));
			Emulator.press(BACK);
			// Back pops exactly the page and returns to the same menu object.
			assertSame("back from command " + commands[i], menu, root.gameScene);
		}
	}
}
