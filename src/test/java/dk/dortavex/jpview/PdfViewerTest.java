/*
 * Drives the viewer on a three-page sample with simulated keys, wheel and mouse events, then reads
 * the page index, the scroll bars, the cursor, the shell and the screen pixels. Bar maxima give
 * the drawn page size in pixels, so 612 is the 612-point page at scale 1.
 */
package dk.dortavex.jpview;

import static dk.dortavex.jpview.ViewerHarness.answerMessage;
import static dk.dortavex.jpview.ViewerHarness.canvas;
import static dk.dortavex.jpview.ViewerHarness.key;
import static dk.dortavex.jpview.ViewerHarness.mouse;
import static dk.dortavex.jpview.ViewerHarness.open;
import static dk.dortavex.jpview.ViewerHarness.page;
import static dk.dortavex.jpview.ViewerHarness.pixels;
import static dk.dortavex.jpview.ViewerHarness.resource;
import static dk.dortavex.jpview.ViewerHarness.viewer;
import static dk.dortavex.jpview.ViewerHarness.wheel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.ScrollBar;
import org.junit.Test;

public class PdfViewerTest {

	@Test
	public void opensTheDocumentOnItsFirstPage() {
		open("sample.pdf");
		assertEquals(3, canvas().getNumPages());
		assertEquals(0, page());
		assertEquals("JPview - sample.pdf", PdfViewer.SHELL.getText());
		// Near-white pixels are the paper, near-black ones the text, and grey ones with equal red
		// and blue between 100 and 160 are the background.
		assertTrue("paper", pixels(c -> (c.red > 250) && (c.green > 250) && (c.blue > 250)) > 400000);
		assertTrue("text", pixels(c -> (c.red < 60) && (c.green < 60) && (c.blue < 60)) > 500);
		assertTrue("background", pixels(c -> (c.red == c.blue) && (c.red > 100) && (c.red < 160)) > 10000);
	}

	@Test
	public void keysAndTheWheelTurnPages() {
		open("sample.pdf");
		// Each pair is a key and the page it leaves the viewer on. PAGE_DOWN on the last page
		// stays on 2, ARROW_UP on page 0 stays on 0, and the loop ends on page 1.
		int[][] steps = { { SWT.PAGE_DOWN, 1 }, { ' ', 2 }, { SWT.PAGE_DOWN, 2 }, { SWT.HOME, 0 }, { SWT.END, 2 },
				{ SWT.BS, 1 }, { SWT.ARROW_UP, 0 }, { SWT.ARROW_UP, 0 }, { SWT.ARROW_DOWN, 1 },
				{ SWT.ARROW_RIGHT, 2 }, { SWT.ARROW_LEFT, 1 }, { SWT.CR, 2 }, { SWT.PAGE_UP, 1 } };
		for (int[] step : steps) {
			key(step[0]);
			assertEquals("after key " + step[0], step[1], page());
		}
		// A negative wheel count turns forward.
		wheel(-3);
		assertEquals(2, page());
		wheel(3);
		wheel(3);
		assertEquals(0, page());
	}

	@Test
	public void aScrolledPageDragsAndTurnsOnlyAtItsEnds() {
		open("sample.pdf");
		// Two zoom steps make the page taller than the window, so the arrow keys and the wheel
		// scroll within the page instead of turning it.
		key('+', SWT.CTRL);
		key('+', SWT.CTRL);
		ScrollBar bar = canvas().getVerticalBar();
		assertTrue(bar.isEnabled());
		key(SWT.ARROW_DOWN);
		assertEquals(0, page());
		assertTrue(bar.getSelection() > 0);
		wheel(3);
		assertEquals(0, page());
		int top = bar.getSelection();
		mouse(SWT.MouseDown, 300, 300, 1, 0);
		assertEquals(PdfViewer.CURSOR_HAND_CLOSED, canvas().getCursor());
		mouse(SWT.MouseMove, 300, 250, 0, 0);
		mouse(SWT.MouseUp, 300, 250, 1, 0);
		assertEquals("dragging up scrolls down", top + 50, bar.getSelection());
		assertEquals(PdfViewer.CURSOR_HAND, canvas().getCursor());
		// At the bottom of page 0, a step down turns to page 1 at its top. At that top, a wheel
		// step up returns to page 0 at its bottom, where selection plus thumb reaches the maximum.
		bar.setSelection(bar.getMaximum());
		key(SWT.ARROW_DOWN);
		assertEquals("the bottom goes on to the next page", 1, page());
		assertEquals(0, bar.getSelection());
		wheel(3);
		assertEquals("the top goes back to the previous page", 0, page());
		assertEquals(bar.getMaximum(), bar.getSelection() + bar.getThumb());
		wheel(-3);
		assertEquals(1, page());
	}

