/*
 * Runs HostInfo.main with System.out captured and expects it to print only the local host name.
 */
package app.tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;

import org.junit.Test;

public class HostInfoTest {
	@Test
	public void printsHostName() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			HostInfo.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// trim drops the line ending, and the expected name is also taken from InetAddress.
		assertEquals(InetAddress.getLocalHost().getHostName(), out.toString().trim());
	}
}
