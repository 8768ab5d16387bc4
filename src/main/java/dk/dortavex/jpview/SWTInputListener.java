/*
 * Translates SWT mouse and key events on the PDF canvas into viewer actions: drag-to-scroll, link
 * hover and activation, wheel paging or zooming, and keyboard shortcuts. Every handler does
 * nothing while isNotInitialized or isWaiting is set, and isNotInitialized starts true, so
 * setNotInitialized(false) must be called before any input has effect. Mouse moves and enters look
 * up the link under the pointer into pdfURI and record its kind in mouseOver, and a later left
 * press either opens that cached link or starts a drag. One shared lastUpdate timestamp throttles
 * mouse presses, wheel turns and key presses together.
 */
package dk.dortavex.jpview;

import dk.dortavex.jpview.text.PdfURI;

import java.awt.Desktop;
import java.net.URI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

public final class SWTInputListener implements Listener, KeyListener {
	
	private static final Cursor CURSOR_DEFAULT = PdfViewer.CURSOR_DEFAULT;
	private static final Cursor CURSOR_HAND = PdfViewer.CURSOR_HAND;
	private static final Cursor CURSOR_HAND_CLOSED = PdfViewer.CURSOR_HAND_CLOSED;
	private static final Cursor CURSOR_HAND_POINTER = PdfViewer.CURSOR_HAND_POINTER;
	private static final Cursor CURSOR_WAIT = PdfViewer.CURSOR_WAIT;
	
	private final PdfViewer pdfViewer;
	private final PdfCanvas pdfCanvas;
	private final ScrollBar vBar;
	
	/**
	 * Starts true, so every event is dropped until the owner clears it.
	 */
	private boolean isNotInitialized = true;
	private boolean isWaiting;
	private boolean mousePressed;
	private int startPosX;
	private int startPosY;
	
	/**
	 * URL, MAIL and HREF are compared directly against pdfURI.type, so their values must match it;
	 * PDF means no link is under the pointer.
	 */
	private int mouseOver = PDF;
	private static final int URL = 0;
	private static final int MAIL = 1;
	private static final int HREF = 2;
	private static final int PDF = 3;
	
	/**
	 * Shared throttle: presses, Ctrl+wheel and keys are dropped within 10 ms of the last handled
	 * one, and a plain wheel turn within 50 ms.
	 */
	private long lastUpdate = System.currentTimeMillis();
	
	private PdfURI pdfURI;
	
	public SWTInputListener(PdfViewer pdfViewer, PdfCanvas pdfCanvas, ScrollBar vBar) {
		this.pdfViewer = pdfViewer;
		this.pdfCanvas = pdfCanvas;
		this.vBar = vBar;
	}
	
	/**
	 * Clearing the wait state always restores the open hand, even if the pointer is over a link.
	 */
	public void setWaiting(boolean isWaiting) {
		this.isWaiting = isWaiting;
		if (isWaiting) {
			pdfCanvas.setCursor(CURSOR_WAIT);
		} else {
			pdfCanvas.setCursor(CURSOR_HAND);
		}
	}
	
	public void setNotInitialized(boolean isNotInitialized) {
		this.isNotInitialized = isNotInitialized;
	}
	
