package dalretec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a received block as big-endian ints and raw bytes; reading past its end throws
 * EOFException.
 */
final class inputBuffer {
	private DataInputStream dis;

	public inputBuffer(byte[] data) {
		dis = new DataInputStream(new ByteArrayInputStream(data));
	}

	public int readInt() throws IOException {
		return dis.readInt();
	}

	public void readFully(byte[] b) throws IOException {
		dis.readFully(b);
	}
}
