/*
 * Collects typed values in an in-memory byte array through a DataOutputStream, so a whole message
 * can be sized, copied or sent to a stream at once. Writes pass through dos into baos, while size,
 * reset, writeTo and getBytes act on baos directly.
 */
package dalretec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers output in memory until it is written to a stream
 */
final class outputBuffer implements DataOutput  {
	/**
	 * dos wraps baos, so every write lands in the array that size and writeTo read.
	 */
	private DataOutputStream dos;
	private ByteArrayOutputStream baos;

	public outputBuffer() {
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		}

	/**
	 * size only sets the starting capacity; the array still grows past it.
	 */
	public outputBuffer(int size) {
		baos = new ByteArrayOutputStream(size);
		dos = new DataOutputStream(baos);
		}

	public void write(int v) throws IOException {
		dos.write(v);
	}

	public void write(byte[] b) throws IOException {
		dos.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		dos.write(b,off,len);
	}

	public void writeBoolean(boolean v) throws IOException {
		dos.writeBoolean(v);
	}

	public void writeByte(int v) throws IOException {
		dos.writeByte(v);
	}

	public void writeBytes(String s) throws IOException {
		dos.writeBytes(s);
	}

	public void writeChar(int v) throws IOException {
		dos.writeChar(v);
	}

	public void writeChars(String s) throws IOException {
		dos.writeChars(s);
	}

	public void writeDouble(double v) throws IOException {
		dos.writeDouble(v);
	}

	public void writeFloat(float v) throws IOException {
		dos.writeFloat(v);
	}

	public void writeInt(int v) throws IOException {
		dos.writeInt(v);
	}

	public void writeLong(long v) throws IOException {
		dos.writeLong(v);
	}

	public void writeShort(int v) throws IOException {
		dos.writeShort(v);
	}

	public void writeUTF(String str) throws IOException {
		dos.writeUTF(str);
	}

	/**
	 * Each event takes six big-endian 4-byte ints, 24 bytes, in this order.
	 */
	public void writeEvent(event e) throws IOException {
		writeInt(e.code);
		writeInt(e.debugee);
		writeInt(e.thread);
		writeInt(e.pc);
		writeInt(e.data1);
		writeInt(e.data2);
	}

	public void reset() {
		baos.reset();
	}

	public int size() {
		return baos.size();
	}

	// writes the buffered bytes to the stream and empties the buffer
	public void writeTo(OutputStream os) throws IOException {
		baos.writeTo(os);
		// If writeTo throws, this reset is skipped and the bytes stay buffered.
		baos.reset();
	}

	/**
	 * Returns a copy, so later writes or reset leave it unchanged.
	 */
	public byte[] getBytes() {
		return baos.toByteArray();
	}
}
