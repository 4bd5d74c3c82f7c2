/*
 * Runs TokenMap.main with System.out captured and expects the single line PLAT_10x10, then checks
 * that getFieldValues holds nine names including KEY_PLATFORM.
 */
package app.imageexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TokenMapTest {
	@Test
	public void substitutesTokensAndKnowsTheKeyNames() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			TokenMap.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("PLAT_10x10", out.toString().trim());
		assertEquals(9, new TokenMap().getFieldValues().size());
		assertTrue(new TokenMap().getFieldValues().contains(TokenMap.KEY_PLATFORM));
	}
}
