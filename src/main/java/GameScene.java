/**
 * A scene on the root's scene stack (gameScene, previous): a page of the pack's frame (slot 1)
 * with a title, a body text or a menu (slot 13), and two soft keys, all given by its spec:
 * title text, body text or menu, left text, left command, right text, right command, menu (1),
 * the commands of select and back when the soft keys have none, the entry selected first.
 * Texts are slot 12's. The pages of the kinds are in slot 13 at 40 + kind; kind 11 takes the
 * spec from its constructor. Kind 0 is the game (pack slot 37), 8 and 4 its lane.
 */
public class GameScene extends ArrayRecord {
	public byte sceneType = 1;
	public int sceneKind;
	public int choice;
	public int[] spec;
	public GameScene previous;
	public GameScreen screen;
	public Node content;
	public boolean started;
	protected int page = 40;

	// the lane (8, 4): its screen, the result dialog, the status panel; the phase of the turn:
	// 0 move, 1 aim, 2 power, 3 rolling, 4 result, 5 scores, 6 continue or quit, 7 the CPU aims
	public GameScreen lane;
	public GameScreen dialog;
	public GameScreen status;
	public int phase;
	public int meter;
	public int wait;

	/**
	 * Every scene covers the whole 240 by 320 screen.
	 */
	public GameScene(int kind) {
		super(0);
		sceneKind = kind;
		setBounds((short) 0, (short) 0, (short) 240, (short) 320);
	}

	public GameScene(boolean flag, int kind) {
		this(kind);
		choice = flag ? 1 : 0;
	}

	public GameScene(byte choice, int kind) {
		this(kind);
		this.choice = choice;
	}

	public GameScene(int value, int kind) {
		this(kind);
		choice = value;
	}

	public GameScene(int title, int body, int leftText, int leftCommand, int rightText, int rightCommand, boolean list,
			int fireCommand, int backCommand, int selected, int kind) {
		this(kind);
		spec = new int[] { title, body, leftText, leftCommand, rightText, rightCommand, list ? 1 : 0, fireCommand,
				backCommand, selected };
	}

	public void begin(GameScreen root) {
		screen = root;
		Body pageSpec = (Body) root.dataScene.getSlot(13, false).getObject(page + sceneKind);
		// A spec from the constructor wins over the pack page. The pack's spec is copied, so the
		// changes below to spec[9] and spec[1] never reach the page kept in slot 13.
		if (spec == null && pageSpec != null) {
			spec = new int[pageSpec.values.length];
			System.arraycopy(pageSpec.values, 0, spec, 0, spec.length);
		}
		if (isGame()) {
			sceneType = 0;
		}
		switch (sceneKind) {
		case 1:
			// Kind 1 opens with entry choice selected.
			spec[9] = choice;
			break;
		case 25:
			// Kind 25 keeps choice as the turn and shows the text that many places after the
			// page's body. With body 62 and choice 1, that is text 63.
			root.playBody.turn = choice;
			spec[1] += choice;
			break;
		default:
			break;
		}
	}

	// Kind 0 of the scenes' own pages is the game
	protected boolean isGame() {
		return sceneKind == 0;
	}

	// Shows the scene on the root and gives it the keys
	public void open() {
		// Kinds 8 and 4 do not use the frame, and their spec is never read.
		if (sceneKind == 8 || sceneKind == 4) {
			openLane();
			return;
		}
		attach(screen);
		screen.setDialogFlag(false);
		if (isGame()) {
			startUpdates();
		}
		// The frame's objects 0 to 4 are the page and the title, body, left and right labels. A
		// menu page (spec[6] 1) blanks the body, because spec[1] then names a menu in slot 13, not
		// a text.
		SceneNode frame = screen.dataScene.getSlot(1, false);
		SceneNode texts = screen.dataScene.getSlot(12, false);
		((Node) frame.getObject(0)).attach(this);
		((Label) frame.getObject(1)).setData((ByteArrayRecord) texts.getObject(spec[0]));
		((Label) frame.getObject(2)).setData(spec[6] == 1 ? new ByteArrayRecord() : (ByteArrayRecord) texts.getObject(spec[1]));
		((Label) frame.getObject(3)).setData((ByteArrayRecord) texts.getObject(spec[2]));
		((Label) frame.getObject(4)).setData((ByteArrayRecord) texts.getObject(spec[4]));
		if (spec[6] == 1) {
			ArrayRecord menu = (ArrayRecord) screen.dataScene.getSlot(13, false).getObject(spec[1]);
			menu.attach(this);
			// Only the first open picks the entry. When the scene shows again after a cover, the
			// menu keeps the player's selection.
			if (!started) {
				menu.selectEntry(spec[9]);
			}
			content = menu;
		}
		if (sceneKind == 27) {
			// the pack's text box, with the name to edit (a new profile's is empty)
			GameScreen box = (GameScreen) screen.dataScene.getSlot(11, false).getObject(0);
			box.attach(this);
			// The name is likewise loaded once, so a covered and reshown box keeps what was typed.
			if (!started) {
				box.history.setData(screen.cursorBody.name);
				box.refreshText();
			}
			content = box;
		}
		started = true;
		// The menu or the box, when there is one, takes the keys instead of the scene.
		screen.focus(content != null ? content : this);
	}

