import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing: kind 0 is the screen (MIDP Graphics inside bounds), kind 1 an image (ImageSprite),
 * kind 2 a MIDP font that measures and draws text.
 */
public class Glyph {
	public byte glyphKind;
	public byte[] data;
	public short imgWidth;
	public short imgHeight;
	public short[] bounds;
	public Graphics graphics;
	public Font font;

	public Glyph(int kind) {
		glyphKind = (byte) kind;
		if (kind == 2) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		}
	}

	public Image getImage() {
		return null;
	}

	// Images with a palette take a new one (ImageSprite)
	public void applyData(byte[] palette) {
	}

	public final void translate(int x, int y) {
		graphics.translate(x, y);
	}

	// Back to the whole screen after a clipped drawing
	public final void reset() {
		graphics.setClip(bounds[0] - graphics.getTranslateX(), bounds[1] - graphics.getTranslateY(), bounds[2], bounds[3]);
	}

	public final void drawAt(Glyph image, short x, int y) {
		if (image.getImage() != null) {
			graphics.drawImage(image.getImage(), x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Draws one pixel row of this image on the canvas
	public final void drawRow(int row, Glyph canvas, short x, short y) {
		if (getImage() != null && row < imgHeight) {
			canvas.graphics.drawRegion(getImage(), 0, row, imgWidth, 1, 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void fill(int color, int width, int height) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
	}

	public final void drawText(Glyph font, ByteArrayRecord text, int from, int length, int x, int y, int color) {
		graphics.setFont(font.font);
		graphics.setColor(color);
		graphics.drawString(new String(text.data, from, length), x, y, Graphics.TOP | Graphics.LEFT);
	}

	// The width of length bytes of text from from, in this font or its bold face
	public final int measure(ByteArrayRecord text, int from, int length, boolean bold) {
		Font face = bold ? Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize()) : font;
		return face.stringWidth(new String(text.data, from, length));
	}

	public final int stride() {
		return font.getHeight();
	}
}
