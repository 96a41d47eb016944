/** Boots the MIDlet once per test run in MicroEmulator's Headless host (records in memory). */
final class Emulator {
	private static boolean booted;
	static GameScene firstScene;

	static synchronized GameScreen root() throws InterruptedException {
		if (!booted) {
			booted = true;
			// Headless.main runs on its own thread so this call can go on to poll for the first
			// scene.
			new Thread() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad",
							"SimsBowling.jad", "SimsBowling" });
				}
			}.start();
		}
		// The wait is at most 300 × 50 ms = 15 s.
		for (int i = 0; i < 300 && (Body.gameApp == null || Body.gameApp.screen == null
				|| Body.gameApp.screen.gameScene == null); i++) {
			Thread.sleep(50);
		}
		// The first call records the scene, so later tests still see the boot menu after
		// navigating.
		if (firstScene == null) {
			firstScene = Body.gameApp.screen.gameScene;
		}
		return (GameScreen) Body.gameApp.screen;
	}

	// Back to the first menu alone on the scene stack
	static GameScreen home() throws InterruptedException {
		GameScreen root = root();
		synchronized (Body.midlet) {
			// Pops scenes until the stack is empty. Command 68 then reopens the first menu.
			while (root.gameScene != null) {
				Body.navigate(7);
			}
			root.handleCommand(68);
		}
		return root;
	}

	// A new root boots from the stores, as the game does when it starts again
	static GameScreen reboot() throws InterruptedException {
		root();
		GameScreen root;
		synchronized (Body.midlet) {
			root = new GameScreen(1);
		}
		// historyIndex 4 marks the end of boot. The wait is at most 15 s.
		for (int i = 0; i < 300 && root.historyIndex != 4; i++) {
			Thread.sleep(50);
		}
		return root;
	}

	// Runs on the game's lock, as the keys and the frames do
	static void press(int slot) {
		synchronized (Body.midlet) {
			Body.gameApp.screen.selectSlot(slot, false);
			Body.gameApp.screen.selectSlot(slot, true);
		}
	}
}
