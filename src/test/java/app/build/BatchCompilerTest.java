/*
 * Runs BatchCompiler as a separate Java process over a script naming three project folders. Two of
 * them are copies of the demo data, each with its own mrgmake.ini targeting S or MAINMIDLET. The
 * test checks that the missing third folder is reported, that each existing folder gets its jar in
 * its own final folder, and that both builds log OK in the compile.log of the working folder.
 */
package app.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BatchCompilerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void compilesTheGroupOfEachProjectFolderInItsFolder() throws Exception {
		File dir = tmp.getRoot();
		String[] projects = { "one", "two" }, platforms = { "S", "MAINMIDLET" };
		for (int i = 0; i < projects.length; i++) {
			File project = new File(dir, projects[i]);
			CompileGroupTest.copy(CompileGroupTest.DEMO, project);
			Files.write(new File(project, "mrgmake.ini").toPath(), ("[DEMO]\nDISTVERSION D_DEFAULT\nAREAS C_EU\nC_EU "
					+ platforms[i] + "\nSINGLELANG EN\nEXTRAPARAMS STATUS_DEVELOPMENT\n").getBytes());
		}
		new File(dir, "tmp").mkdir();
		Files.write(new File(dir, "tmp/settings.dts").toPath(), ("TEMP=" + dir + "/tmp\n").getBytes());
		// The third entry, three, has no folder; it must produce the error line while the other
		// two still build.
		Files.write(new File(dir, "script.ini").toPath(), "# project folder, group\none demo\ntwo demo\nthree demo\n".getBytes());

		// The child JVM uses the class path that surefire sets, or the plain class path outside
		// surefire. stderr is merged into stdout so one read captures everything.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "app.build.BatchCompiler",
				CompileGroupTest.SHELL, "script.ini").directory(dir).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		assertTrue(out, out.contains("[ERROR] Target path ./three does not exist!"));
		assertTrue(new File(dir, "one/final/demo_S.jar").exists() && new File(dir, "two/final/demo_MainMidlet.jar").exists());
		assertEquals("[OK] S EN D_DEFAULT C_EU STATUS_DEVELOPMENT", logLine(dir, "S"));
		assertEquals("[OK] MAINMIDLET EN D_DEFAULT C_EU STATUS_DEVELOPMENT", logLine(dir, "MAINMIDLET"));
	}

	private static String logLine(File dir, String platform) throws Exception {
		String[] lines = new String(Files.readAllBytes(new File(dir, "compile.log").toPath())).split("\n");
		for (int i = 0; i < lines.length; i++) {
			// The platform must stand between spaces so that a short name such as S does not match
			// inside other words. Text before the first [ is dropped, and null is returned when no
			// line matches.
			if (lines[i].contains(" " + platform + " ")) return lines[i].substring(lines[i].indexOf('[')).trim();
		}
		return null;
	}
}
