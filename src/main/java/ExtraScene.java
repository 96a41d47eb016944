/** The extras page: its spec is slot 13's object 100 + kind. */
public final class ExtraScene extends GameScene {
	public ExtraScene(int kind) {
		super(kind);
		page = 100;
	}

	// Its kinds are pages only: kind 0 here is not the game
	protected boolean isGame() {
		return false;
	}
}