	// Select on a name page keeps the name; on a challenge page it starts the challenge behind the loading box
	private void choose() {
		Body play = screen.playBody;
		if (sceneKind == 27) {
			screen.cursorBody.name = new ByteArrayRecord(((GameScreen) content).history);
			screen.cursorBody.setLevel(1);
			screen.handleCommand(1);
			return;
		}
		if (sceneKind == 24) {
			play.newChallenge(9, choice);
		} else {
			play.newChallenge(2, 0);
		}
		screen.handleCommand(80);
	}

	// Another scene goes on top
	public void cover() {
		// The scene keeps its content and lane, ready for the next open.
		stopUpdates();
		attach(null);
	}

	public void close() {
		cover();
		content = null;
		// A lane was opened, so the dialog, lane and status screens go with the scene.
		if (lane != null) {
			closeDialog();
			lane.leave();
			lane.release();
			status.release();
		}
	}

	// Select and back run the soft keys' commands (a menu's entries run their own, -125)
	public boolean handleRelease(Node node, int event, int value) {
		if (lane != null) {
			return handleLane(event, value);
		}
		// -125 comes from a menu entry, and that entry's own commandId runs.
		if (event == -125) {
			run(((ArrayRecord) node).commandId);
			return true;
		}
		// On these kinds, select does the page's own work instead of running the soft key.
		if (event == -121 && value == 5 && (sceneKind == 27 || sceneKind == 24 || sceneKind == 13 || sceneKind == 10)) {
			choose();
			return true;
		}
		if (event == -121 && (value == 5 || value == 6)) {
			// Select (5) runs the left command, or spec[7] if that is 0. Back (6) runs the right
			// command, or spec[8]. If both are 0 nothing runs, but the key is still taken.
			int command = value == 5 ? spec[3] != 0 ? spec[3] : spec[7] : spec[5] != 0 ? spec[5] : spec[8];
			if (command != 0) {
				run(command);
			}
			return true;
		}
		return false;
	}

	// A command that opens nothing, and loads nothing, leaves the page with the keys
	private void run(int command) {
		screen.handleCommand(command);
		// handleCommand may put another scene up, so the keys come back only while this one is
		// still the root's scene.
		if (screen.gameScene == this && screen.historyIndex == 4) {
			screen.focus(content != null ? content : this);
		}
	}

	// The application was hidden during the game: the pause menu
	public void handleEvent(int event) {
		if (event == 84) {
			screen.handleCommand(102);
		}
	}

	// The game waits for its pack slot, starts a match unless one is going on, and opens the lane
	public void update(int time, int delta) {
		if (lane != null) {
			updateLane(time, delta);
			return;
		}
		// For the game, choice is the pack slot to wait for. Updates stop first so that the match
		// starts only once.
		if (isGame() && screen.dataScene.getSlot(choice, true).isLoaded()) {
			stopUpdates();
			Body play = screen.playBody;
			// An active, unfinished battle is resumed rather than replaced.
			if (play.battle == null || !play.battle.active || play.battle.allDone()) {
				play.newMatch(1, 0, play.turn);
			}
			screen.handleCommand(65);
		}
	}

	// ----- the lane -----

