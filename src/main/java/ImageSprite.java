/*
 * Assembles a PNG byte stream in memory and decodes it into an lcdui Image. readCompactFrom reads
 * sizes and raw segments from a SceneNode and writes the fixed chunk names and length fields
 * around them. readFrom instead takes a template Glyph whose data serves as the header. In both
 * cases buildImage writes the PLTE length and bytes from offset 33 and records the decoded width
 * and height. applyData rebuilds the image from headerSprite's header with new PLTE bytes for any
 * kind other than 1.
 */
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Glyph {
	/**
	 * Set only by readFrom, so applyData for kinds other than 1 needs readFrom to have run first.
	 */
	public Glyph headerSprite;
	public byte kind;
	public Image image;

	public ImageSprite(int kind) {
		super(1);
		this.kind = (byte) kind;
		switch (kind) {
		case 1:
			break;
		default:
			break;
		}
	}

	public final void applyData(byte[] data) {
		switch (kind) {
		case 1:
			break;
		default:
			applyPixels(headerSprite, data);
			break;
		}
	}

	// Stores the pixel segment length and bytes into the header, then decodes the image
	private void buildImage(byte[] header, byte[] pixels) {
		// The last four bytes of pixels are left out of the length field, e.g. 52 bytes gives 0,
		// 0, 0, 48 at offsets 33 to 36.
		int length = pixels.length - 4;
		header[33] = 0;
		header[34] = 0;
		header[35] = (byte) (length >>> 8);
		header[36] = (byte) (length & 0xff);
		Body.putBytes("PLTE", header, 37);
		// The header needs room for 41 + pixels.length bytes; readCompactFrom reserves width*3+12
		// bytes there when width is positive.
		System.arraycopy(pixels, 0, header, 41, pixels.length);
		Image image = Image.createImage(header, 0, header.length);
		imgWidth = (short) image.getWidth();
		imgHeight = (short) image.getHeight();
		this.image = image;
	}

	private static int readInto(SceneNode reader, int length, byte[] dest, int offset) {
		reader.reader.read(dest, offset, length);
		// Returning the next offset lets the calls below nest into one chain.
		return offset + length;
	}

	// Reads the stored segments and rebuilds the encoded image around them
	public final void readCompactFrom(SceneNode reader) {
		int storedLength = reader.readInt();
		int dataLength = storedLength;
		short width = reader.readShort();
		short height = reader.readShort();
		boolean translucent = reader.readBoolean();
		int pos = 33;
		// For example, stored 100, width 4, height 2 gives a reserved size of 24, pos 71,
		// dataLength 94 and a buffer of 164 bytes.
		int paletteSize = width * 3;
		if (width > 0) {
			paletteSize += 12;
			pos = 33 + paletteSize;
		}
		if (height > 0) {
			pos += height + 12;
			dataLength = storedLength - (height + 4);
		}
		byte[] buffer = new byte[pos + (4 + dataLength - 21 + 12 + 4)];
		// The 16-character prefix plus 17 read bytes ends at 33, where buildImage writes;
		// paletteSize bytes are then skipped for it.
		int offset = readInto(reader, 17, buffer, Body.putBytes("\u0089PNG\r\n\u001a\n\0\0\0\rIHDR", buffer, 0)) + paletteSize;
		if (height > 0) {
			buffer[offset++] = 0;
			buffer[offset++] = 0;
			buffer[offset++] = (byte) (height >>> 8);
			buffer[offset++] = (byte) (height & 0xff);
			offset = readInto(reader, height + 4, buffer, Body.putBytes("tRNS", buffer, offset));
		}
		// Nested from the inside: 4 bytes are read, IDAT is written, dataLength-21 bytes are read,
		// then the end chunk is appended.
		Body.putBytes("\0\0\0\0IEND\u00aeB`\u0082", buffer, readInto(reader, dataLength - 21, buffer, Body.putBytes("IDAT", buffer, readInto(reader, 4, buffer, offset))));
		buildImage(buffer, (byte[]) reader.readObject((short) 5, false, false));
		// The assembled buffer is kept in data only when translucent is true.
		if (!translucent) {
			buffer = null;
		}
		data = buffer;
	}

	public final void readFrom(SceneNode reader) {
		Glyph template = (Glyph) reader.readObject((short) -21, true, false);
		imgWidth = template.imgWidth;
		imgHeight = template.imgHeight;
		byte[] rawData = (byte[]) reader.readObject((short) 5, false, false);
		applyPixels(template, rawData);
		headerSprite = template;
	}

	private void applyPixels(Glyph template, byte[] pixels) {
		buildImage(template.data, pixels);
		// data is cleared after every rebuild, even when readCompactFrom had kept a buffer.
		data = null;
	}

	public final Image getImage() {
		return image;
	}
}
