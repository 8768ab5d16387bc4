/*
 * Tests of text search and export on documents whose text has been extracted. The find test
 * scripts the Find dialog with later, opens it with Ctrl+F, and records the page after each step.
 * The highlight is measured by counting bluish pixels. Other tests write the text to a temporary
 * file or use extractors directly.
 */
package dk.dortavex.jpview;

import static dk.dortavex.jpview.ViewerHarness.answerMessage;
import static dk.dortavex.jpview.ViewerHarness.canvas;
import static dk.dortavex.jpview.ViewerHarness.click;
import static dk.dortavex.jpview.ViewerHarness.key;
import static dk.dortavex.jpview.ViewerHarness.later;
import static dk.dortavex.jpview.ViewerHarness.openWithText;
import static dk.dortavex.jpview.ViewerHarness.page;
import static dk.dortavex.jpview.ViewerHarness.pixels;
import static dk.dortavex.jpview.ViewerHarness.shell;
import static dk.dortavex.jpview.ViewerHarness.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.dortavex.jpview.text.JPodTextExtractor;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class FindTest {

	private static int highlighted() {
		// Counts pixels whose blue is more than 60 above their red, which picks out the blue
		// highlight laid over the page.
		return pixels(c -> c.blue > c.red + 60);
	}

	/**
	 * Going down, six presses give pages 0, 1, 1, 1, 2 and then wrap to 0. Going up from there
	 * wraps to page 2 and then reaches 1. With Match case, "FOX" is found on page 1. "zebra" and a
	 * blank needle each bring up a message instead.
	 */
	@Test
	public void findNextWalksTheMatchesAndHighlightsThem() {
		openWithText("sample.pdf");
		List<Integer> pages = new ArrayList<Integer>();
		List<Boolean> answered = new ArrayList<Boolean>();
		later(() -> {
			Shell find = shell("Find");
			type(find, "fox");
			for (int i = 0; i < 6; i++) {
				click(find, "&Find Next");
				pages.add(page());
			}
			assertTrue("highlight", highlighted() > 100);
			click(find, "&Up");
			for (int i = 0; i < 2; i++) {
				click(find, "&Find Next");
				pages.add(page());
			}
			click(find, "&Down");
			click(find, "Match &case");
			type(find, "FOX");
			click(find, "&Find Next");
			pages.add(page());
			for (String needle : new String[] { "zebra", "   " }) {
				type(find, needle);
				AtomicBoolean answer = answerMessage();
				click(find, "&Find Next");
				answered.add(answer.get());
			}
			find.close();
		});
		key('f', SWT.CTRL);
		assertEquals(Arrays.asList(0, 1, 1, 1, 2, 0, 2, 1, 1), pages);
		assertEquals("a word not there, and a blank one", Arrays.asList(true, true), answered);
		assertEquals("closing clears the highlight", 0, highlighted());
	}

	@Test
	public void theTextIsSavedPageByPage() throws Exception {
		openWithText("sample.pdf");
		File file = File.createTempFile("sample", ".txt");
		canvas().getText().writeText(file.getPath());
		// Pages are separated by form feeds. The three-page sample splits into four pieces.
		String[] pages = new String(Files.readAllBytes(file.toPath()), "UTF-8").split("\f");
		file.delete();
		assertEquals(4, pages.length);
		assertTrue(pages[0].startsWith("Alpha page one: the quick brown fox."));
		assertTrue(pages[0].contains("Write to someone@example.com today."));
		assertTrue(pages[1].contains("Beta page two, landscape."));
		assertTrue(pages[2].contains("Gamma page three."));
	}

	@Test
	public void ligaturesGiveTheirTwoLetters() throws Exception {
		openWithText("ligatures.pdf");
		File file = File.createTempFile("ligatures", ".txt");
		canvas().getText().writeText(file.getPath());
		String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		file.delete();
		// Each ligature in the file must come out as its separate letters.
		assertTrue(text, text.startsWith("Caesar OEuvre oeuvre AEther"));
	}

	/**
	 * Text added to one extractor must not appear in another.
	 */
	@Test
	public void eachExtractorKeepsItsOwnText() {
		JPodTextExtractor first = new JPodTextExtractor();
		JPodTextExtractor second = new JPodTextExtractor();
		first.addChar(new char[] { 'a' }, new Rectangle2D.Double());
		second.addChar(new char[] { 'b' }, new Rectangle2D.Double());
		first.createTextAndRects();
		assertEquals("a", first.getText());
	}
}
