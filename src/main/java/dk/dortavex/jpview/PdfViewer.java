/*
 * Builds the main window around a PdfCanvas, sends the canvas's mouse and key events to one input
 * listener, and fills a File and a Help menu whose items call methods here. Opening a document
 * loads it, asking for a password again after each refused one, puts it in the canvas, closes the
 * previous document, and starts a text worker on the shared page array. A worker is stopped and
 * joined before another starts and again at exit. Printing passes the chosen page range, the
 * view's rotation and the stored Page Setup values to a print worker that runs behind a progress
 * window.
 */
package dk.dortavex.jpview;

import de.intarsys.pdf.crypt.COSSecurityException;
import de.intarsys.pdf.crypt.PasswordProvider;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.tools.locator.FileLocator;

import dk.dortavex.jpview.gui.SWTAboutDialog;
import dk.dortavex.jpview.gui.SWTFindDialog;
import dk.dortavex.jpview.gui.SWTGoToDialog;
import dk.dortavex.jpview.gui.SWTPageSetupDialog;
import dk.dortavex.jpview.gui.SWTPasswdDialog;
import dk.dortavex.jpview.gui.SWTPrintProgressBar;
import dk.dortavex.jpview.gui.SWTPropertiesDialog;
import dk.dortavex.jpview.print.PdfPrintWorker;
import dk.dortavex.jpview.text.PdfTextWorker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The main window: a menu bar and the page canvas. Start it with the path of a PDF, or open one
 * from File > Open...
 */
public final class PdfViewer {
	/**
	 * The dialogs, the input listener and the workers copy these when their classes load, so they
	 * are made here, before any of those.
	 */
	public static final Display DISPLAY = new Display();
	/**
	 * Static fields initialise in order, so the shell, colour and cursors can use DISPLAY here.
	 * The system colour and cursors belong to the display, and nothing here disposes them.
	 */
	public static final Shell SHELL = new Shell(DISPLAY);
	public static final Color COLOR_WHITE = DISPLAY.getSystemColor(SWT.COLOR_WHITE);
	public static final Cursor CURSOR_DEFAULT = DISPLAY.getSystemCursor(SWT.CURSOR_ARROW);
	public static final Cursor CURSOR_HAND = DISPLAY.getSystemCursor(SWT.CURSOR_ARROW);
	public static final Cursor CURSOR_HAND_CLOSED = DISPLAY.getSystemCursor(SWT.CURSOR_SIZEALL);
	public static final Cursor CURSOR_HAND_POINTER = DISPLAY.getSystemCursor(SWT.CURSOR_HAND);
	public static final Cursor CURSOR_WAIT = DISPLAY.getSystemCursor(SWT.CURSOR_WAIT);
	/**
	 * A blank placeholder.
	 */
	public static final Image IMG_LOGO = new Image(DISPLAY, 48, 48);
	/**
	 * Reads the stored print settings once, when this class loads.
	 */
	public static final PdfViewerProperties PROPERTIES = new PdfViewerProperties();

	private static final String NAME = "JPview";

	private final PdfCanvas canvas;
	private final SWTInputListener listener;
	/**
	 * Kept so that leaving full screen can put the same menu bar back.
	 */
	private final Menu menuBar;

	/**
	 * Null until the first document opens; each successful open replaces it.
	 */
	private PdfTextWorker textWorker;
	/**
	 * The file name without its folder; used for the window title, the default text file name and
	 * the print job.
	 */
	private String fileName;
	/**
	 * True when the open document needed a password.
	 */
	private boolean passwordSecurity;
	private SWTFindDialog findDialog;
	/**
	 * Set through setFindLocation and given to each new find dialog, so it opens where the last
	 * one was.
	 */
	private Point findLocation;
	private SWTGoToDialog goToDialog;

