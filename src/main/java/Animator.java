/**
 * Kind 12 plays a pack path for a duration: while it runs it is on the root's per-frame list,
 * and when it ends it sends event 13 with its slot to the node it is bound to.
 * Kind 4 is the sound player: the pack holds no sounds (missing art), so it keeps the
 * requested sound and plays none.
 */
public final class Animator extends Node {
	/**
	 * Kind 12 runs a pack path and kind 4 plays sounds; other kinds are stored but not acted on
	 * here.
	 */
	public byte kind;
	public Node owner;
	/**
	 * Stays -1 until bind is called; the end event carries this value.
	 */
	public int slot = -1;
	public boolean loop;
	public PathRecord path;
	public int duration;
	public int elapsed;
	/**
	 * -1 means no sound is requested, and clear puts it back.
	 */
	public byte sound = -1;

	public Animator(int kind) {
		this.kind = (byte) kind;
	}

	public Animator(PathRecord path, int duration, int kind) {
		this(kind);
		this.path = path;
		this.duration = duration;
	}

	public final void play(byte sound) {
		this.sound = sound;
	}

	public final void clear() {
		sound = -1;
	}

	public final void bind(GameScreen owner, int slot) {
		this.owner = owner;
		this.slot = slot;
	}

	public final void rewind() {
		elapsed = 0;
	}

	// Puts the path's nodes at its start
	public final void reset() {
		rewind();
		if (path != null) {
			path.applyAt(0);
		}
	}

	public final void show() {
		Body.gameApp.screen.paths[0].linkTo(this);
	}

	public final void start() {
		reset();
		show();
	}

	public final void release() {
		Body.gameApp.screen.paths[0].unlink(this);
	}

	public final void update(int time, int delta) {
		elapsed += delta;
		// The clamp makes the end test below match exactly, even when a large delta overshoots the
		// duration.
		if (elapsed >= duration) {
			elapsed = duration;
		}
		if (path != null) {
			// Progress as a 16.16 fraction; the long shift keeps elapsed << 16 from overflowing.
			// Elapsed 1000 of 2000 gives 32768. A zero duration jumps straight to the end.
			path.applyAt(duration == 0 ? 65536 : (int) (((long) elapsed << 16) / duration));
		}
		// The animator leaves the per-frame list before the owner gets event 13, so the event is
		// sent only once.
		if (elapsed == duration) {
			release();
			if (owner != null) {
				owner.sendEvent(this, 13, slot);
			}
		}
	}
}
