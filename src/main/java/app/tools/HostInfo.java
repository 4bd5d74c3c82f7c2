/*
 * Prints the local host's name from InetAddress.getLocalHost, or the stack trace if the lookup
 * fails.
 */
package app.tools;

import java.io.IOException;
import java.net.InetAddress;

public class HostInfo {
	public static void main(String[] args) {
		try {
			InetAddress host = InetAddress.getLocalHost();
			System.out.println(host.getHostName());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
