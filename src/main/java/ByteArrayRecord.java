/** A string of bytes: pack texts, names, record names and the text box's contents. */
public final class ByteArrayRecord {
	public byte[] data;

	public ByteArrayRecord() {
		data = new byte[0];
	}

	public ByteArrayRecord(byte[] data) {
		this.data = data;
	}

	public ByteArrayRecord(ByteArrayRecord other) {
		// Copies Body.lengthOf(other.data) bytes from the start into a fresh array, so later
		// writes to other's array do not reach this record.
		this(other, 0, Body.lengthOf(other.data));
	}

	public ByteArrayRecord(ByteArrayRecord source, int offset, int length) {
		data = new byte[length];
		System.arraycopy(source.data, offset, data, 0, length);
	}

	public ByteArrayRecord(int number) {
		data = Integer.toString(number).getBytes();
	}

	/**
	 * Shares the given array rather than copying it; returns this so the call can be chained.
	 */
	public final ByteArrayRecord wrap(byte[] bytes) {
		data = bytes;
		return this;
	}

	public final void setData(ByteArrayRecord other) {
		data = new ByteArrayRecord(other).data;
	}

	public final void append(byte[] more) {
		insert(data.length, more, more.length);
	}

	// Inserts one byte before index
	public final void setAt(int index, byte value) {
		insert(index, new byte[] { value }, 1);
	}

	public final void remove(int index, int count) {
		// Drops count bytes starting at index; index + count must not exceed the length. For
		// example, "abcde" with remove(1, 2) keeps "a", then copies "de" from index 3, giving
		// "ade".
		byte[] rest = new byte[data.length - count];
		System.arraycopy(data, 0, rest, 0, index);
		System.arraycopy(data, index + count, rest, index, rest.length - index);
		data = rest;
	}

	public final ByteArrayRecord substring(int from, int to) {
		// The end index is exclusive, so substring(1, 3) of "abcd" gives "bc".
		return new ByteArrayRecord(this, from, to - from);
	}

	public final boolean sameAs(ByteArrayRecord other) {
		if (other.data.length != data.length) {
			return false;
		}
		for (int i = 0; i < data.length; i++) {
			if (other.data[i] != data[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a new array on each call, so every append or setAt copies the whole record.
	 */
	private void insert(int index, byte[] bytes, int count) {
		byte[] grown = new byte[data.length + count];
		System.arraycopy(data, 0, grown, 0, index);
		System.arraycopy(bytes, 0, grown, index, count);
		System.arraycopy(data, index, grown, index + count, data.length - index);
		data = grown;
	}
}
