/** A scene: one page of the game on the root's scene stack (gameScene, previous). */
public class GameScene extends ArrayRecord {
	public byte sceneType;
	public int sceneKind;
	public GameScene previous;

	public GameScene(int kind) {
		super(0);
		sceneKind = kind;
	}

	public GameScene(boolean flag, int kind) {
		this(kind);
	}

	public GameScene(byte choice, int kind) {
		this(kind);
	}

	public GameScene(int value, int kind) {
		this(kind);
	}

	public GameScene(int title, int body, int leftText, int leftCommand, int rightText, int rightCommand, boolean list,
			int fireCommand, int backCommand, int selected, int kind) {
		this(kind);
	}

	public void begin(GameScreen root) {
	}

	public void open() {
	}

	public void close() {
	}

	public void handleEvent(int event) {
	}
}
