import java.util.Vector;

/**
 * A path (pack type 19, kind 1): a track that moves one node along key points, and a list
 * (pack type 18 and the root's per-frame lists, kind 2) of paths or nodes.
 */
public class PathRecord {
	public byte pathKind;
	public Vector items;
	public Node target;
	public short[] anchor;
	public short[] keys;

	protected PathRecord() {
	}

	public PathRecord(int kind) {
		pathKind = (byte) kind;
	}

	public final void init() {
		items = new Vector();
	}

	public final void linkTo(PathRecord path) {
		// Linking the same path twice keeps a single entry.
		if (!items.contains(path)) {
			items.addElement(path);
		}
	}

	public final void unlink(PathRecord path) {
		items.removeElement(path);
	}

	public final void bindLabel(Label label, short[] anchor) {
		target = label;
		this.anchor = anchor;
	}

	public void update(int time, int delta) {
	}

	// Places the tracks' nodes at the point reached after fraction (16.16) of the path
	public final void applyAt(int fraction) {
		if (pathKind == 2) {
			for (int i = 0; i < items.size(); i++) {
				((PathRecord) items.elementAt(i)).applyAt(fraction);
			}
			return;
		}
		// With no target or no whole point, nothing moves.
		if (target == null || keys.length < 2) {
			return;
		}
		int points = keys.length / 2;
		// With three points, fraction 0x8000 gives along 0x10000: index 1 and part 0, which is the
		// middle point.
		int along = (int) ((long) fraction * (points - 1));
		int index = along >> 16;
		// A fraction of 1.0 or more ends exactly on the last point.
		if (index >= points - 1) {
			index = Math.max(points - 2, 0);
			along = (points - 1) << 16;
		}
		int part = along - (index << 16);
		// A single point pairs with itself and stays put.
		int next = points > 1 ? 2 : 0;
		int x = keys[index * 2] + ((keys[index * 2 + next] - keys[index * 2]) * part >> 16);
		int y = keys[index * 2 + 1] + ((keys[index * 2 + next + 1] - keys[index * 2 + 1]) * part >> 16);
		target.setPosition((short) (anchor[0] + x), (short) (anchor[1] + y));
		target.setVisible(true);
	}

	// Kind 2: varShort count and that many tagged tracks; kind 1: tagged node, anchor (x, y), key points
	public void readFrom(SceneNode scene) {
		if (pathKind == 2) {
			init();
			int count = scene.readShort();
			for (int i = 0; i < count; i++) {
				items.addElement(scene.readObject((short) 19, true, false));
			}
			return;
		}
		target = (Node) scene.readObject((short) 21, true, false);
		anchor = (short[]) scene.readObject((short) 13, false, false);
		keys = (short[]) scene.readObject((short) 20, false, false);
	}
}
