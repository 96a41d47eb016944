/** A stream of big-endian bytes, shorts and ints: what a save record is read from and written to. */
public interface DataStream {
	byte readByte();

	short readShort();

	int readInt();

	void writeByte(byte value);

	void writeShort(short value);

	void writeInt(int value);
}
