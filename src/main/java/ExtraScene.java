/** The extras page. */
public final class ExtraScene extends GameScene {
	public ExtraScene(int kind) {
		super(kind);
	}
}
