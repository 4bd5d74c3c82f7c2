/*
 * Serves one accepted socket on its own thread. The loop polls for a one-byte command. It answers
 * the two list requests by writing an int count followed by UTF strings taken from the shared
 * Server, and it changes the connection's role. The loop ends after 45 seconds with no command or
 * on the fifth caught exception; the connection then removes itself from the Server and closes the
 * socket. The constructor opens the streams and starts the thread, so a connection is live as soon
 * as it is built.
 */
package app.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class ClientConnection implements Runnable {
	/**
	 * Inactivity limit: 45 * 1000 = 45000 ms since the last command byte ends the loop.
	 */
	public static final long timeoutMillis = 45L * 1000L;

	public static final int CMD_LIST_PLAYERS = 1;
	public static final int CMD_LIST_SERVERS = 2;
	public static final int CMD_SET_ROLE = 3;
	public static final int CMD_UNUSED_4 = 4;
	public static final int CMD_UNUSED_5 = 5;

	/**
	 * Indexed by role value, so ROLE_CLIENT (0) and ROLE_SERVER (1) must stay valid indexes;
	 * CMD_SET_ROLE rejects anything outside 0 to length - 1.
	 */
	public static final String[] ROLE_NAMES = new String[] { "CLIENT", "SERVER" };
	public static int ROLE_CLIENT = 0;
	public static int ROLE_SERVER = 1;

	private static final int MAX_ERRORS = 5;

	private Object lock;
	/**
	 * Doubles as the run flag: the loop keeps going while this is non-null.
	 */
	private Thread thread;

	private Server server;
	private Socket socket;
	private DataInputStream input;
	private DataOutputStream output;

	private String hostName;
	private String hostAddress;
	private int role;

	private int errorCount;
	private int pendingCommand;
	private long lastActivity;

	public void run() {
		lastActivity = System.currentTimeMillis();

		while (thread != null) {
			if ((System.currentTimeMillis() - lastActivity) < timeoutMillis) {
				try {
					// Polls instead of blocking, so the timeout check above runs about every 200
					// ms even when the peer sends nothing.
					if (input.available() > 0) {
						int cmd = input.read();
						lastActivity = System.currentTimeMillis();

						switch (cmd) {
						case CMD_LIST_PLAYERS:
							System.out.println("client wants to know players");
							{
								String[] names = server.getClientNames();
								if (names != null) {
									output.writeInt(names.length);
									for (int i = 0; i < names.length; i++) {
										output.writeUTF(names[i]);
									}
								} else {
									output.writeInt(0);
								}
							}
							break;
						case CMD_LIST_SERVERS:
							System.out
									.println("client wants server list");
							{
								String[] names = server.getServerList();
								if (names != null) {
									output.writeInt(names.length);
									for (int i = 0; i < names.length; i++) {
										output.writeUTF(names[i]);
									}
								} else {
									output.writeInt(0);
								}
							}
							break;
						case CMD_SET_ROLE:
							{
								// The role travels as a 4-byte int right after the command byte;
								// an out-of-range value throws and counts as one error.
								int newRole = input.readInt();
								if (newRole < 0 || newRole >= ROLE_NAMES.length) {
									throw new IOException("invalid role " + newRole);
								}
								role = newRole;
							}
							System.out.println("  " + hostAddress + " set as "
									+ ROLE_NAMES[role]);
							break;
						default:
							break;
						}
					}

					Thread.sleep(200);
				} catch (Exception e) {
					System.out.println("  *** warning: corrupted data transfer");
					errorCount++;
					// The check uses ==, so the loop stops at exactly the fifth error; the count
					// is not reset by later good commands.
					if (errorCount == MAX_ERRORS) {
						thread = null;
						System.out.println("  killing socket due to errors");
					}
				}
			} else {
				break;
			}
		}

		// Runs on both timeout and error exit, so the Server's list drops this connection either
		// way.
		server.removeConnection(this);

		try {
			socket.close();
		} catch (Exception e) {
			System.out.println("  *** warning: couldn't close socket");
		}
	}

	public int getRole() {
		return role;
	}

	public String describe() {
		return hostName + ';' + hostAddress;
	}

	private final void resetState() {
		lock = new Object();

		role = ROLE_CLIENT;

		errorCount = 0;
		pendingCommand = -1;
		lastActivity = 0;
	}

	public ClientConnection(Server server, Socket socket) throws Exception {
		resetState();

		this.server = server;
		this.socket = socket;
		this.input = new DataInputStream(socket.getInputStream());
		this.output = new DataOutputStream(socket.getOutputStream());
		this.hostName = socket.getInetAddress().getHostName();
		this.hostAddress = socket.getInetAddress().getHostAddress();

		thread = new Thread(this);
		thread.start();

		System.out.println("  new " + ROLE_NAMES[role] + " connection: "
				+ hostAddress + " (" + hostName + ')');
	}
}
