/*
 * Runs a find window over the viewer's shell that reads a search string, a match-case flag and a
 * direction from its widgets and passes them to the canvas's findNext on each Enter or Find Next
 * press. open builds the widgets and places the window at a remembered location, or centres it on
 * the parent if there is none. It then runs the display's event loop until the window is disposed,
 * so open does not return while the window is up. Moving the window records its position. Closing
 * or disposing it turns the canvas's search mode off and passes that position to the viewer.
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Launches a search dialog for finding text within a PDF
 */
public final class SWTFindDialog extends Dialog {
    /**
     * Read once when the class loads; the dialog's shell parent, the centring rectangle and the
     * Display used by the event loop all come from this shell.
     */
    private static final Shell PARENT = PdfViewer.SHELL;

    private final Shell shell;

    private final PdfViewer pdfViewer;
    private final PdfCanvas pdfCanvas;

    /**
     * Starts false to match the unchecked box and is read on each findNext call; direction is true
     * while Down is chosen and false while Up is chosen.
     */
    private boolean matchCase;
    private boolean direction = true;

    /**
     * Stays null until the window is moved or setLocation is called; while it is non-null, open
     * places the window here instead of centring it.
     */
    private Point location;

    private Button buttonNext;
    private Text text;
    
    private boolean isOpen;

    /**
     * Initializes the search dialog
     * @param pdfViewer - reference to the pdfViewer
     * @param pdfCanvas - reference to the canvas
     */
    public SWTFindDialog(final PdfViewer pdfViewer, final PdfCanvas pdfCanvas) {
        super(PARENT, SWT.NONE);
        this.pdfViewer = pdfViewer;
        this.pdfCanvas = pdfCanvas;
        // The shell is created once per instance; open adds the listeners and widgets to it.
        this.shell = new Shell(PARENT, SWT.DIALOG_TRIM);
    }

