/*
 * Stand-in for the debugger front end, the host program that starts dalretec and speaks to it;
 * the real front end is not part of this project. It knows no command ids or reply layouts.
 *
 *   java stubs/probe_client.java PORT
 *
 * It listens on PORT, accepts dalretec's connection and prints the start result. Each line of
 * standard input is one request: whole numbers go out as 4-byte big-endian ints and "quoted text"
 * as its bytes, all in one block (a 4-byte length, then the bytes); the next block received, the
 * reply, is printed. The line "wait" sends nothing and prints the next block, an event pushed
 * while the target runs. A block prints as its length, its whole 4-byte groups as ints and its
 * printable characters. At the end of its input it closes the connection; it ends when the
 * connection closes.
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

public class probe_client {

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("listening on port " + args[0]);
            Socket s = server.accept();
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());

            // Blocks are read and printed as they come, so that the end of the connection ends
            // this program; each printed block lets the next line of input go.
            Semaphore printed = new Semaphore(0);
            new Thread(() -> {
                try {
                    byte[] start = receive(in);
                    System.out.println("start result " + ByteBuffer.wrap(start).getShort() + "  " + show(start));
                    for (;;) {
                        printed.release();
                        System.out.println("< " + show(receive(in)));
                    }
                } catch (Exception e) {
                    System.out.println("connection closed");
                    System.exit(0);
                }
            }).start();

            BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
            String line;
            printed.acquire();
            while ((line = lines.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty())
                    continue;
                System.out.println("> " + line);
                if (!line.equals("wait")) {
                    byte[] request = request(line);
                    out.writeInt(request.length);
                    out.write(request);
                    out.flush();
                }
                printed.acquire();
            }
            s.close();
        }
    }

    /** Whole numbers as ints and "quoted text" as its bytes, in the order given. */
    static byte[] request(String line) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                int end = line.indexOf('"', i + 1);
                if (end < 0)
                    throw new IllegalArgumentException("unclosed quote in: " + line);
                data.write(line.substring(i + 1, end).getBytes());
                i = end + 1;
            } else {
                int end = i;
                while (end < line.length() && !Character.isWhitespace(line.charAt(end)))
                    end++;
                data.writeInt(Integer.parseInt(line.substring(i, end)));
                i = end;
            }
        }
        return bytes.toByteArray();
    }

    static byte[] receive(DataInputStream in) throws Exception {
        byte[] block = new byte[in.readInt()];
        in.readFully(block);
        return block;
    }

    /** For example "8: 0 26 | ......." for the reply 0 26. */
    static String show(byte[] block) {
        StringBuilder text = new StringBuilder(block.length + ":");
        ByteBuffer ints = ByteBuffer.wrap(block);
        while (ints.remaining() >= 4)
            text.append(' ').append(ints.getInt());
        text.append(" | ");
        for (byte b : block)
            text.append(b >= ' ' && b < 127 ? (char) b : '.');
        return text.toString();
    }
}
