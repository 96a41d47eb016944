/** A pack texture (type 6): a short table and the glyph it belongs to. */
public final class TextureRecord {
	public short[] data;
	public Glyph glyph;
}
