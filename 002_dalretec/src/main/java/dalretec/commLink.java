/*
 * Carries length-prefixed binary blocks over one TCP socket. sendBlock writes a four-byte
 * big-endian length followed by an outputBuffer's bytes, and receiveBlock reads the same framing
 * back into an inputBuffer. Sends are serialized on the output stream and receives on the input
 * stream, so one thread may send while another receives. When enabled, timestamped log files and
 * debugIO hex dumps record each block.
 */
package dalretec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Calendar;

final class commLink {

	private Socket s;
	private OutputStream os;
	private DataOutputStream dos;
	private DataInputStream dis;
	public static boolean show_transactions = false;

	private static boolean log_transactions = false;
	private PrintWriter log_send_writer;
	private long log_send_count;
	private PrintWriter log_recv_writer;
	private long log_recv_count;

	public commLink(String port_str, boolean useLoopback) throws Exception {
		InetAddress local_addr = InetAddress.getLocalHost();
		int port = Integer.parseInt(port_str);

		if (useLoopback) {
			s = new Socket("127.0.0.1", port);
		} else {
			s = new Socket(local_addr, port);
		}
		s.setTcpNoDelay(true); // turns off Nagle...
		System.out.println("Socket created to address "
				+ s.getInetAddress().toString() + " port "
				+ Integer.toString(s.getPort()));

		os = s.getOutputStream();
		dos = new DataOutputStream(os);
		dis = new DataInputStream(s.getInputStream());

		// A log file that cannot be opened leaves its writer null, which log_time treats as "do
		// not log", so logging never makes the connection fail.
		if (log_transactions) {
			try {
				log_send_writer = new PrintWriter(new FileWriter("jpsend.out"),
						true);
			} catch (Exception e) {
				log_send_writer = null;
			}

			try {
				log_recv_writer = new PrintWriter(new FileWriter("jprecv.out"),
						true);
			} catch (Exception e) {
				log_recv_writer = null;
			}

			log_send_count = 0;
			log_recv_count = 0;
		}
	}

	public void sendBlock(outputBuffer ob) throws IOException {
		synchronized (os) {
			if (log_transactions) {
				log_send_count++;
				log_time(log_send_writer, "send " + log_send_count + " size: "
						+ ob.size());
			}

			if (show_transactions)
				show_bytes("Sending", ob.getBytes());

			try {
				// The receiver reads this length first with readInt, so the prefix must come
				// before the data and equal ob.size(), or the framing of every later block is
				// lost.
				dos.writeInt(ob.size()); // write the length of the data of the
				// out going buffer at first
				dos.flush();
				ob.writeTo(os);
				os.flush();
			} catch (Exception e) {
				debugIO.debugException(e);
				// The caller learns that the block was not sent.
				throw e;
			}
		}
	} // sendBlock

	public inputBuffer receiveBlock() throws IOException {
		synchronized (dis) {
			int length = dis.readInt(); // read the size of incoming buffer at first
			// A negative length would reach the ByteArrayOutputStream constructor in read_block as
			// a negative capacity and throw IllegalArgumentException, so it is turned into an
			// IOException here.
			if (length < 0) {
				throw new IOException("Invalid block length: " + length);
			}
			// read the incoming buffer data in chunks as it arrives
			byte[] data = read_block(dis, length);

			if (log_transactions) {
				log_recv_count++;
				log_time(log_recv_writer, "recv " + log_recv_count
						+ " size: " + length);
			}

			if (show_transactions)
				show_bytes("Received", data);

			return new inputBuffer(data);
		}
	} // receiveBlock

	/**
	 * Loops because read may return fewer bytes than asked; for a length of 20000 it reads at most
	 * 8192, then 8192, then 3616. A stream that ends early throws EOFException, and a length of
	 * zero returns an empty array without reading.
	 */
	private static byte[] read_block(DataInputStream in, int length)
			throws IOException {
		final int chunk_size = 8192;
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(
				length, chunk_size));
		byte[] chunk = new byte[chunk_size];
		int remaining = length;

		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk_size));
			if (n < 0)
				throw new EOFException();
			bos.write(chunk, 0, n);
			remaining -= n;
		}

		return bos.toByteArray();
	}

	public void close() {
		try {
			s.close();
		} catch (Exception e) {
			debugIO.debugException(e);
		}
	}

	/**
	 * Writes "HH:MM:SS:mmm - msg"; for example, 9:05:03 and 7 ms becomes "09:05:03:007". A null
	 * writer is ignored and a null msg prints the time alone.
	 */
	public void log_time(PrintWriter logger, String msg) {
		if (logger != null) {
			Calendar now = Calendar.getInstance();

			String datetime = format_value(now.get(Calendar.HOUR_OF_DAY), 2)
					+ ":" + format_value(now.get(Calendar.MINUTE), 2) + ":"
					+ format_value(now.get(Calendar.SECOND), 2) + ":"
					+ format_value(now.get(Calendar.MILLISECOND), 3);

			if (msg != null)
				logger.println(datetime + " - " + msg);
			else
				logger.println(datetime);
		}
	}

	private static String format_value(int the_int, int length) {
		return zero_pad(Integer.toString(the_int), length);
	}

	private static String format_hex(int the_int, int length) {
		return zero_pad(Integer.toHexString(the_int).toUpperCase(), length);
	}

	/**
	 * Left-pads with zeros up to length, returning a value that is already that long or longer
	 * unchanged; the padding can be at most 16, the size of the zero string.
	 */
	private static String zero_pad(String value, int length) {
		int len = value.length();

		if (len < length) {
			value = "0000000000000000".substring(0, length - len) + value;
		}

		return value;
	}

	/**
	 * Prints a header with the size in decimal and as eight hex digits, then rows of 16 bytes as
	 * hex in groups of four, followed by an ASCII column between bars. A 20-byte block gives one
	 * full row and one 4-byte row padded with spaces.
	 */
	private static void show_bytes(String label, byte values[]) {
		debugIO.debug("");
		debugIO.debug(label + ": " + values.length + " ["
				+ format_hex(values.length, 8) + "]");

		String line;
		final int bytes_per_row = 16;
		int offset = 0;
		int remaining = values.length;
		int bytes_in_line;
		int cnt;

		while (remaining > 0) {
			line = "   ";

			bytes_in_line = (remaining > bytes_per_row) ? bytes_per_row
					: remaining;

			for (cnt = 0; cnt < bytes_per_row; ++cnt) {
				if (cnt > 0 && (cnt % 4) == 0)
					line += "  ";

				if (cnt < bytes_in_line) {
					line += format_hex(values[offset + cnt] & 0xFF, 2);
				} else {
					line += "  ";
				}
			}

			line += "   |";

			for (cnt = 0; cnt < bytes_per_row; ++cnt) {
				if (cnt < bytes_in_line) {
					// Java bytes are signed, so values 0x80 and above are negative and fail the
					// first test; like control characters below space, they show as ".".
					if (values[offset + cnt] >= ' '
							&& values[offset + cnt] <= 127) {
						line += (char) values[offset + cnt];
					} else {
						line += ".";
					}
				} else {
					line += " ";
				}

			}

			line += "|";

			debugIO.debug(line);

			remaining -= bytes_in_line;
			offset += bytes_in_line;
		}
	}

} // commLink
