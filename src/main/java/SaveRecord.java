/*
 * A record either reads its given bytes forward from position, or, when made by create, collects
 * written bytes in a stream. toByteArray returns those written bytes, and the given data
 * otherwise. Ints go big-endian, four bytes each.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

/** A record of bytes: read from a resource or a record store, or written to be saved. */
public final class SaveRecord {

	private final byte[] data;
	private int position;
	private ByteArrayOutputStream out;

	SaveRecord(byte[] data) {
		this.data = data;
	}

	public static SaveRecord create() {
		SaveRecord record = new SaveRecord(new byte[0]);
		record.out = new ByteArrayOutputStream();
		return record;
	}

	public void writeBoolean(boolean value) {
		out.write(value ? 1 : 0);
	}

	public void writeInt(int value) {
		// write keeps only the low 8 bits, so 0x01020304 goes out as 1, 2, 3, 4.
		out.write(value >>> 24);
		out.write(value >>> 16);
		out.write(value >>> 8);
		out.write(value);
	}

	public int readUnsignedByte() throws IOException {
		// Reading past the end raises EOFException, not an index error.
		if (position >= data.length) {
			throw new EOFException();
		}
		return data[position++] & 255;
	}

	public boolean readBoolean() throws IOException {
		return readUnsignedByte() != 0;
	}

	public int readInt() throws IOException {
		return readUnsignedByte() << 24 | readUnsignedByte() << 16 | readUnsignedByte() << 8 | readUnsignedByte();
	}

	/** The next resource id the record names. */
	public int nextId() throws IOException {
		return readInt();
	}

	/**
	 * Counts the read data only, so a created record gives 0.
	 */
	public int size() {
		return data.length;
	}

	byte[] toByteArray() {
		return out != null ? out.toByteArray() : data;
	}
}