	@Test
	public void zoomChangesTheScale() {
		open("sample.pdf");
		ScrollBar width = canvas().getHorizontalBar();
		assertEquals(612, width.getMaximum());
		key('+', SWT.CTRL);
		// 765 is 612 * 1.25 and 459 is 612 * 0.75; Ctrl with a negative wheel count zooms out one
		// step.
		assertEquals(765, width.getMaximum());
		mouse(SWT.MouseWheel, 0, 0, -3, SWT.CTRL);
		assertEquals(612, width.getMaximum());
		key('-', SWT.CTRL);
		assertEquals(459, width.getMaximum());
		// Ctrl 3 fits the width and Ctrl 4 fits the height, each within 20 pixels. The area read
		// here also gives the centre used for the double clicks.
		key('3', SWT.CTRL);
		Rectangle area = canvas().getClientArea();
		assertEquals(area.width, width.getMaximum(), 20);
		key('4', SWT.CTRL);
		assertEquals(canvas().getClientArea().height, canvas().getVerticalBar().getMaximum(), 20);
		key('2', SWT.CTRL);
		// Ctrl 2 gives a quarter of 612.
		assertEquals(153, width.getMaximum());
		mouse(SWT.MouseDoubleClick, area.width / 2, area.height / 2, 1, 0);
		assertEquals(612, width.getMaximum());
		key('+', SWT.CTRL);
		mouse(SWT.MouseDoubleClick, area.width / 2, area.height / 2, 1, 0);
		assertEquals("only the thumbnail restores", 765, width.getMaximum());
		key('1', SWT.CTRL);
		assertEquals(612, width.getMaximum());
	}

	@Test
	public void rotationTurnsThePage() {
		open("sample.pdf");
		// Each triple is a key followed by the expected horizontal and vertical maxima. Every turn
		// swaps 612 and 792, and the last '-' turns the page past unturned.
		int[][] steps = { { '+', 792, 612 }, { '+', 612, 792 }, { '-', 792, 612 }, { '-', 612, 792 }, { '-', 792, 612 } };
		for (int[] step : steps) {
			key(step[0], SWT.CTRL | SWT.SHIFT);
			assertEquals(step[1], canvas().getHorizontalBar().getMaximum());
			assertEquals(step[2], canvas().getVerticalBar().getMaximum());
		}
		open("sample.pdf");
		assertEquals("a new document starts unturned", 612, canvas().getHorizontalBar().getMaximum());
	}

	@Test
	public void aFileThatCannotBeOpenedLeavesTheViewerUsable() {
		open("sample.pdf");
		// The second name resolves to a file that is not a PDF. Each failed open shows a message
		// box, which a timer answers, and the loaded document and title stay as they were.
		for (String name : new String[] { "missing.pdf", "../../../pom.xml" }) {
			AtomicBoolean answered = answerMessage();
			viewer().open(resource(name));
			assertTrue("message for " + name, answered.get());
			assertEquals("JPview - sample.pdf", PdfViewer.SHELL.getText());
		}
		key(SWT.PAGE_DOWN);
		assertEquals(1, page());
	}

	@Test
	public void fullScreenHidesTheMenuBar() {
		open("sample.pdf");
		// Ctrl+L toggles full screen, so pressing it twice leaves full screen off.
		key('l', SWT.CTRL);
		assertTrue(viewer().isFullScreenMode());
		assertNull(PdfViewer.SHELL.getMenuBar());
		key(SWT.ESC);
		assertFalse(viewer().isFullScreenMode());
		assertNotNull(PdfViewer.SHELL.getMenuBar());
		key('l', SWT.CTRL);
		key('l', SWT.CTRL);
		assertFalse(viewer().isFullScreenMode());
	}
}
