/*
 * Checks that Logger copes with a log path whose folder does not exist: with no assertion, the
 * test passes only if logging and closing do not throw.
 */
package app.imageexport;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void logsAndClosesWhenTheFileCannotBeOpened() {
		Logger logger = new Logger("test", new File(dir.getRoot(), "missing/test.log").getPath());
		logger.log("line");
		logger.close();
	}
}