	/**
	 * Builds the window but does not show it; main opens the shell.
	 */
	public PdfViewer() {
		SHELL.setText(NAME);
		SHELL.setLayout(new FillLayout());
		SHELL.setSize(800, 900);
		canvas = new PdfCanvas(SHELL);
		listener = new SWTInputListener(this, canvas, canvas.getVerticalBar());
		// The same listener handles every mouse event type on the canvas; keys reach it through
		// addKeyListener.
		for (int type : new int[] { SWT.MouseDown, SWT.MouseUp, SWT.MouseMove, SWT.MouseEnter, SWT.MouseExit,
				SWT.MouseDoubleClick, SWT.MouseWheel }) {
			canvas.addListener(type, listener);
		}
		canvas.addKeyListener(listener);

		menuBar = new Menu(SHELL, SWT.BAR);
		Menu file = menu("&File");
		item(file, "&Open...", this::openFile);
		item(file, "&Save as Text...", this::saveAsText);
		new MenuItem(file, SWT.SEPARATOR);
		item(file, "Page Set&up...", () -> new SWTPageSetupDialog().open());
		item(file, "&Print...\tCtrl+P", this::openPrint);
		new MenuItem(file, SWT.SEPARATOR);
		item(file, "P&roperties...", this::openProperties);
		new MenuItem(file, SWT.SEPARATOR);
		// Closing the shell ends the event loop in main, which then stops the text worker.
		item(file, "E&xit", SHELL::close);
		item(menu("&Help"), "&About...", () -> new SWTAboutDialog().open());
		SHELL.setMenuBar(menuBar);
	}

	/**
	 * Each call adds a header to the menu bar after the earlier ones, so File comes before Help.
	 */
	private Menu menu(String text) {
		MenuItem header = new MenuItem(menuBar, SWT.CASCADE);
		header.setText(text);
		Menu menu = new Menu(SHELL, SWT.DROP_DOWN);
		header.setMenu(menu);
		return menu;
	}

