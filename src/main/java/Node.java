/**
 * A node of the screen tree: position and size inside its parent (sibling), visibility,
 * drawing and events. Events go to a node's handleKey and up through its parents.
 */
public class Node extends PathRecord {
	public Node sibling;
	public short left;
	public short top;
	public short width;
	public short height;
	public boolean visible = true;
	public boolean dirty;

	public final void attach(ArrayRecord parent) {
		// sibling is the parent. The node leaves its old parent's children first, so it is in at
		// most one list.
		if (sibling != null) {
			((ArrayRecord) sibling).children.removeElement(this);
		}
		sibling = parent;
		if (parent != null) {
			parent.children.addElement(this);
		}
		dirty = true;
	}

	public final void setBounds(short x, short y, short width, short height) {
		setPosition(x, y);
		setSize(width, height);
	}

	public final void setPosition(short x, short y) {
		left = x;
		top = y;
		dirty = true;
	}

	public final void setSize(short width, short height) {
		this.width = width;
		this.height = height;
		dirty = true;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
		dirty = true;
	}

	// Puts this node on the root's per-frame list (update each frame) or takes it off
	public final void startUpdates() {
		// The list belongs to Body.gameApp's screen, not to this node's parent.
		Body.gameApp.screen.paths[0].linkTo(this);
	}

	public final void stopUpdates() {
		Body.gameApp.screen.paths[0].unlink(this);
	}

	public final void invalidate() {
		dirty = true;
	}

	public final short[] getOrigin() {
		return Body.pairOf(left, top);
	}

	public final short[] getShape() {
		return new short[] { left, top, width, height };
	}

	// The node that takes the keys when this one is focused
	public Node topmost() {
		return this;
	}

	// Offers the event to this node, then to its parents, until one takes it
	public final boolean sendEvent(Node source, int event, int value) {
		// The walk goes up through the parents and ends at the first node that returns true.
		for (Node node = this; node != null; node = node.sibling) {
			if (node.handleKey(source, event, value)) {
				return true;
			}
		}
		return false;
	}

	public boolean handleKey(Node node, int event, int value) {
		return handleRelease(node, event, value);
	}

	public boolean handleRelease(Node node, int event, int value) {
		return false;
	}

	public void render(Glyph canvas) {
		if (visible) {
			// Translating back after painting lets the next sibling draw in the parent's
			// coordinates.
			canvas.translate(left, top);
			paint(canvas);
			canvas.translate(-left, -top);
		}
	}

	protected void paint(Glyph canvas) {
	}

	// Node fields: varShort x, y, width, height, boolean visible
	public void readFrom(SceneNode scene) {
		left = scene.readShort();
		top = scene.readShort();
		width = scene.readShort();
		height = scene.readShort();
		visible = scene.readBoolean();
	}
}
