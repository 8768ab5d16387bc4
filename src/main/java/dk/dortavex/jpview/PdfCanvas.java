package dk.dortavex.jpview;

import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDPage;

import dk.dortavex.jpview.print.PdfPrintWorker;
import dk.dortavex.jpview.text.PdfSearchResult;
import dk.dortavex.jpview.text.PdfText;
import dk.dortavex.jpview.text.PdfURI;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * Shows the current page of the open document centred on a grey background, with scroll bars when
 * the page is larger than the view. The page is rendered once per page, scale and rotation.
 */
public final class PdfCanvas extends Canvas {
	/**
	 * The pages of the open document. The print worker reads this one instance, so a new document
	 * replaces its contents, never the instance.
	 */
	public static final PdfPageArray PAGE_ARRAY = new PdfPageArray();

	/**
	 * Zoom steps; the first is the thumbnail size and 1.0 shows a point as one pixel.
	 */
	private static final double[] SCALES = { 0.25, 0.5, 0.75, 1.0, 1.25, 1.5, 2.0, 3.0, 4.0 };
	private static final double SCALE_DEFAULT = 1.0;
	/**
	 * Pixels scrolled by an arrow key.
	 */
	private static final int STEP = 40;

	private final Color background = getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
	private final Color highlight = getDisplay().getSystemColor(SWT.COLOR_BLUE);
	private final ScrollBar hBar = getHorizontalBar();
	private final ScrollBar vBar = getVerticalBar();

	private PDDocument doc;
	private PdfText text;
	private int currentPage;
	private double scale = SCALE_DEFAULT;
	/**
	 * Degrees clockwise on top of the page's own /Rotate: 0, 90, 180 or 270.
	 */
	private int rotation;
	/**
	 * The current page rendered at scale and rotation; null until it is needed again.
	 */
	private Image image;
	/**
	 * The highlighted match of the last search, null when none.
	 */
	private PdfSearchResult searchResult;