	private void openLane() {
		attach(screen);
		screen.setDialogFlag(false);
		startUpdates();
		if (lane == null) {
			sceneType = 0;
			// Kind 8 gets lane screen 4, and kind 4 gets lane screen 11.
			lane = new GameScreen(sceneKind == 8 ? 4 : 11);
			lane.pauseGame();
			lane.loadAssets();
			GameScreen overlay = screen.getOverlay();
			// The shared overlay loads its assets only the first time, while it has no hud panel
			// yet.
			if (overlay.hudPanel == null) {
				overlay.loadAssets();
				overlay.suspend();
			}
			lane.suspend();
			lane.attach(this);
			status = new GameScreen(12);
			status.loadAssets();
			status.attach(this);
			// choice 1 opens on the scores; any other value opens on a new turn.
			if (choice == 1) {
				showStatus();
			} else {
				startTurn();
			}
			return;
		}
		// When shown again after a cover, the keys go to what was up: the dialog, else the status
		// panel in phases 5 and 6, else the lane.
		screen.focus(dialog != null ? dialog : phase == 5 || phase == 6 ? (Node) status : lane);
	}

	private Body player() {
		return screen.playBody.activeBattle();
	}

	private Label hudLabel(int index) {
		return (Label) lane.panel.childAt(index);
	}

	private ByteArrayRecord gameText(int index) {
		return (ByteArrayRecord) screen.dataScene.getSlot(37, false).getObject(index);
	}

	// Sets the pins of the active player, puts its ball where it stands and shows them
	private void rack() {
		Body play = screen.playBody;
		Match world = play.match;
		world.resetRound(play.getLanePosition(), player().bits);
		world.stage.start = -1;
		world.stage.advanceStage();
		GameScreen overlay = screen.getOverlay();
		overlay.updateSlots(player().bits);
		overlay.showFrame(0);
	}

	private void startTurn() {
		Body player = player();
		rack();
		lane.enter();
		screen.getOverlay().applyPalette();
		ByteArrayRecord info = new ByteArrayRecord(player.getData());
		Battle sheet = player.battle;
		// The frame number counts from 1, so a round of 0 shows as 1. The position stands in for
		// the round when the sheet's type is 7.
		Body.format(info, gameText(222), new ByteArrayRecord((sheet.type == 7 ? sheet.position : sheet.round) + 1));
		info.append(new ByteArrayRecord(player.battle.index).data);
		hudLabel(3).setData(info);
		meter = 0;
		wait = 800;
		// A kind 43 player is the CPU, which throws by itself once wait (800) runs out.
		setPhase(player.kind == 43 ? 7 : 0);
	}

	private void setPhase(int phase) {
		this.phase = phase;
		// Hints 267 to 269 show for phases 0 to 2, 274 for phases 4 and 5, and no hint for the
		// others.
		hudLabel(1).setData(phase <= 2 ? gameText(267 + phase) : phase == 4 || phase == 5 ? gameText(274)
				: new ByteArrayRecord());
		lane.panel.childAt(2).setVisible(phase == 2);
		GameScreen overlay = screen.getOverlay();
		// The overlay shows the aim while aiming and the position otherwise.
		overlay.setAmount(phase == 1 ? player().aim : player().position);
	}

	private void updateLane(int time, int delta) {
		Body play = screen.playBody;
		if (phase == 2) {
			// The meter runs 0 to 509 and folds into power 0 to 255 and back, so meter 300 gives
			// power 210. The bar is power * 100 / 255 px, 100 at full power. A delta under 4 does
			// not move it.
			meter = (meter + delta / 4) % 510;
			int power = meter < 255 ? meter : 510 - meter;
			((ArrayRecord) lane.panel.childAt(2)).childAt(0).setSize((short) (power * 100 / 255), (short) 8);
		} else if (phase == 7 && (wait -= delta) <= 0) {
			// the CPU varies its own throw a little each time
			Body cpu = player();
			// The seed goes up on each throw, so each CPU throw draws from a new seed.
			java.util.Random random = new java.util.Random(Body.gameApp.seed++);
			cpu.initCpu();
			// The offsets around initCpu's values are position ±20, aim ±12, speed ±30 and curve
			// ±10. rack then puts the ball at the new position.
			cpu.position += random.nextInt(41) - 20;
			cpu.aim += random.nextInt(25) - 12;
			cpu.speed += random.nextInt(61) - 30;
			cpu.curve += random.nextInt(21) - 10;
			rack();
			throwBall();
		} else if (phase == 3) {
			play.advance(delta);
			GameScreen overlay = screen.getOverlay();
			overlay.showFrame(play.match.stage.frameAt(play.shown));
			overlay.update(time, delta);
			if (!play.isRunning()) {
				play.finishThrow();
				// The result dialog is screen 10 for a play of type 1 and 9 otherwise.
				dialog = new GameScreen(play.type == 1 ? 10 : 9);
				dialog.pauseGame();
				dialog.loadAssets();
				dialog.suspend();
				dialog.attach(this);
				dialog.enter();
				setPhase(4);
			}
		}
	}