    public Object open() {
    	isOpen = true;
        shell.setText("Find");
        // Keeps location current so close can pass the last position to the viewer.
        shell.addListener(SWT.Move, new Listener() {
            public void handleEvent(Event e) {
                location = shell.getLocation();
            }
        });
        // When the user closes the window, Close fires first and Dispose follows, so close runs on
        // both events.
        shell.addListener(SWT.Close, new Listener() {
            public void handleEvent(Event event) {
                close();
            }
        });
        // This also covers a direct dispose() with no Close event, so search mode is still turned
        // off; the child widgets are released and isOpen is reset.
        shell.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                close();
                buttonNext.dispose();
                text.dispose();
                isOpen = false;
            }
        });
        // Two columns: the left composite holds the inputs and the right composite holds the
        // buttons.
        GridLayout glShell = new GridLayout(2, false);
        glShell.marginWidth = 0;
        glShell.marginHeight = 0;
        glShell.marginBottom = 10;
        glShell.marginTop = 10;
        glShell.marginLeft = 6;
        glShell.marginRight = 6;
        glShell.verticalSpacing = 0;
        glShell.horizontalSpacing = 10;
        shell.setLayout(glShell);

        Composite left = new Composite(shell, SWT.NONE);
        GridData gdLeft = new GridData();
        gdLeft.grabExcessHorizontalSpace = false;
        gdLeft.grabExcessVerticalSpace = false;
        gdLeft.horizontalAlignment = SWT.BEGINNING;
        gdLeft.verticalAlignment = SWT.BEGINNING;
        left.setLayoutData(gdLeft);
        // Three columns: the label plus the text (spanning 2) form the first row, and the checkbox
        // (spanning 2) plus the Direction group form the second.
        GridLayout glLeft = new GridLayout(3, false);
        glLeft.marginWidth = 0;
        glLeft.marginHeight = 0;
        glLeft.marginBottom = 0;
        glLeft.marginTop = 3;
        glLeft.marginLeft = 0;
        glLeft.marginRight = 0;
        glLeft.verticalSpacing = 10;
        glLeft.horizontalSpacing = 12;
        left.setLayout(glLeft);

        Label label = new Label(left, SWT.NONE);
        // The ampersand marks the following letter as the keyboard mnemonic.
        label.setText("Fi&nd what:");
        GridData gdLabel = new GridData();
        gdLabel.grabExcessHorizontalSpace = false;
        gdLabel.grabExcessVerticalSpace = false;
        gdLabel.horizontalAlignment = SWT.BEGINNING;
        gdLabel.verticalAlignment = SWT.CENTER;
        label.setLayoutData(gdLabel);
        label.pack();

        text = new Text(left, SWT.BORDER | SWT.SEARCH);
        GridData gdText = new GridData();
        gdText.grabExcessHorizontalSpace = false;
        gdText.grabExcessVerticalSpace = false;
        gdText.horizontalSpan = 2;
        gdText.horizontalAlignment = SWT.END;
        gdText.verticalAlignment = SWT.CENTER;
        gdText.widthHint = 186;
        text.setLayoutData(gdText);
        text.pack();
        // buttonNext is assigned further down, but this listener fires only on user edits after
        // open has built it. A text made only of spaces still enables the button.
        text.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                Text txt = (Text)event.widget;
                 String str = txt.getText();
                 if (str.length() > 0) {
                    buttonNext.setEnabled(true);
                } else {
                    buttonNext.setEnabled(false);
                }
            }
        });
        // The length check uses the untrimmed text, so "  " passes and findNext then searches for
        // the trimmed, empty string.
        text.addListener(SWT.Traverse, new Listener() {
            public void handleEvent(Event event) {
                if (event.detail == SWT.TRAVERSE_RETURN) {
                    final String str = text.getText();
                    if (str.length() > 0) {
                        findNext();
                    }
                }
            }
        });

        final Button check = new Button(left, SWT.CHECK);
        check.setText("Match &case");
        GridData gdCheck = new GridData();
        gdCheck.grabExcessHorizontalSpace = false;
        gdCheck.grabExcessVerticalSpace = false;
        gdCheck.horizontalAlignment = SWT.BEGINNING;
        gdCheck.horizontalSpan = 2;
        gdCheck.verticalAlignment = SWT.END;
        check.setLayoutData(gdCheck);
        check.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                matchCase = check.getSelection();
           }
        });

        Group group = new Group(left, SWT.SHADOW_ETCHED_IN);
        group.setText("Direction");
        GridData gdGroup = new GridData();
        gdGroup.grabExcessHorizontalSpace = false;
        gdGroup.grabExcessVerticalSpace = false;
        gdGroup.horizontalAlignment = SWT.END;
        gdGroup.horizontalSpan = 1;
        gdGroup.verticalAlignment = SWT.END;
        group.setLayoutData(gdGroup);
        GridLayout glGroup = new GridLayout(2, false);
        glGroup.marginWidth = 0;
        glGroup.marginHeight = 0;
        glGroup.marginBottom = 5;
        glGroup.marginTop = 8;
        glGroup.marginLeft = 3;
        glGroup.marginRight = 4;
        glGroup.verticalSpacing = 0;
        glGroup.horizontalSpacing = 5;
        group.setLayout(glGroup);

        final Button up = new Button(group, SWT.RADIO);
        up.setText("&Up");
        GridData gdUp = new GridData();
        gdUp.grabExcessHorizontalSpace = false;
        gdUp.grabExcessVerticalSpace = false;
        gdUp.horizontalAlignment = SWT.BEGINNING;
        gdUp.verticalAlignment = SWT.CENTER;
        up.setLayoutData(gdUp);
        // Radio buttons that share a parent are mutually exclusive, so choosing Up clears Down and
        // the other way round.
        up.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                direction = false;
            }
        });
        up.pack();

        final Button down = new Button(group, SWT.RADIO);
        down.setText("&Down");
        // Preselected so the radio state agrees with the initial direction = true.
        down.setSelection(true);
        GridData gdDown = new GridData();
        gdDown.grabExcessHorizontalSpace = false;
        gdDown.grabExcessVerticalSpace = false;
        gdDown.horizontalAlignment = SWT.END;
        gdDown.verticalAlignment = SWT.CENTER;
        down.setLayoutData(gdDown);
        down.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                direction = true;
            }
        });
        down.pack();
        group.pack();
        left.pack();

        Composite right = new Composite(shell, SWT.NONE);
        GridData gdRight = new GridData();
        gdRight.grabExcessHorizontalSpace = false;
        gdRight.grabExcessVerticalSpace = false;
        gdRight.horizontalAlignment = SWT.BEGINNING;
        gdRight.verticalAlignment = SWT.BEGINNING;
        right.setLayoutData(gdRight);
        GridLayout glRight = new GridLayout(1, false);
        glRight.marginWidth = 0;
        glRight.marginHeight = 0;
        glRight.marginBottom = 0;
        glRight.marginTop = 0;
        glRight.marginLeft = 0;
        glRight.marginRight = 0;
        glRight.verticalSpacing = 6;
        glRight.horizontalSpacing = 0;
        right.setLayout(glRight);
        buttonNext = new Button(right, SWT.PUSH);
        buttonNext.setText("&Find Next");
        // Measures a seven-digit sample in the button's font so that both buttons scale with the
        // font: width = text width + 33, height = text height + 8. The GC is disposed at once
        // because it holds a native resource.
        final GC gc = new GC(buttonNext);
        final Point size = gc.textExtent("0123456");
        gc.dispose();
        GridData gdNext = new GridData();
        gdNext.grabExcessHorizontalSpace = false;
        gdNext.grabExcessVerticalSpace = false;
        gdNext.heightHint = size.y + 8;
        gdNext.widthHint = size.x + 33;
        gdNext.horizontalAlignment = SWT.CENTER;
        gdNext.verticalAlignment = SWT.BEGINNING;
        buttonNext.setLayoutData(gdNext);
        // Starts disabled because the text field starts empty.
        buttonNext.setEnabled(false);
        buttonNext.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                findNext();
            }
        });
        Button buttonCancel = new Button(right, SWT.PUSH);
        buttonCancel.setText("Cancel");
        GridData gdCancel = new GridData();
        gdCancel.grabExcessHorizontalSpace = false;
        gdCancel.grabExcessVerticalSpace = false;
        gdCancel.heightHint = size.y + 8;
        gdCancel.widthHint = size.x + 33;
        gdCancel.horizontalAlignment = SWT.CENTER;
        gdCancel.verticalAlignment = SWT.BEGINNING;
        buttonCancel.setLayoutData(gdCancel);
        buttonCancel.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Closing the shell fires Close and then Dispose, which ends the loop in open.
                shell.close();
            }
        });
        right.pack();

        shell.pack();
        // Example of centring: parent x=100, width=800, dialog width 300 gives x = 100 +
        // (800-300)/2 = 350.
        if (location != null) {
            shell.setLocation(location.x, location.y);
        } else {
            final Rectangle shellBounds = PARENT.getBounds();
            final Point dialogSize = shell.getSize();
            shell.setLocation(shellBounds.x + (shellBounds.width - dialogSize.x)/2,
                    shellBounds.y + (shellBounds.height - dialogSize.y)/2);
        }
        shell.open();
        
        final Display display = PARENT.getDisplay();
        // Blocks the caller until the shell is disposed, dispatching events meanwhile; open then
        // returns null.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return null;
    }

    /**
     * Finds the next instance of the searchTerm
     */
    public void findNext() {
        // Leading and trailing spaces are dropped. The current matchCase and direction fields are
        // passed as they stand at the moment of the call.
        final String needle = text.getText().trim();
        if (needle != null) {
            pdfCanvas.findNext(needle, matchCase, direction);
        }
    }

    /**
     * Sets the location of the window
     * @param location - point parameter for coordinates
     */
    public void setLocation(Point location) {
        // Only stores the point; it takes effect the next time open positions the window.
        this.location = location;
    }

    /**
     * Leaves search mode and hands the dialog location back to the viewer
     */
    public void close() {
        // Does not close the window. It turns search mode off and passes the last known location
        // to the viewer, which is null if the window never moved and setLocation was never called.
        pdfCanvas.setSearchMode(false);
        pdfViewer.setFindLocation(location);
    }

    public void dispose() {
        // Disposing the shell fires its Dispose listener and ends the event loop in open.
        shell.dispose();
    }

    public boolean isOpen() {
    	return isOpen;
    }
    
    public void setFocus() {
        // Brings keyboard focus back to an existing find window.
        shell.setFocus();
    }
}
