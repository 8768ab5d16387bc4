/*
 * Runs an application-modal window that asks for a 1-based page number and shows the document's
 * page count beside it. On Enter or OK it checks the entry and tells the canvas to select that
 * page as a 0-based index. The page count and starting page are read from the canvas once, in the
 * constructor, so they reflect the canvas at the moment the dialog was created. An entry that is
 * not a number, or is outside 1..numPages, brings up a message box and restores the starting page.
 * open runs the display loop until the shell is disposed.
 */
package dk.dortavex.jpview.gui;

import dk.dortavex.jpview.PdfCanvas;
import dk.dortavex.jpview.PdfViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Launches a dialog window for the SWT implementation
 */
public final class SWTGoToDialog extends Dialog {
    /**
     * The shell parent, the centring rectangle and the event-loop Display all come from this
     * shared viewer shell.
     */
    private static final Shell PARENT = PdfViewer.SHELL;

    private final PdfCanvas pdfCanvas;

    private final Shell shell;
    private Button buttonOK;
    private Text text;

    private final int numPages;
    /**
     * Stored 1-based for display: a canvas index of 0 is shown as "1". The same value is restored
     * after an invalid entry.
     */
    private final int currentPage;
    
    private boolean isOpen;
    
    /**
     * Constructor for the GoTo dialog
     * @param pdfViewer - reference to the viewer
     * @param pdfCanvas - reference to the viewport
     */
    public SWTGoToDialog(final PdfViewer pdfViewer, final PdfCanvas pdfCanvas) {
        super(PARENT, SWT.NONE);
        this.pdfCanvas = pdfCanvas;
        this.numPages = pdfCanvas.getNumPages();
        this.currentPage = pdfCanvas.getCurrentPage() + 1;
        // APPLICATION_MODAL blocks input to the application's other windows until this one closes.
        this.shell = new Shell(PARENT, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
    }

    public Object open() {
    	isOpen = true;
        shell.setText("Go To Page");
        // Only releases widgets and resets isOpen; unlike the find window, no canvas or viewer
        // state is changed on close.
        shell.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                buttonOK.dispose();
                text.dispose();
                isOpen = false;
            }
        });
        // One column: the upper composite holds label, text and "of N", and the lower composite
        // holds the buttons.
        GridLayout glShell = new GridLayout(1, false);
        glShell.marginWidth = 0;
        glShell.marginHeight = 0;
        glShell.marginBottom = 20;
        glShell.marginTop = 20;
        glShell.marginLeft = 30;
        glShell.marginRight = 30;
        glShell.verticalSpacing = 12;
        glShell.horizontalSpacing = 0;
        shell.setLayout(glShell);

        Composite upper = new Composite(shell, SWT.NONE);
        GridData gdUpper = new GridData();
        gdUpper.grabExcessHorizontalSpace = false;
        gdUpper.grabExcessVerticalSpace = false;
        gdUpper.horizontalAlignment = SWT.BEGINNING;
        gdUpper.verticalAlignment = SWT.BEGINNING;
        upper.setLayoutData(gdUpper);
        GridLayout glUpper = new GridLayout(3, false);
        glUpper.marginWidth = 0;
        glUpper.marginHeight = 0;
        glUpper.marginBottom = 0;
        glUpper.marginTop = 0;
        glUpper.marginLeft = 0;
        glUpper.marginRight = 0;
        glUpper.verticalSpacing = 0;
        glUpper.horizontalSpacing = 12;
        upper.setLayout(glUpper);

        Label label = new Label(upper, SWT.NONE);
        label.setText("Page:");
        GridData gdLabel = new GridData();
        gdLabel.grabExcessHorizontalSpace = false;
        gdLabel.grabExcessVerticalSpace = false;
        gdLabel.horizontalAlignment = SWT.BEGINNING;
        gdLabel.verticalAlignment = SWT.CENTER;
        label.setLayoutData(gdLabel);
        label.pack();

        text = new Text(upper, SWT.BORDER | SWT.SEARCH);
        GridData gdText = new GridData();
        gdText.grabExcessHorizontalSpace = false;
        gdText.grabExcessVerticalSpace = false;
        gdText.horizontalAlignment = SWT.BEGINNING;
        gdText.verticalAlignment = SWT.CENTER;
        gdText.widthHint = 72;
        text.setLayoutData(gdText);
        // Prefilled with the current page and selected below, so typing replaces it outright.
        text.setText(Integer.toString(currentPage));
        text.pack();
        // Same validation as the OK handler, so a change to one must be made to both. With
        // numPages = 10: "abc" fails to parse and "12" fails the range check, and each brings up
        // the message and restores the field. "3" selects index 2 and closes the window.
        text.addListener(SWT.Traverse, new Listener() {
            public void handleEvent(Event event) {
                if (event.detail == SWT.TRAVERSE_RETURN) {
                    int newPage;
                    final String value = text.getText().trim();
                    try {
                        newPage = Integer.parseInt(value);
                    } catch (final Exception e) {
                        msgNoPageNumbered(value);
                        text.setText(Integer.toString(currentPage));
                        text.setFocus();
                        text.selectAll();
                        return;
                    }
                    // Rejects 0, negative numbers and anything past the last page.
                    if ((newPage < 1) || (newPage > numPages)) {
                        msgNoPageNumbered(value);
                        text.setText(Integer.toString(currentPage));
                        text.setFocus();
                        text.selectAll();
                        return;
                    }
                    // The canvas takes 0-based page indices, hence the subtraction.
                    pdfCanvas.selectPage(newPage - 1);
                    shell.close();
                }
            }
        });
        // Added after the setText above, so setting the initial text does not reach buttonOK
        // before it exists. OK therefore starts enabled, because the text is non-empty.
        text.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                Text txt = (Text)event.widget;
                String str = txt.getText();
                buttonOK.setEnabled(str.length() > 0);
            }
        });
        text.setFocus();
        text.selectAll();

        Label labelNum = new Label(upper, SWT.NONE);
        // Shows the page count, e.g. "of 10", so the valid range is visible.
        final String str = "of " + Integer.toString(numPages);
        labelNum.setText(str);
        GridData gdLabelNum = new GridData();
        gdLabelNum.grabExcessHorizontalSpace = false;
        gdLabelNum.grabExcessVerticalSpace = false;
        gdLabelNum.horizontalAlignment = SWT.BEGINNING;
        gdLabelNum.verticalAlignment = SWT.CENTER;
        labelNum.setLayoutData(gdLabelNum);
        labelNum.pack();
        upper.pack();

        Composite lower = new Composite(shell, SWT.NONE);
        GridData gdLower = new GridData();
        gdLower.grabExcessHorizontalSpace = false;
        gdLower.grabExcessVerticalSpace = false;
        gdLower.horizontalAlignment = SWT.BEGINNING;
        gdLower.verticalAlignment = SWT.BEGINNING;
        lower.setLayoutData(gdLower);
        GridLayout glLower = new GridLayout(2, false);
        glLower.marginWidth = 0;
        glLower.marginHeight = 0;
        glLower.marginBottom = 0;
        glLower.marginTop = 0;
        glLower.marginLeft = 0;
        glLower.marginRight = 0;
        glLower.verticalSpacing = 0;
        glLower.horizontalSpacing = 12;
        lower.setLayout(glLower);
        buttonOK = new Button(lower, SWT.PUSH);
        buttonOK.setText("OK");
        // Both buttons take the width and height of a seven-digit sample in this font, plus 33 and
        // 8 pixels of padding.
        final GC gc = new GC(buttonOK);
        final Point size = gc.textExtent("0123456");
        gc.dispose();
        GridData gdOK = new GridData();
        gdOK.grabExcessHorizontalSpace = false;
        gdOK.grabExcessVerticalSpace = false;
        gdOK.heightHint = size.y + 8;
        gdOK.widthHint = size.x + 33;
        gdOK.horizontalAlignment = SWT.CENTER;
        gdOK.verticalAlignment = SWT.BEGINNING;
        buttonOK.setLayoutData(gdOK);
        // Mirrors the Enter handler: parse, range-check, select the 0-based page, close.
        buttonOK.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                int newPage;
                final String value = text.getText().trim();
                try {
                    newPage = Integer.parseInt(value);
                } catch (final Exception e) {
                    msgNoPageNumbered(value);
                    text.setText(Integer.toString(currentPage));
                    text.setFocus();
                    text.selectAll();
                    return;
                }
                if ((newPage < 1) || (newPage > numPages)) {
                    msgNoPageNumbered(value);
                    text.setText(Integer.toString(currentPage));
                    text.setFocus();
                    text.selectAll();
                    return;
                }
                pdfCanvas.selectPage(newPage - 1);
                shell.close();
            }
        });
        Button buttonCancel = new Button(lower, SWT.PUSH);
        buttonCancel.setText("Cancel");
        GridData gdCancel = new GridData();
        gdCancel.grabExcessHorizontalSpace = false;
        gdCancel.grabExcessVerticalSpace = false;
        gdCancel.heightHint = size.y + 8;
        gdCancel.widthHint = size.x + 33;
        gdCancel.horizontalAlignment = SWT.CENTER;
        gdCancel.verticalAlignment = SWT.BEGINNING;
        buttonCancel.setLayoutData(gdCancel);
        // Closing without selecting leaves the canvas page unchanged.
        buttonCancel.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                shell.close();
            }
        });
        lower.pack();

        shell.pack();
        // Always centred on the parent: x = parent.x + (parent.width - dialog.width) / 2, and the
        // same for y.
        final Rectangle shellBounds = PARENT.getBounds();
        final Point dialogSize = shell.getSize();
        shell.setLocation(shellBounds.x + (shellBounds.width - dialogSize.x)/2,
                shellBounds.y + (shellBounds.height - dialogSize.y)/2);
        shell.open();
        final Display display = PARENT.getDisplay();
        // Blocks until OK succeeds, Cancel is pressed or the window is closed; open then returns
        // null.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return null;
    }

    /**
     * Shows a modal information box parented to this dialog, quoting the trimmed entry; it blocks
     * until the user dismisses it.
     */
    private void msgNoPageNumbered(String value) {
        MessageBox messageBox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
        messageBox.setText("JPview");
        messageBox.setMessage("There is no page numbered '" + value + "' in this document. ");
        messageBox.open();
    }

    public void dispose() {
        // Disposing the shell fires its Dispose listener and ends the loop in open.
        shell.dispose();
    }

    public boolean isOpen() {
    	// True from the start of open until the shell's Dispose listener runs.
    	return isOpen;
    }
}
