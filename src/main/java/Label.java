/**
 * A node that shows a text in a MIDP font and an image. Kind 1 (type 2) wraps its text into
 * lines (ranged, thresholds holds each line's start); the others keep one line, and kind 0
 * (type 21, a text field) widens to fit its text.
 */
public class Label extends Node {
	public byte kind;
	public ByteArrayRecord data;
	public Glyph glyph;
	public Glyph sprite;
	public Glyph table = new Glyph(2);
	public short[] range;
	public short[] limits = new short[1];
	public short[] thresholds = new short[] { 0, 0 };
	public boolean ranged;
	public int count = 1;
	public int color;
	public boolean autoSize;
	public boolean enabled = true;

	public Label(int kind) {
		this.kind = (byte) kind;
		// Only kind 1 wraps and only kind 0 widens; other kinds do neither.
		ranged = kind == 1;
		autoSize = kind == 0;
	}

	// Off: the label shows only its text, not its image (a text field's placeholder once typed into)
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final void setData(ByteArrayRecord text) {
		data = text;
		int length = Body.lengthOf(text.data);
		if (!ranged) {
			if (autoSize) {
				// range[0], the width read from the pack, is the smallest width the label can
				// have.
				setSize((short) Body.maxOf(range[0], table.measure(text, 0, length, false)), height);
			}
			return;
		}
		// break the text into lines at spaces so that each fits the width
		short[] starts = new short[length + 2];
		int lines = 0;
		int start = 0;
		while (start < length) {
			starts[lines++] = (short) start;
			int end = start;
			int fit = start;
			while (end < length && table.measure(text, start, end + 1 - start, false) <= width) {
				end++;
				if (end == length || text.data[end] == ' ') {
					fit = end;
				}
			}
			// When no space fits, the line breaks after the last character that does. If no
			// character fits, it takes one, so the loop always moves on.
			if (fit == start) {
				fit = end > start ? end : start + 1;
			}
			start = fit;
			// Spaces at a break never start a line.
			while (start < length && text.data[start] == ' ') {
				start++;
			}
		}
		// Empty text still has one line, running from 0 to 0.
		if (lines == 0) {
			starts[lines++] = 0;
		}
		// The end entry makes each line's length starts[line + 1] - starts[line].
		starts[lines] = (short) length;
		thresholds = starts;
		count = lines;
		dirty = true;
	}

	protected void paint(Glyph canvas) {
		if (glyph != null && enabled) {
			canvas.drawAt(glyph, (short) 0, 0);
		}
		if (data == null) {
			return;
		}
		for (int line = 0; line < count; line++) {
			int from = ranged ? thresholds[line] : 0;
			int length = ranged ? thresholds[line + 1] - from : Body.lengthOf(data.data);
			int textWidth = table.measure(data, from, length, false);
			canvas.drawText(table, data, from, length, Body.alignOffset(limits, width, (short) textWidth), line * table.stride(), color);
		}
	}

	// Node fields, tagged text (or null), tagged image (or null), byte alignment, int colour
	public void readFrom(SceneNode scene) {
		super.readFrom(scene);
		ByteArrayRecord text = (ByteArrayRecord) scene.readObject((short) 17, true, false);
		glyph = (Glyph) scene.readObject((short) 12, true, false);
		sprite = glyph;
		limits[0] = scene.readByte();
		color = scene.readInt();
		// The pack size is kept before setData can widen the label.
		range = new short[] { width, height };
		if (text != null) {
			setData(text);
		}
	}
}
