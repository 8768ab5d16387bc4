package dk.dortavex.jpview.gui;

import dk.dortavex.jpview.PdfViewer;
import dk.dortavex.jpview.print.PdfPrintWorker;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal dialog that shows print progress. open() runs its own event loop and returns only when the
 * shell is disposed, either by Cancel or by the worker closing it when the job ends.
 */
public final class SWTPrintProgressBar extends Dialog {
	private static final Shell PARENT = PdfViewer.SHELL;
	private static final Color COLOR_WHITE = PdfViewer.COLOR_WHITE;

	private final Shell shell;
	private Label label;
	private ProgressBar bar;
	private PdfPrintWorker printWorker;
	private boolean isVisible = false;

	/**
	 * Creates a new SWTPrintProgressBar and its shell.
	 */
	public SWTPrintProgressBar() {
		super(PARENT, SWT.NONE);
		shell = new Shell(PARENT, SWT.BORDER | SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	}

	/**
	 * This method initializes and opens this Dialog
	 * and attaches the cancel listener to the 
	 * "Cancel" Button.
	 */
	public Object open() {
		isVisible = true;
		// Create the dialog window
		shell.setText("Progress");

		// Disposes the label and bar along with the shell, however it is closed. isVisible is
		// cleared first so that updates still queued by the worker skip them, and the worker is told
		// to stop. It reads its flag only before each page, so a page already rendering still
		// finishes.
		shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				isVisible = false;
				if (printWorker != null)
					printWorker.workDone();
				label.dispose();
				bar.dispose();				
			}
		});

		GridLayout glShell = new GridLayout(1, false);
		glShell.marginWidth = 0;
		glShell.marginHeight = 0;
		glShell.marginBottom = 0;
		glShell.marginTop = 0;
		glShell.marginLeft = 0;
		glShell.marginRight = 0;
		glShell.verticalSpacing = 0;
		shell.setLayout(glShell);

		GridData gdShell = new GridData();
		gdShell.grabExcessHorizontalSpace = false;
		gdShell.grabExcessVerticalSpace = false;
		gdShell.horizontalAlignment = GridData.BEGINNING;
		gdShell.verticalAlignment = GridData.BEGINNING;
		shell.setLayoutData(gdShell);

		Composite upper = new Composite(shell, SWT.NONE);
		upper.setBackground(COLOR_WHITE);

		GridData gdUpper = new GridData();
		gdUpper.grabExcessHorizontalSpace = false;
		gdUpper.grabExcessVerticalSpace = false;
		gdUpper.horizontalAlignment = GridData.BEGINNING;
		gdUpper.verticalAlignment = GridData.BEGINNING;
		upper.setLayoutData(gdUpper);

		GridLayout glUpper = new GridLayout(1, false);
		glUpper.marginWidth = 0;
		glUpper.marginHeight = 0;
		glUpper.marginBottom = 20;
		glUpper.marginTop = 20;
		glUpper.marginLeft = 22;
		glUpper.marginRight = 23;
		glUpper.verticalSpacing = 13;
		glUpper.horizontalSpacing = 0;
		upper.setLayout(glUpper);

		this.label = new Label(upper, SWT.NONE);
		label.setBackground(COLOR_WHITE);
		
		// The label starts as 51 spaces, the first plus one per pass for i = 1..50. pack() then
		// sizes the label wide enough for later "Printing n of m" texts.
		String spaces = " ";
		for (int i=spaces.length();i<=50;i++) { 
			spaces = spaces + " ";
		}
		label.setText(spaces);

		bar = new ProgressBar(upper, SWT.SMOOTH);

		GridData gdBar = new GridData();
		gdBar.grabExcessHorizontalSpace = false;
		gdBar.grabExcessVerticalSpace = false;
		gdBar.widthHint = 355;
		gdBar.horizontalAlignment = SWT.CENTER;
		gdBar.verticalAlignment = SWT.CENTER;
		bar.setLayoutData(gdBar);
		bar.setSelection(0);

		Composite lower = new Composite(shell, SWT.NONE);
		GridLayout glLower = new GridLayout(1, false);
		glLower.marginWidth = 0;
		glLower.marginHeight = 0;
		glLower.marginBottom = 7;
		glLower.marginTop = 8;
		glLower.marginLeft = 21;
		glLower.marginRight = 22;
		glLower.verticalSpacing = 0;
		lower.setLayout(glLower);

		GridData gdLower = new GridData();
		gdLower.grabExcessHorizontalSpace = false;
		gdLower.grabExcessVerticalSpace = false;
		gdLower.horizontalAlignment = SWT.RIGHT;
		gdLower.verticalAlignment = SWT.CENTER;
		lower.setLayoutData(gdLower);

		Button button = new Button(lower, SWT.PUSH);
		button.setText("Cancel");

//		Compute size hint
		GC gc = new GC(button);
		// The button is sized from the width of seven digits in its own font: 33 pixels wider and
		// 8 pixels taller than that text.
		Point size = gc.textExtent("0123456");
		gc.dispose();

		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				close();
			}			
		});

		GridData gdButton = new GridData();
		gdButton.grabExcessHorizontalSpace = false;
		gdButton.grabExcessVerticalSpace = false;
		gdButton.heightHint = size.y + 8;
		gdButton.widthHint = size.x + 33;
		gdButton.horizontalAlignment = SWT.CENTER;
		gdButton.verticalAlignment = SWT.CENTER;
		button.setLayoutData(gdButton);

//		Open the window
		shell.pack();
		Rectangle shellBounds = PARENT.getBounds();
		Point dialogSize = shell.getSize();
		// Centres the dialog over the parent. For example, a parent 800 wide with a dialog 400
		// wide gives x = parent.x + 200.
		shell.setLocation(shellBounds.x
				+ (shellBounds.width - dialogSize.x) / 2,
				shellBounds.y
				+ (shellBounds.height - dialogSize.y) / 2);
		// The worker is started only after the shell is open, so its first asyncExec update finds
		// the label and bar in place. setPrintWorker must be called before open(), or the start
		// call throws NullPointerException.
		shell.open();

//		Start the worker thread
		printWorker.start();

//		Run the window's event loop
		Display display = PARENT.getDisplay();
		while (!(shell.isDisposed())) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return null;
	}

	public boolean isVisible() {
		return isVisible;
	}

	/**
	 * @param printWorker the printWorker to set
	 */
	public void setPrintWorker(PdfPrintWorker printWorker) {
		this.printWorker = printWorker;
	}

	/**
	 * This method is called on the UI thread to update the
	 * user interface
	 * according to the current progress.
	 * @param page
	 * @param numPages
	 */
	public void setProgress(int page, int numPages) {
		// Must run on the UI thread. With page 3 of 8, pct is 37 (37.5 truncated). With numPages
		// 0, the double division gives Infinity or NaN, which the cast turns into
		// Integer.MAX_VALUE or 0.
		int pct = (int) (100.0 * page / numPages);
		String message = "Printing " + page + " of " + numPages + ": " + pct
		+ "%";
		label.setText(message);
		bar.setSelection(pct);
	}

	/**
	 * Closes the Shell; its Dispose listener tells the print worker to stop.
	 */
	public void close(){
		shell.close();
	}
}
