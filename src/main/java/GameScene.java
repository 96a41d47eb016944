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
		if (spec == null) {
			int[] values = ((Body) root.dataScene.getSlot(13, false).getObject(page + sceneKind)).values;
			spec = new int[values.length];
			System.arraycopy(values, 0, spec, 0, values.length);
		}
		switch (sceneKind) {
		case 0:
			sceneType = 0;
			break;
		case 1:
			spec[9] = choice;
			break;
		case 25:
			root.playBody.turn = choice;
			spec[1] += choice;
			break;
		default:
			break;
		}
	}

	// Shows the scene on the root and gives it the keys
	public void open() {
		attach(screen);
		screen.setDialogFlag(false);
		beginLevel();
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
			if (!started) {
				menu.selectEntry(spec[9]);
			}
			content = menu;
		}
		started = true;
		screen.focus(content != null ? content : this);
	}

	// Another scene goes on top
	public void cover() {
		endLevel();
		attach(null);
	}

	public void close() {
		cover();
		content = null;
	}

	// Select and back run the soft keys' commands (a menu's entries run their own, -125)
	public boolean handleRelease(Node node, int event, int value) {
		if (event == -125) {
			screen.handleCommand(((ArrayRecord) node).commandId);
			return true;
		}
		if (event == -121 && (value == 5 || value == 6)) {
			int command = value == 5 ? spec[3] != 0 ? spec[3] : spec[7] : spec[5] != 0 ? spec[5] : spec[8];
			if (command != 0) {
				screen.handleCommand(command);
			}
			return true;
		}
		return false;
	}

	// The application was hidden during the game: the pause menu
	public void handleEvent(int event) {
		if (event == 84) {
			screen.handleCommand(102);
		}
	}
}
