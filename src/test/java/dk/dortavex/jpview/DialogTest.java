/*
 * UI tests that drive a live viewer through ViewerHarness and check pages, titles, the open
 * document and dialog texts. A call that opens a dialog (a key, a menu item, or open with a locked
 * file) returns only after that dialog closes. So each test first schedules its dialog steps with
 * later, then makes the call, then checks what the steps collected.
 */
package dk.dortavex.jpview;

import static dk.dortavex.jpview.ViewerHarness.answerMessage;
import static dk.dortavex.jpview.ViewerHarness.canvas;
import static dk.dortavex.jpview.ViewerHarness.click;
import static dk.dortavex.jpview.ViewerHarness.key;
import static dk.dortavex.jpview.ViewerHarness.later;
import static dk.dortavex.jpview.ViewerHarness.menu;
import static dk.dortavex.jpview.ViewerHarness.open;
import static dk.dortavex.jpview.ViewerHarness.page;
import static dk.dortavex.jpview.ViewerHarness.resource;
import static dk.dortavex.jpview.ViewerHarness.shell;
import static dk.dortavex.jpview.ViewerHarness.texts;
import static dk.dortavex.jpview.ViewerHarness.type;
import static dk.dortavex.jpview.ViewerHarness.viewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.intarsys.pdf.pd.PDDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class DialogTest {

	/**
	 * The sample has three pages. "0" and "9" are outside it and "x" is not a number, so each one
	 * brings up a message and the view stays on page 0. "3" then turns to page index 2.
	 */
	@Test
	public void goToTurnsOnlyToAPageOfTheDocument() {
		open("sample.pdf");
		List<Boolean> answered = new ArrayList<Boolean>();
		later(() -> {
			Shell goTo = shell("Go To Page");
			for (String value : new String[] { "0", "9", "x" }) {
				type(goTo, value);
				AtomicBoolean answer = answerMessage();
				click(goTo, "OK");
				answered.add(answer.get());
				assertEquals(0, page());
			}
			type(goTo, "3");
			click(goTo, "OK");
		});
		key('g', SWT.CTRL);
		assertEquals(Arrays.asList(true, true, true), answered);
		assertEquals(2, page());
	}

	/**
	 * Reads every text shown in the properties dialog, then closes it so the menu call returns.
	 */
	private static List<String> properties() {
		List<String> shown = new ArrayList<String>();
		later(() -> {
			Shell properties = shell("Document Properties");
			shown.addAll(texts(properties));
			properties.close();
		});
		menu("P&roperties...");
		return shown;
	}

	/**
	 * After each OK the next answer is scheduled, because a refused password brings up another
	 * Password dialog. With no passwords left to try it clicks Cancel.
	 */
	private static void enterPasswords(String... passwords) {
		later(() -> {
			Shell dialog = shell("Password");
			if (passwords.length == 0) {
				click(dialog, "Cancel");
				return;
			}
			type(dialog, passwords[0]);
			click(dialog, "OK");
			if (passwords.length > 1) enterPasswords(Arrays.copyOfRange(passwords, 1, passwords.length));
		});
	}

	@Test
	public void propertiesShowTheDocumentAndItsSecurity() {
		open("sample.pdf");
		List<String> shown = properties();
		// Checks title, author, page count and the security line of an unprotected document.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Sample Title", "Test Author", "3", "No Security")));
		enterPasswords("user123");
		open("locked.pdf");
		shown = properties();
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Sample Title", "Password Security")));
	}

	@Test
	public void aProtectedDocumentOpensWithItsPasswordOnly() {
		open("sample.pdf");
		PDDocument sample = canvas().getDoc();
		// Cancelling the prompt must keep the same document object and the old window title.
		enterPasswords();
		viewer().open(resource("locked.pdf"));
		assertSame(sample, canvas().getDoc());
		assertEquals("JPview - sample.pdf", PdfViewer.SHELL.getText());
		// The first password is refused and the second is accepted, so the locked document opens
		// with its three pages.
		enterPasswords("wrong", "user123");
		viewer().open(resource("locked.pdf"));
		assertEquals("JPview - locked.pdf", PdfViewer.SHELL.getText());
		assertEquals(3, canvas().getNumPages());
	}

	@Test
	public void aboutOpensFromTheHelpMenu() {
		List<String> shown = new ArrayList<String>();
		later(() -> {
			Shell about = shell("About JPview");
			shown.addAll(texts(about));
			click(about, "Ok");
		});
		menu("&About...");
		// The second text in the About dialog carries the version line.
		assertTrue(shown.toString(), shown.get(1).startsWith("Version 1.1"));
	}
}