	public PdfCanvas(Composite parent) {
		super(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
		addListener(SWT.Paint, e -> paint(e.gc));
		addListener(SWT.Resize, e -> updateScrollBars());
		addListener(SWT.Dispose, e -> flush());
		hBar.addListener(SWT.Selection, e -> redraw());
		vBar.addListener(SWT.Selection, e -> redraw());
		updateScrollBars();
	}

	/**
	 * Shows the first page of a newly opened document at the default size and rotation. The
	 * caller closes the previous one.
	 */
	public void setDocument(PDDocument doc) {
		List<PdfPage> pages = new ArrayList<PdfPage>();
		for (PDPage page = doc.getPageTree().getFirstPage(); page != null; page = page.getNextPage()) {
			pages.add(new PdfPage(page));
		}
		PAGE_ARRAY.pdfPages = pages.toArray(new PdfPage[pages.size()]);
		this.doc = doc;
		text = null;
		searchResult = null;
		scale = SCALE_DEFAULT;
		rotation = 0;
		show(0, 0);
	}

	public PDDocument getDoc() {
		return doc;
	}

	public PdfPageArray getPageArray() {
		return PAGE_ARRAY;
	}

	public int getNumPages() {
		return PAGE_ARRAY.pdfPages.length;
	}

	/**
	 * 0-based.
	 */
	public int getCurrentPage() {
		return currentPage;
	}

	public int getRotation() {
		return rotation;
	}

	public void setText(PdfText text) {
		this.text = text;
	}

	/**
	 * Null until the text worker has finished the document.
	 */
	public PdfText getText() {
		return text;
	}

	private void flush() {
		if (image != null) {
			image.dispose();
			image = null;
		}
	}

	private Image image() {
		if (image == null) {
			image = PdfPrintWorker.renderPageToImage(PAGE_ARRAY.pdfPages[currentPage].pdpage, scale, rotation);
		}
		return image;
	}

	/**
	 * Turns to a page and scrolls vertically to y; Integer.MAX_VALUE shows its bottom.
	 */
	private void show(int page, int y) {
		currentPage = page;
		flush();
		updateScrollBars();
		vBar.setSelection(y);
	}

	/**
	 * Fits the scroll bars to the page at its current size, and repaints.
	 */
	private void updateScrollBars() {
		Rectangle area = getClientArea();
		Rectangle size = doc == null ? new Rectangle(0, 0, 0, 0) : image().getBounds();
		setBar(hBar, size.width, area.width);
		setBar(vBar, size.height, area.height);
		redraw();
	}

	private static void setBar(ScrollBar bar, int size, int view) {
		bar.setValues(bar.getSelection(), 0, Math.max(size, 1), Math.max(Math.min(size, view), 1), STEP,
				Math.max(view, 1));
		bar.setEnabled(size > view);
		bar.setVisible(size > view);
	}

	/**
	 * Top left corner of the page on the canvas: centred where it fits, else scrolled.
	 */
	private Point origin() {
		Rectangle area = getClientArea();
		Rectangle size = image().getBounds();
		int x = size.width < area.width ? (area.width - size.width) / 2 : -hBar.getSelection();
		int y = size.height < area.height ? (area.height - size.height) / 2 : -vBar.getSelection();
		return new Point(x, y);
	}

	private void paint(GC gc) {
		gc.setBackground(background);
		gc.fillRectangle(getClientArea());
		if (doc == null) return;
		Point origin = origin();
		gc.drawImage(image(), origin.x, origin.y);
		if ((searchResult != null) && (searchResult.page == currentPage)) {
			Rectangle r = searchRect();
			gc.setAlpha(96);
			gc.setBackground(highlight);
			gc.fillRectangle(origin.x + r.x, origin.y + r.y, r.width, r.height);
		}
	}

	private Rectangle searchRect() {
		Rectangle size = image().getBounds();
		return text.getDrawRect(searchResult, scale, rotation, PAGE_ARRAY.pdfPages[currentPage].basePageHeight,
				size.width, size.height);
	}

	public void scrollDeltaXY(int dx, int dy) {
		hBar.setSelection(hBar.getSelection() + dx);
		vBar.setSelection(vBar.getSelection() + dy);
		redraw();
	}

	public void selectPage(int page) {
		if ((page >= 0) && (page < getNumPages())) {
			show(page, 0);
		}
	}

	public void selectNextPage() {
		selectPage(currentPage + 1);
	}

	public void selectPreviousPage() {
		selectPage(currentPage - 1);
	}

	/**
	 * Goes on from the bottom of a page to the top of the next.
	 */
	public void scrollToNextPage() {
		selectNextPage();
	}

	/**
	 * Goes back from the top of a page to the bottom of the previous.
	 */
	public void scrollToPreviousPage() {
		if (currentPage > 0) {
			show(currentPage - 1, Integer.MAX_VALUE);
		}
	}

	public void hyperRef(int page) {
		selectPage(page);
	}

	private void up(int step) {
		if (vBar.getSelection() > 0) {
			scrollDeltaXY(0, -step);
		} else {
			scrollToPreviousPage();
		}
	}

	private void down(int step) {
		if (vBar.getSelection() + vBar.getThumb() < vBar.getMaximum()) {
			scrollDeltaXY(0, step);
		} else {
			scrollToNextPage();
		}
	}

	public void keyUp() {
		up(STEP);
	}

	public void keyDown() {
		down(STEP);
	}

	public void keyLeft() {
		if (hBar.isEnabled()) {
			scrollDeltaXY(-STEP, 0);
		} else {
			selectPreviousPage();
		}
	}

	public void keyRight() {
		if (hBar.isEnabled()) {
			scrollDeltaXY(STEP, 0);
		} else {
			selectNextPage();
		}
	}

	public void keyPageUp() {
		up(getClientArea().height);
	}

	public void keyPageDown() {
		down(getClientArea().height);
	}

	public void keyBackspace() {
		keyPageUp();
	}

	public void keyEnter() {
		keyPageDown();
	}

	public void keyHome() {
		selectPage(0);
	}

	public void keyEnd() {
		selectPage(getNumPages() - 1);
	}

	/**
	 * Sets the scale and keeps the page point under the canvas point x, y where it was.
	 */
	private void zoom(double newScale, int x, int y) {
		Point origin = origin();
		Rectangle size = image().getBounds();
		double fx = (double) (x - origin.x) / size.width;
		double fy = (double) (y - origin.y) / size.height;
		scale = newScale;
		flush();
		updateScrollBars();
		size = image().getBounds();
		hBar.setSelection((int) (fx * size.width) - x);
		vBar.setSelection((int) (fy * size.height) - y);
	}

	private void zoom(double newScale) {
		Rectangle area = getClientArea();
		zoom(newScale, area.width / 2, area.height / 2);
	}

	public void zoomIn() {
		for (double s : SCALES) {
			if (s > scale + 0.001) {
				zoom(s);
				return;
			}
		}
	}

	public void zoomOut() {
		for (int i = SCALES.length - 1; i >= 0; i--) {
			if (SCALES[i] < scale - 0.001) {
				zoom(SCALES[i]);
				return;
			}
		}
	}

	public void zoomDefault() {
		zoom(SCALE_DEFAULT);
	}

	public void zoomThumbnail() {
		zoom(SCALES[0]);
	}

	public boolean isScaleMin() {
		return scale <= SCALES[0];
	}

	/**
	 * From the thumbnail, back to the default size with the clicked spot kept under the pointer.
	 */
	public void doubleClickRestore(int x, int y) {
		zoom(SCALE_DEFAULT, x, y);
	}

	/**
	 * The page's size in points as the view shows it, rotated.
	 */
	private Point2D viewPageSize() {
		PdfPage page = PAGE_ARRAY.pdfPages[currentPage];
		return rotation % 180 == 0 ? new Point2D.Double(page.basePageWidth, page.basePageHeight)
				: new Point2D.Double(page.basePageHeight, page.basePageWidth);
	}

	public void fitWidth() {
		zoom((getClientArea().width - (vBar.getVisible() ? 0 : vBar.getSize().x)) / viewPageSize().getX());
	}

	public void fitHeight() {
		zoom((getClientArea().height - (hBar.getVisible() ? 0 : hBar.getSize().y)) / viewPageSize().getY());
	}

	private void rotate(int degrees) {
		rotation = (rotation + degrees) % 360;
		flush();
		updateScrollBars();
	}

	public void rotateClockwise() {
		rotate(90);
	}

	public void rotateCounterclockwise() {
		rotate(270);
	}

	/**
	 * The link of the current page under the canvas point x, y, or null.
	 */
	public PdfURI getMouseOverURI(int x, int y) {
		if (doc == null) return null;
		PdfPage page = PAGE_ARRAY.pdfPages[currentPage];
		if (page.uri == null) return null;
		Rectangle size = image().getBounds();
		Point origin = origin();
		// Page space to image pixels: flip y, scale, then turn clockwise inside the image.
		AffineTransform tx = new AffineTransform();
		tx.translate((rotation == 90) || (rotation == 180) ? size.width : 0, rotation >= 180 ? size.height : 0);
		tx.quadrantRotate(rotation / 90);
		tx.scale(scale, -scale);
		tx.translate(0, -page.basePageHeight);
		try {
			Point2D p = tx.inverseTransform(new Point2D.Double(x - origin.x, y - origin.y), null);
			for (PdfURI uri : page.uri) {
				if (uri.rect.contains(p)) return uri;
			}
		} catch (Exception e) {
			// the transform always has an inverse
		}
		return null;
	}

	/**
	 * Moves to the next match after the highlighted one, or before it going up, wrapping at the
	 * ends. With nothing highlighted the search starts at the current page.
	 */
	public void findNext(String needle, boolean matchCase, boolean down) {
		if (text == null) {
			PdfViewer.message("The text of this document is not ready yet. Please try again.");
			return;
		}
		List<PdfSearchResult> results = matchCase ? text.matchCase(needle) : text.find(needle);
		if (results == null) {
			PdfViewer.message("'" + needle + "' was not found.");
			return;
		}
		long at = (searchResult != null) ? key(searchResult)
				: down ? key(currentPage, 0) - 1 : key(currentPage + 1, 0);
		PdfSearchResult next = down ? results.get(0) : results.get(results.size() - 1);
		for (PdfSearchResult r : results) {
			if (down ? key(r) > at : key(r) < at) {
				next = r;
				if (down) break;
			}
		}
		searchResult = next;
		show(next.page, 0);
		Rectangle r = searchRect();
		Rectangle area = getClientArea();
		hBar.setSelection(r.x + (r.width - area.width) / 2);
		vBar.setSelection(r.y + (r.height - area.height) / 2);
	}

	private static long key(PdfSearchResult r) {
		return key(r.page, r.charPageBase);
	}

	private static long key(int page, int charPageBase) {
		return ((long) page << 32) + charPageBase;
	}

	public void setSearchMode(boolean searchMode) {
		if (!searchMode && !isDisposed()) {
			searchResult = null;
			redraw();
		}
	}
}
