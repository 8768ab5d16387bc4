/*
 * Checks that File > Exit ends the whole program: a separate JVM runs the viewer on the sample
 * document, chooses Exit, and must end with exit code 0 within a minute.
 */
package dk.dortavex.jpview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ExitTest {

	/**
	 * Runs in a JVM of its own: starts the program on a document and chooses File > Exit.
	 */
	public static void main(String[] args) {
		// The timer is queued before main starts its event loop, so it fires once the window is
		// running.
		PdfViewer.DISPLAY.timerExec(3000, () -> ViewerHarness.menu("E&xit"));
		PdfViewer.main(args);
	}

	@Test
	public void exitEndsTheProgram() throws Exception {
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// The child gets the same home folder and class path, so it reads the same settings file
		// and classes.
		Process process = new ProcessBuilder(java, "-Duser.home=" + System.getProperty("user.home"), "-cp",
				System.getProperty("java.class.path"), ExitTest.class.getName(),
				ViewerHarness.resource("sample.pdf")).inheritIO().start();
		try {
			assertTrue("the program ended", process.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, process.exitValue());
		} finally {
			// Kills the child if it is still running, for example after a timeout.
			process.destroyForcibly();
		}
	}
}
