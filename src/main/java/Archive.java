import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Animation frames from a resource: a count byte, then for each frame a part-count byte (0 for an
 * empty frame) and four shorts a part.
 */
public final class Archive {

	private final FrameData[] entries;

	public Archive(int resId, boolean shadow) throws IOException {
		byte[] data = Assets.loadData(resId);
		if (data == null) {
			throw new IOException("no resource " + resId);
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// Both counts are unsigned bytes, so an archive holds at most 255 frames of at most 255
		// parts.
		entries = new FrameData[in.readUnsignedByte()];
		for (int i = 0; i < entries.length; i++) {
			int parts = in.readUnsignedByte();
			// A frame with 0 parts stays null, and isEmpty reports it.
			if (parts > 0) {
				int[][] frames = new int[parts][4];
				for (int p = 0; p < parts; p++) {
					for (int k = 0; k < 4; k++) {
						// The shorts are signed, so part offsets may be negative.
						frames[p][k] = in.readShort();
					}
				}
				entries[i] = new FrameData(frames);
			}
		}
	}

	public int entryCount() {
		return entries.length;
	}

	public boolean isEmpty(int index) {
		return entries[index] == null;
	}

	public FrameData frame(int index) {
		return entries[index];
	}
}
