/*
 * Puts commLink against a plain socket that plays the peer on a loopback port, checking both
 * directions of the length-prefixed framing and two failures: a negative length, and a send after
 * the peer has closed.
 */
package dalretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** commLink's framing: a 4-byte big-endian length, then the bytes; inputBuffer reads a block. */
public class CommLinkTest {

	@Test
	public void blockRoundTrip_negativeLengthRefused_readingPastABlockIsEOF_sendToClosedPeerThrows() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			commLink cl = new commLink(Integer.toString(server.getLocalPort()), true);
			try (Socket peer = server.accept()) {
				outputBuffer ob = new outputBuffer();
				ob.writeInt(7);
				ob.writeBytes("ab");
				cl.sendBlock(ob);
				// The buffer is emptied by the send, which lets the loop below reuse it for one
				// int each time.
				assertEquals(0, ob.size());
				DataInputStream in = new DataInputStream(peer.getInputStream());
				// 4 bytes for the int 7 plus 2 for "ab".
				assertEquals(6, in.readInt());
				byte[] payload = new byte[6];
				in.readFully(payload);
				assertArrayEquals(new byte[] { 0, 0, 0, 7, 'a', 'b' }, payload);

				DataOutputStream out = new DataOutputStream(peer.getOutputStream());
				// Length 5 covers the int 42 and the byte 'z'; the -1 that follows is read as the
				// next block's length.
				out.writeInt(5);
				out.writeInt(42);
				out.write('z');
				out.writeInt(-1);
				out.flush();

				inputBuffer ib = cl.receiveBlock();
				assertEquals(42, ib.readInt());
				byte[] rest = new byte[1];
				ib.readFully(rest);
				assertEquals('z', rest[0]);
				try {
					// The 5 bytes are used up by readInt and readFully, so another readInt runs
					// past the block.
					ib.readInt();
					fail("read past the block");
				} catch (EOFException expected) {
				}
				try {
					cl.receiveBlock();
					fail("negative length accepted");
				} catch (IOException expected) {
				}

				peer.close();
				try {
					// A send after the peer closes can still succeed locally until the reset comes
					// back, so it is retried up to 100 times, 10 ms apart.
					for (int i = 0; i < 100; i++) {
						ob.writeInt(i);
						cl.sendBlock(ob);
						Thread.sleep(10);
					}
					fail("a send to a closed peer was taken as sent");
				} catch (IOException expected) {
				}
			} finally {
				cl.close();
			}
		}
	}
}
