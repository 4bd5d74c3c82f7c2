/*
 * Listens on port 4200 and hands each accepted socket to a new ClientConnection, which runs on its
 * own thread, then keeps it in a shared Vector. Connections call back into the lookup methods to
 * list everyone or only server-role peers, and they call removeConnection when they end.
 */
package app.server;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class Server implements Runnable {
	public static final int DEFAULT_PORT = 4200;

	private Thread acceptThread;
	private ServerSocket serverSocket;

	/**
	 * Holds ClientConnection objects; it is changed by the accept thread and read and changed by
	 * every connection thread.
	 */
	private Vector connections;

	public void run() {
		Socket clientSocket;
		ClientConnection client;

		System.out.println("Waiting for connections...");

		// Accepts forever; an exception on one accept is printed and the loop carries on.
		for (;;) {
			try {
				clientSocket = serverSocket.accept();

				client = new ClientConnection(this, clientSocket);
				connections.addElement(client);

				Thread.sleep(300);
			} catch (Exception e) {
				System.out
						.println("WARNING: Exception in main loop. Server might be unstable!\n"
								+ e.toString());
			}
		}
	}

	public void removeConnection(ClientConnection client) {
		for (int i = 0; i < connections.size(); i++) {
			ClientConnection connection = (ClientConnection) connections.elementAt(i);
			if (connection == client) {
				// The printed count is size minus one because the element is removed on the next
				// line.
				System.out.println(ClientConnection.ROLE_NAMES[connection.getRole()] + ' ' + connection.describe() + " dropped. " + (connections.size() - 1) + " connection(s).");
				connections.removeElementAt(i);
				return;
			}
		}
	}

	public String[] getClientNames() {
		// Returns null rather than an empty array when nobody is connected; ClientConnection sends
		// a count of 0 in that case.
		if (connections.size() == 0) {
			return null;
		} else {
			String[] names = new String[connections.size()];
			for (int i = 0; i < connections.size(); i++) {
				names[i] = ((ClientConnection) connections.elementAt(i)).describe();
			}
			
			return names;
		}
	}
	
	/**
	 * Keeps only connections whose role is ROLE_SERVER, and returns null when none match.
	 */
	public ClientConnection[] getServerConnections() {
		Vector temp = new Vector();
		for (int i = 0; i < connections.size(); i++) {
			ClientConnection c = (ClientConnection) connections.elementAt(i);
			if (c.getRole() == ClientConnection.ROLE_SERVER) {
				temp.addElement(c);
			}
		}
		
		if (temp.size() == 0) {
			return null;
		} else {
			ClientConnection[] arr = new ClientConnection[temp.size()];
			for (int i = 0; i < arr.length; i++) {
				arr[i] = (ClientConnection) temp.elementAt(i);
			}
			
			return arr;
		}		
	}
	
	public String[] getServerList() {
		Vector temp = new Vector();		
		for (int i = 0; i < connections.size(); i++) {
			ClientConnection clientConn = (ClientConnection) connections.elementAt(i);
			if (clientConn.getRole() == ClientConnection.ROLE_SERVER) {
				temp.addElement(clientConn.describe());
			}
		}
		
		if (temp.size() == 0) {
			return null;
		} else {
			String[] arr = new String[temp.size()];
			for (int i = 0; i < temp.size(); i++) {
				arr[i] = (String) temp.elementAt(i);
			}
			
			return arr;
		}		
	}

	public static void main(String[] args) {
		new Server();
	}

	public Server() {
		System.out.println("nwServer at port " + DEFAULT_PORT);
		try {
			serverSocket = new ServerSocket(DEFAULT_PORT);
		} catch (Exception e) {
			System.out.println("ERROR: Failed to initialize server socket");
			e.printStackTrace();
			// Without a bound socket the process exits with status 1 before the accept thread
			// starts.
			System.exit(1);
		}

		connections = new Vector();
		// The accept thread is not a daemon, so it keeps the JVM running after main returns.
		new Thread(this).start();
	}
}
