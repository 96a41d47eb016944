import java.util.Vector;

/**
 * A node holding other nodes. Kind 0 (type 23) and 2 (type 1, the screens) are panels,
 * kind 1 (type 22) is a list whose entries the up and down keys walk, kind 3 (type 24)
 * is an entry: the select key chooses it (-125) and its commandId says what it does.
 */
public class ArrayRecord extends Node {
	public byte kind;
	public byte commandId;
	public int color = -1;
	public int selected;
	public int scroll;
	public boolean focused;
	public Vector children = new Vector();

	public ArrayRecord(int kind) {
		this.kind = (byte) kind;
	}

	public final Node childAt(int index) {
		return (Node) children.elementAt(index);
	}

	public final Node topmost() {
		// Only lists pass through to their selected entry; an empty list is its own topmost node.
		if (kind == 1 && children.size() > 0) {
			return childAt(selected).topmost();
		}
		return this;
	}

	public final void selectEntry(int index) {
		selected = index;
		dirty = true;
	}

	// Scrolls the children sideways so that node shows inside this panel
	public final void ensureVisible(Node node, boolean show) {
		// The right edge is tested first, so a node wider than the panel ends up aligned left.
		// Width 100, node left 150, width 40 gives scroll -90, and the node is shown at 60 to 100.
		if (node.left + node.width + scroll > width) {
			scroll = width - node.left - node.width;
		}
		if (node.left + scroll < 0) {
			scroll = -node.left;
		}
		node.setVisible(show && node.visible);
	}

	public boolean handleRelease(Node node, int event, int value) {
		// Focus changes from Body.moveFocus: value 1 means entering and 0 means leaving.
		if (event == -128 && kind == 3) {
			focused = value == 1;
			return true;
		}
		if (event != -121) {
			return false;
		}
		if (kind == 3 && value == 5) {
			return sendEvent(this, -125, 0);
		}
		if (kind == 1 && (value == 1 || value == 2) && children.size() > 0) {
			int count = children.size();
			// Value 1 moves up and value 2 moves down, wrapping around. Adding count - 1 is -1
			// modulo count, so with 5 entries, up from 0 selects 4.
			selected = (selected + (value == 1 ? count - 1 : 1)) % count;
			Body.gameApp.screen.focus(this);
			return true;
		}
		return false;
	}

	protected void paint(Glyph canvas) {
		if (color != -1 || focused) {
			// The focus colour wins over the panel's own fill.
			canvas.fill(focused ? 0x3060c0 : color, width, height);
		}
		canvas.translate(scroll, 0);
		for (int i = 0; i < children.size(); i++) {
			childAt(i).render(canvas);
		}
		// Undoes the scroll so that later drawing is not shifted.
		canvas.translate(-scroll, 0);
	}

	// Node fields, byte commandId, int fill colour (-1 none), varShort count, that many tagged nodes
	public void readFrom(SceneNode scene) {
		super.readFrom(scene);
		commandId = scene.readByte();
		color = scene.readInt();
		int count = scene.readShort();
		for (int i = 0; i < count; i++) {
			((Node) scene.readObject((short) 23, true, false)).attach(this);
		}
	}
}
