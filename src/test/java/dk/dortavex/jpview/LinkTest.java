/*
 * Checks that sample.pdf's links are found under their text with the page unturned and turned by
 * 90, and that hovering over and pressing a link act on it. The at method maps a page point to the
 * canvas, and link asks the canvas what lies there.
 */
package dk.dortavex.jpview;

import static dk.dortavex.jpview.ViewerHarness.canvas;
import static dk.dortavex.jpview.ViewerHarness.key;
import static dk.dortavex.jpview.ViewerHarness.mouse;
import static dk.dortavex.jpview.ViewerHarness.openWithText;
import static dk.dortavex.jpview.ViewerHarness.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dk.dortavex.jpview.text.PdfURI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.junit.Test;

public class LinkTest {

	/**
	 * The canvas point over a point of page 1 (612 x 792) at the default size, turned by 0 or 90.
	 */
	private static Point at(int x, int y, boolean turned) {
		Rectangle area = canvas().getClientArea();
		int width = canvas().getHorizontalBar().getMaximum();
		int height = canvas().getVerticalBar().getMaximum();
		// Page y runs up and image y runs down, so unturned (150, 688) lands at (150, 104) on the
		// image; turned, the axes swap to (688, 150).
		Point onImage = turned ? new Point(y, x) : new Point(x, 792 - y);
		// The image is centred in the client area, so with an area 800 wide and a bar maximum of
		// 612 the image starts at 94, and x 150 lands at 244.
		return new Point((area.width - width) / 2 + onImage.x, (area.height - height) / 2 + onImage.y);
	}

	private static PdfURI link(int x, int y, boolean turned) {
		Point p = at(x, y, turned);
		return canvas().getMouseOverURI(p.x, p.y);
	}

	@Test
	public void linksLieUnderTheirTextTurnedOrNot() {
		openWithText("sample.pdf");
		for (boolean turned : new boolean[] { false, true }) {
			PdfURI web = link(150, 688, turned);
			assertEquals(0, web.type);
			assertEquals("http://www.example.org/docs", web.uri);
			PdfURI mail = link(180, 670, turned);
			assertEquals(1, mail.type);
			assertEquals("mailto:someone@example.com", mail.uri);
			PdfURI href = link(100, 650, turned);
			assertEquals(2, href.type);
			assertEquals(2, href.destPage);
			assertNull(link(400, 300, turned));
			// This turns the page by 90 before the second pass; the turn after that pass is never
			// read.
			key('+', SWT.CTRL | SWT.SHIFT);
		}
	}

	@Test
	public void pointingAndPressingFollowTheLinks() {
		openWithText("sample.pdf");
		Point web = at(150, 688, false);
		mouse(SWT.MouseMove, web.x, web.y, 0, 0);
		assertEquals(PdfViewer.CURSOR_HAND_POINTER, canvas().getCursor());
		assertEquals("http://www.example.org/docs", canvas().getToolTipText());
		mouse(SWT.MouseMove, 400, 100, 0, 0);
		assertEquals(PdfViewer.CURSOR_HAND, canvas().getCursor());
		assertNull(canvas().getToolTipText());
		Point href = at(100, 650, false);
		mouse(SWT.MouseMove, href.x, href.y, 0, 0);
		mouse(SWT.MouseDown, href.x, href.y, 1, 0);
		mouse(SWT.MouseUp, href.x, href.y, 1, 0);
		// Page indices count from zero, as destPage does in the first test.
		assertEquals(2, page());
	}
}