	private void throwBall() {
		screen.playBody.throwBall();
		setPhase(3);
		screen.getOverlay().setModeByte((byte) 8);
	}

	// Select may end a result early: the replay's banner goes with it
	private void closeDialog() {
		if (dialog != null) {
			screen.getOverlay().panel.setVisible(false);
			dialog.leave();
			dialog.release();
			dialog.attach(null);
			// Taking the dialog off the root's three per-frame lists stops the released dialog
			// from being updated.
			for (int i = 0; i < 3; i++) {
				screen.paths[i].unlink(dialog);
			}
			dialog = null;
		}
	}

	// After the result: the turn passes; the scores show when it went to another player or the match is over
	private void afterResult() {
		closeDialog();
		lane.enter();
		Battle match = screen.playBody.battle;
		// With gameType 15 no turn passes and the scores show at once.
		if (screen.playBody.gameType != 15) {
			match.advanceTurn();
			if (!match.done) {
				startTurn();
				return;
			}
		}
		showStatus();
	}

	private void showStatus() {
		boolean over = screen.playBody.gameType == 15;
		setPhase(5);
		status.setVisible(true);
		status.pos = 7;
		status.active = false;
		status.applyStat(0, 277);
		// A match that is over has no frame line, and its score uses text 273 instead of 270.
		if (!over) {
			Battle sheet = status.currentPage().battle;
			ByteArrayRecord frame = new ByteArrayRecord();
			Body.format(frame, gameText(271), new ByteArrayRecord(sheet.type == 7 ? sheet.position : sheet.round));
			status.statusLabel.setData(frame);
		}
		status.applyStat(1, 278);
		status.applyStat(4, over ? 273 : 270);
		status.applyStat(5, 272);
		status.applyStat(6, 274);
		status.setPanels(7, true);
		status.focusPanel();
	}

	// Keys: left and right move and aim, up and down curve, select sets and throws, back pauses;
	// 18 a result dialog ended, 22 the status panel's choice (7 seen, 5 continue, 6 quit)
	private boolean handleLane(int event, int value) {
		Body player = player();
		// Menu entry events are swallowed on the lane.
		if (event == -125) {
			return true;
		}
		// Event 18, or select while a result shows (phase 4), ends the result.
		if (event == 18 || event == -121 && value == 5 && phase == 4) {
			afterResult();
			return true;
		}
		if (event == 22) {
			if (value == 7) {
				// The scores have been seen, so phase 6 offers continue and quit.
				phase = 6;
				status.pos = 3;
				status.active = true;
				status.setPanels(9, true);
				status.focusPanel();
			} else if (value == 5 && screen.playBody.gameType != 15) {
				status.setVisible(false);
				startTurn();
			} else {
				if (screen.playBody.gameType == 15) {
					screen.playBody.closeMatch();
				}
				// The game is saved before leaving the lane.
				screen.saveGame();
				Body.navigate(7);
				Body.navigate(7);
				screen.handleCommand(68);
			}
			return true;
		}
		if (event != -121) {
			return false;
		}
		if (value == 6) {
			screen.handleCommand(102);
		} else if (phase == 0 && (value == 3 || value == 4)) {
			// Position moves in steps of 8 and is kept within 0 to 255 (252 + 8 gives 255). rack
			// moves the ball with it.
			player.position = Body.maxOf(0, Body.minOf(255, player.position + (value == 3 ? -8 : 8)));
			rack();
			setPhase(0);
		} else if (phase == 1 && (value == 3 || value == 4)) {
			player.aim = Body.maxOf(0, Body.minOf(255, player.aim + (value == 3 ? -8 : 8)));
			setPhase(1);
		} else if (phase == 1 && (value == 1 || value == 2)) {
			// Up adds 16 of curve and down takes away 16, within -127 to 127.
			player.curve = Body.maxOf(-127, Body.minOf(127, player.curve + (value == 1 ? 16 : -16)));
		} else if (value == 5 && phase < 2) {
			setPhase(phase + 1);
		} else if (value == 5 && phase == 2) {
			// This uses the same fold as the bar, so the speed is the power shown when select was
			// pressed.
			player.speed = meter < 255 ? meter : 510 - meter;
			throwBall();
		}
		return true;
	}
}
