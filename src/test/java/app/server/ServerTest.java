/*
 * Starts one Server for the class and talks to it over a local socket with one-byte commands. A
 * list answer is an int count followed by that many UTF strings, and a role command is followed by
 * an int.
 */
package app.server;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServerTest {
	@BeforeClass
	public static void start() {
		// Constructing the Server is the only start the tests make; they then connect on
		// DEFAULT_PORT.
		new Server();
	}

	private static String[] ask(DataOutputStream out, DataInputStream in, int cmd) throws Exception {
		out.write(cmd);
		out.flush();
		String[] names = new String[in.readInt()];
		for (int i = 0; i < names.length; i++) {
			names[i] = in.readUTF();
		}
		return names;
	}

	@Test
	public void listsConnectionsAndThoseWithServerRole() throws Exception {
		try (Socket a = new Socket("127.0.0.1", Server.DEFAULT_PORT);
				Socket b = new Socket("127.0.0.1", Server.DEFAULT_PORT)) {
			DataOutputStream out = new DataOutputStream(a.getOutputStream());
			DataInputStream in = new DataInputStream(a.getInputStream());
			// The pause gives the server time to register both sockets before the first list.
			Thread.sleep(800);
			// Both open sockets count as players, and neither has the server role yet.
			assertEquals(2, ask(out, in, ClientConnection.CMD_LIST_PLAYERS).length);
			assertEquals(0, ask(out, in, ClientConnection.CMD_LIST_SERVERS).length);

			out.write(ClientConnection.CMD_SET_ROLE);
			out.writeInt(7);
			out.flush();
			// Role 7 is not ROLE_SERVER, so the server list stays empty.
			assertEquals(0, ask(out, in, ClientConnection.CMD_LIST_SERVERS).length);

			out.write(ClientConnection.CMD_SET_ROLE);
			out.writeInt(ClientConnection.ROLE_SERVER);
			out.flush();
			String[] servers = ask(out, in, ClientConnection.CMD_LIST_SERVERS);
			assertEquals(1, servers.length);
			// The entry ends in ";" followed by the client's address, here the loopback one.
			assertEquals(true, servers[0].endsWith(";127.0.0.1"));
		}
	}
}