	/**
	 * Acts on the link cached by the last hover lookup. Exceptions from URI parsing or from
	 * launching the browser or mail client are caught and dropped.
	 */
	private void openURI() {
		if (pdfURI != null) {
			if (pdfViewer.isFullScreenMode()) {
				pdfViewer.exitFullScreen();
			}
			switch (pdfURI.type) {
			case URL:
				try {
					URI uri = new URI(pdfURI.uri);
					if (Desktop.isDesktopSupported()) {
						Desktop.getDesktop().browse(uri);
					}
				} catch(Exception e) {}
				break;
			case MAIL:
				try {
					URI uri = new URI(pdfURI.uri);
					if (Desktop.isDesktopSupported()) {
						Desktop.getDesktop().mail(uri);
					}
				} catch(Exception e) {}
				break;
			case HREF:
				pdfCanvas.hyperRef(pdfURI.destPage);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void handleEvent(Event e) {
		if (isNotInitialized || isWaiting) return;
		switch (e.type) {
		case SWT.MouseDown:
			if (System.currentTimeMillis() - lastUpdate < 10) return;
			lastUpdate = System.currentTimeMillis();
			if (e.button == 1) {
				
				// A press on a link opens it through the cached pdfURI instead of starting a drag.
				if (mouseOver == PDF) {
					mousePressed = true;
					startPosX = e.x;
					startPosY = e.y;
					pdfCanvas.setCursor(CURSOR_HAND_CLOSED);
				} else {
					openURI();
				}
			}
			// Focus moves to the canvas for any button.
			pdfCanvas.setFocus();
			break;
		case SWT.MouseUp:
			if (mouseOver == PDF) {
				pdfCanvas.setCursor(CURSOR_HAND);
			} else if (mouseOver == HREF) {
				// After an internal link jump, the position is looked up again because the canvas
				// may now show another page; finding no link there returns to plain-page state.
				pdfURI = pdfCanvas.getMouseOverURI(e.x, e.y);
				if(pdfURI == null) {
					mouseOver = PDF;
					pdfCanvas.setCursor(CURSOR_HAND);
					pdfCanvas.setToolTipText(null);
				} else {
					int mo = URL;
					if (pdfURI.type == MAIL) {
						mo = MAIL;
					} else if (pdfURI.type == HREF) {
						mo = HREF;
					}
					// Cursor and tooltip change only when the link kind changes, for example when
					// the pointer moves from a URL link onto a MAIL link.
					if (mo != mouseOver) {
						mouseOver = mo;
						pdfCanvas.setCursor(CURSOR_HAND_POINTER);
						// Only URL and MAIL links get a tooltip; internal links do not.
						if (pdfURI.type < HREF) {
							pdfCanvas.setToolTipText(pdfURI.uri);
						}
					}
				}
			}
			mousePressed = false;
			break;
		case SWT.MouseMove:
			if (mousePressed) {
				// Scrolls by the movement since the last event: dragging from x=100 to x=90
				// scrolls by +10. The start point is then reset so each move adds only its own
				// step.
				pdfCanvas.scrollDeltaXY(startPosX - e.x, startPosY - e.y);
				startPosX = e.x;
				startPosY = e.y;
			} else {
				pdfURI = pdfCanvas.getMouseOverURI(e.x, e.y);
				if (pdfURI != null) {
					int mo = URL;
					if (pdfURI.type == MAIL) {
						mo = MAIL;
					} else if (pdfURI.type == HREF) {
						mo = HREF;
					}
					if (mo != mouseOver) {
						mouseOver = mo;
						pdfCanvas.setCursor(CURSOR_HAND_POINTER);
						if (pdfURI.type < HREF) {
							pdfCanvas.setToolTipText(pdfURI.uri);
						}
					}
				} else if (mouseOver != PDF) {
					mouseOver = PDF;
					pdfCanvas.setCursor(CURSOR_HAND);
					pdfCanvas.setToolTipText(null);
				}
			}
			break;
		case SWT.MouseEnter:
			mouseOver = PDF;
			pdfURI = pdfCanvas.getMouseOverURI(e.x, e.y);
			if (pdfURI == null) {
				pdfCanvas.setCursor(CURSOR_HAND);
				pdfCanvas.setToolTipText(null);
			} else {
				// Unlike a move, entering shows the tooltip for every link kind, including
				// internal links.
				mouseOver = URL;
				if (pdfURI.type == MAIL) {
					mouseOver = MAIL;
				} else if (pdfURI.type == HREF) {
					mouseOver = HREF;
				}
				pdfCanvas.setCursor(CURSOR_HAND_POINTER);
				pdfCanvas.setToolTipText(pdfURI.uri);
			}
			break;
		case SWT.MouseExit:
			pdfCanvas.setCursor(CURSOR_DEFAULT);
			break;
		case SWT.MouseDoubleClick:
			if (pdfCanvas.isScaleMin()) {
				pdfCanvas.doubleClickRestore(e.x, e.y);
			}
			break;
		case SWT.MouseWheel:
			// With Ctrl held, the wheel zooms; a positive count zooms in.
			if ((e.stateMask & SWT.CTRL) != 0) {
				if (System.currentTimeMillis() - lastUpdate < 10) return;
				lastUpdate = System.currentTimeMillis();
				if (e.count > 0) {
					pdfCanvas.zoomIn();
				} else {
					pdfCanvas.zoomOut();
				}
			} else {
				if (System.currentTimeMillis() - lastUpdate < 50) return;
				lastUpdate = System.currentTimeMillis();
				if (e.count > 0) {
					// Without Ctrl, the wheel changes page only at a scroll limit. Next page needs
					// selection plus thumb to reach the maximum, for example 800 + 200 >= 1000.
					// With the bar disabled, the adjacent page is selected directly.
					if (vBar.isEnabled()) {
						if (vBar.getSelection() <= 0)
							pdfCanvas.scrollToPreviousPage();
					} else {
						pdfCanvas.selectPreviousPage();
					}
				} else {
					if (vBar.isEnabled()) {
						if (vBar.getSelection() + vBar.getThumb() >= vBar.getMaximum())
							pdfCanvas.scrollToNextPage();
					} else {
						pdfCanvas.selectNextPage();
					}
				}
			}
			break;
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (isNotInitialized || isWaiting) return;
		if (System.currentTimeMillis() - lastUpdate < 10) return;
		lastUpdate = System.currentTimeMillis();
		switch (e.keyCode) {
		case SWT.ARROW_UP: pdfCanvas.keyUp(); break;
		case SWT.ARROW_DOWN: pdfCanvas.keyDown(); break;
		case SWT.ARROW_LEFT: pdfCanvas.keyLeft(); break;
		case SWT.ARROW_RIGHT: pdfCanvas.keyRight(); break;
		case SWT.PAGE_UP: pdfCanvas.keyPageUp(); break;
		case SWT.PAGE_DOWN: pdfCanvas.keyPageDown(); break;
		// Space works like Page Down.
		case ' ': pdfCanvas.keyPageDown(); break;
		case SWT.ESC:
			if (pdfViewer.isFullScreenMode()) {
				pdfViewer.exitFullScreen();
			}
			break;
		case SWT.BS: pdfCanvas.keyBackspace(); break;
		case SWT.HOME: pdfCanvas.keyHome(); break;
		case SWT.END: pdfCanvas.keyEnd(); break;
		case SWT.CR: pdfCanvas.keyEnter(); break;
		}
		// Bit tests, so Ctrl+Shift with + or - rotates even when other modifiers are also held.
		if (((e.stateMask & SWT.CTRL) != 0) && ((e.stateMask & SWT.SHIFT) != 0)) {
			switch (e.keyCode) {
			case '+': pdfCanvas.rotateClockwise(); break;
			case '-': pdfCanvas.rotateCounterclockwise(); break;
			}
		}
		// Exact equality: only Ctrl alone reaches these shortcuts, so Ctrl+Shift with + rotates
		// and does not zoom.
		if (e.stateMask == SWT.CTRL) {
			switch (e.keyCode) {
			case 'g':
				pdfViewer.openGoToPage();
				break;
			case 'f':
				pdfViewer.openFind();
				break;
			case 'p':
				pdfViewer.openPrint();
				break;
			case 'l':
				if (pdfViewer.isFullScreenMode()) {
					pdfViewer.exitFullScreen();
				} else {
					pdfViewer.enterFullScreen();
				}
				break;
			case '+': pdfCanvas.zoomIn(); break;
			case '-': pdfCanvas.zoomOut(); break;
			case '1': pdfCanvas.zoomDefault(); break;
			case '2': pdfCanvas.zoomThumbnail(); break;
			case '3': pdfCanvas.fitWidth(); break;
			case '4': pdfCanvas.fitHeight(); break;
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}
	
}