	private static void item(Menu menu, String text, Runnable action) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, e -> action.run());
	}

	/**
	 * Modal: it returns only after the user presses OK. Package-private so the canvas can use it.
	 */
	static void message(String text) {
		MessageBox box = new MessageBox(SHELL, SWT.ICON_INFORMATION | SWT.OK);
		box.setText(NAME);
		box.setMessage(text);
		box.open();
	}

	private void openFile() {
		FileDialog dialog = new FileDialog(SHELL, SWT.OPEN);
		dialog.setFilterExtensions(new String[] { "*.pdf;*.PDF", "*" });
		// Null when the dialog is cancelled, and then nothing changes.
		String path = dialog.open();
		if (path != null) {
			open(path);
		}
	}

	/**
	 * Opens a document in place of the current one, asking for a password while one is needed. A
	 * document that fails to open, or whose password is cancelled, leaves the viewer as it was.
	 */
	void open(String path) {
		// The finally block clears the waiting state on every way out, including a cancelled
		// password and a failed load.
		listener.setWaiting(true);
		try {
			// The same map is reused on each try, so a password set in it applies to the next
			// attempt.
			Map<String, Object> options = new HashMap<String, Object>();
			boolean password = false;
			PDDocument doc = null;
			// A wrong password raises a security error again and leads to another prompt, so the
			// loop ends only on success, on cancel or on another kind of error.
			while (doc == null) {
				try {
					doc = PDDocument.createFromLocator(new FileLocator(path), options);
				} catch (Exception e) {
					// Other errors go to the outer catch, which shows the could-not-open message.
					if (!isPasswordError(e)) throw e;
					String entered = (String) new SWTPasswdDialog(path).open();
					// Nothing has been replaced yet, so cancelling leaves the current document,
					// title and worker as they were.
					if (entered == null) return;
					PasswordProvider.setPassword(options, entered.toCharArray());
					password = true;
				}
			}
			// Stops the old worker before setDocument refills the page array that the worker
			// reads.
			stopTextWorker();
			PDDocument previous = canvas.getDoc();
			// The canvas moves to the new document first, and only then is the old one closed.
			canvas.setDocument(doc);
			if (previous != null) previous.close();
			passwordSecurity = password;
			fileName = new File(path).getName();
			SHELL.setText(NAME + " - " + fileName);
			listener.setNotInitialized(false);
			// The new worker reads PAGE_ARRAY, which now holds the new document's pages.
			textWorker = new PdfTextWorker(canvas, PdfCanvas.PAGE_ARRAY);
			textWorker.start();
		} catch (Exception e) {
			message("'" + path + "' could not be opened as a PDF document.");
		} finally {
			listener.setWaiting(false);
		}
	}

	private static boolean isPasswordError(Throwable e) {
		// Walks the whole cause chain, because the security exception may be wrapped in other
		// exceptions.
		for (; e != null; e = e.getCause()) {
			if (e instanceof COSSecurityException) return true;
		}
		return false;
	}

	/**
	 * A running text worker reads the shared page array and hands its text to the canvas, so it
	 * is stopped and waited for before another starts.
	 */
	private void stopTextWorker() {
		if (textWorker != null) {
			textWorker.setState(PdfTextWorker.STOP);
			try {
				// Blocks until the worker has ended. If this thread is interrupted, its interrupt
				// flag is set again and the worker may still be running.
				textWorker.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void saveAsText() {
		// Saving needs both an open document and its extracted text.
		if (canvas.getDoc() == null) return;
		if (canvas.getText() == null) {
			message("The text of this document is not ready yet. Please try again.");
			return;
		}
		FileDialog dialog = new FileDialog(SHELL, SWT.SAVE);
		dialog.setFilterExtensions(new String[] { "*.txt", "*" });
		// Removes a final ".pdf" in any case, so "Report.PDF" becomes "Report.txt" and "notes"
		// becomes "notes.txt".
		dialog.setFileName(fileName.replaceFirst("(?i)\\.pdf$", "") + ".txt");
		dialog.setOverwrite(true);
		String path = dialog.open();
		// writeText returns false when the file could not be written.
		if (path != null && !canvas.getText().writeText(path)) {
			message("The text could not be saved to '" + path + "'.");
		}
	}

	private void openProperties() {
		if (canvas.getDoc() != null) {
			// The flag lets the dialog show what kind of security the document has.
			new SWTPropertiesDialog(canvas, passwordSecurity).open();
		}
	}

	public void openGoToPage() {
		// Only one Go To dialog at a time; while one is open this does nothing.
		if ((goToDialog == null) || !goToDialog.isOpen()) {
			goToDialog = new SWTGoToDialog(this, canvas);
			goToDialog.open();
		}
	}

	public void openFind() {
		// An open find dialog only gets the focus back, so its text and options stay as they were.
		if ((findDialog != null) && findDialog.isOpen()) {
			findDialog.setFocus();
			return;
		}
		findDialog = new SWTFindDialog(this, canvas);
		findDialog.setLocation(findLocation);
		findDialog.open();
	}

	public void setFindLocation(Point location) {
		findLocation = location;
	}

	public void openPrint() {
		if (canvas.getDoc() == null) return;
		PrintDialog dialog = new PrintDialog(SHELL);
		dialog.setStartPage(1);
		dialog.setEndPage(canvas.getNumPages());
		// Null when printing is cancelled.
		PrinterData printerData = dialog.open();
		if (printerData != null) {
			print(printerData);
		}
	}

	/**
	 * Prints the chosen pages with the view's rotation and the Page Setup settings, showing the
	 * progress until the job ends or is cancelled.
	 */
	void print(PrinterData printerData) {
		// Any scope other than a page range prints every page.
		if (printerData.scope != PrinterData.PAGE_RANGE) {
			printerData.startPage = 1;
			printerData.endPage = canvas.getNumPages();
		}
		// Limits the end page to the page count, so a range of 2 to 99 on a 3-page document prints
		// pages 2 to 3.
		printerData.endPage = Math.min(printerData.endPage, canvas.getNumPages());
		// Stored values are strings. When no value is stored, the worker gets 0 for orientation
		// and 2 for page sizing.
		String orientation = PROPERTIES.getOrientation();
		String pageSizing = PROPERTIES.getPageSizing();
		SWTPrintProgressBar progressBar = new SWTPrintProgressBar();
		progressBar.setPrintWorker(new PdfPrintWorker(progressBar, canvas.getRotation(), printerData, fileName,
				orientation == null ? 0 : Integer.parseInt(orientation),
				pageSizing == null ? 2 : Integer.parseInt(pageSizing)));
		progressBar.open();
	}

	public boolean isFullScreenMode() {
		return SHELL.getFullScreen();
	}

	public void enterFullScreen() {
		// The menu bar is removed before going full screen and put back after leaving it.
		SHELL.setMenuBar(null);
		SHELL.setFullScreen(true);
	}

	public void exitFullScreen() {
		SHELL.setFullScreen(false);
		SHELL.setMenuBar(menuBar);
	}

	public static void main(String[] args) {
		PdfViewer viewer = new PdfViewer();
		// The shell is shown and the canvas has focus before the first argument is loaded. Any
		// further arguments are ignored.
		SHELL.open();
		viewer.canvas.setFocus();
		if (args.length > 0) {
			viewer.open(args[0]);
		}
		while (!SHELL.isDisposed()) {
			if (!DISPLAY.readAndDispatch()) {
				DISPLAY.sleep();
			}
		}
		// Runs once the shell is gone, and ends any text worker before the display is disposed.
		viewer.stopTextWorker();
		DISPLAY.dispose();
	}
}
