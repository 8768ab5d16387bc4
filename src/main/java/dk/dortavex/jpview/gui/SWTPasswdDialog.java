/*
 * Asks for the password of a protected document in a modal dialog and returns it to the caller.
 * open() builds a warning line naming the file, a masked single-line field and OK/Cancel buttons,
 * then runs its own event loop until the shell is disposed. OK and Return in the field both accept
 * only a non-empty entry; an empty entry leaves the dialog open. Cancel or the window close button
 * ends the dialog with null, so the returned value is always null or a non-empty string.
 */
package dk.dortavex.jpview.gui;

import dk.dortavex.jpview.PdfViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The shell is created in the constructor, but its contents are built only by open().
 */
public final class SWTPasswdDialog extends Dialog {

    private final static Shell             PARENT   = PdfViewer.SHELL;
    /**
     * Inserted verbatim between single quotes in the prompt text.
     */
    private final String                   filePath;
    private final Shell                    shell;
    private Button                         buttonOK;
    private Text                           text;
    /**
     * The result of open(); it is reset to null at the start of each call, and every later
     * assignment leaves it null or non-empty.
     */
    private String                         password;

    public SWTPasswdDialog(final String filePath) {
        super(PARENT, SWT.NONE);
        this.filePath = filePath;
        shell = new Shell(PARENT, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    }

    public Object open() {
        password = null;
        shell.setText("Password");
        // The listener reads buttonOK and text, which are assigned further down in open(), before
        // the shell is shown and can be closed by the user.
        shell.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                buttonOK.dispose();
                text.dispose();
            }
        });

        GridData gdShell = new GridData();
        gdShell.grabExcessHorizontalSpace = false;
        gdShell.grabExcessVerticalSpace = false;
        gdShell.horizontalAlignment = SWT.BEGINNING;
        gdShell.verticalAlignment = SWT.BEGINNING;
        shell.setLayoutData(gdShell);
        
        GridLayout glShell = new GridLayout(1, false);
        glShell.marginWidth = 0;
        glShell.marginHeight = 0;
        glShell.marginBottom = 15;
        glShell.marginTop = 20;
        glShell.marginLeft = 20;
        glShell.marginRight = 20;
        glShell.verticalSpacing = 12;
        glShell.horizontalSpacing = 0;
        shell.setLayout(glShell);

        // Two columns: the warning icon on the left and the wrapping message on the right.
        Composite upper = new Composite(shell, SWT.NONE);
        GridLayout glUpper = new GridLayout(2, false);
        glUpper.marginWidth = 0;
        glUpper.marginHeight = 0;
        glUpper.marginBottom = 0;
        glUpper.marginTop = 0;
        glUpper.marginLeft = 0;
        glUpper.marginRight = 0;
        glUpper.verticalSpacing = 0;
        glUpper.horizontalSpacing = 12;
        upper.setLayout(glUpper);
        
        GridData gdUpper = new GridData();
        gdUpper.grabExcessHorizontalSpace = false;
        gdUpper.grabExcessVerticalSpace = false;
        gdUpper.horizontalAlignment = SWT.BEGINNING;
        gdUpper.verticalAlignment = SWT.BEGINNING;
        gdUpper.widthHint = 450;
        upper.setLayoutData(gdUpper);
        
        // System images belong to the Display, so this one is only borrowed and is not disposed
        // here.
        Image image = Display.getCurrent().getSystemImage(SWT.ICON_WARNING);
        Label warning = new Label(upper, SWT.NONE);
        warning.setImage(image);

        GridData gdWarning = new GridData();
        gdWarning.grabExcessHorizontalSpace = false;
        gdWarning.grabExcessVerticalSpace = false;
        gdWarning.horizontalAlignment = SWT.BEGINNING;
        gdWarning.verticalAlignment = SWT.BEGINNING;
        warning.setLayoutData(gdWarning);
        warning.pack();

        Label label = new Label(upper, SWT.WRAP);
        // The path is used as given, e.g. a.pdf produces "'a.pdf' is protected. Please enter a
        // password to open the document."
        String str = "'" + filePath + "'"+ " is protected. Please enter a password to open the document.";        
        label.setText(str);
        GridData gdLabel = new GridData();
        gdLabel.grabExcessHorizontalSpace = true;
        gdLabel.grabExcessVerticalSpace = false;
        gdLabel.horizontalAlignment = SWT.BEGINNING;
        gdLabel.verticalAlignment = SWT.BEGINNING;
        label.setLayoutData(gdLabel);
        label.pack();
       
        upper.pack();
        
        // A centred row pairing the "Password:" label with the input field.
        Composite middle = new Composite(shell, SWT.NONE);
        GridData gdMiddle = new GridData();
        gdMiddle.grabExcessHorizontalSpace = false;
        gdMiddle.grabExcessVerticalSpace = false;
        gdMiddle.horizontalAlignment = SWT.CENTER;
        gdMiddle.verticalAlignment = SWT.BEGINNING;
        middle.setLayoutData(gdMiddle);
        
        GridLayout glMiddle = new GridLayout(2, false);
        glMiddle.marginWidth = 0;
        glMiddle.marginHeight = 0;
        glMiddle.marginBottom = 0;
        glMiddle.marginTop = 0;
        glMiddle.marginLeft = 0;
        glMiddle.marginRight = 0;
        glMiddle.verticalSpacing = 0;
        glMiddle.horizontalSpacing = 12;
        middle.setLayout(glMiddle);

        final Label label2 = new Label(middle, SWT.NONE);
        label2.setText("Password: ");

        GridData gdLabel2 = new GridData();
        gdLabel2.grabExcessHorizontalSpace = true;
        gdLabel2.grabExcessVerticalSpace = false;
        gdLabel2.horizontalAlignment = SWT.END;
        gdLabel2.verticalAlignment = SWT.CENTER;
        label2.setLayoutData(gdLabel2);
        label2.pack();

        // PASSWORD masks the typed characters; SINGLE keeps the entry to one line, so Return
        // arrives as a traversal event rather than as a newline.
        text = new Text(middle, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
        
        GridData gdText = new GridData();
        gdText.grabExcessHorizontalSpace = false;
        gdText.grabExcessVerticalSpace = false;
        gdText.horizontalAlignment = SWT.BEGINNING;
        gdText.verticalAlignment = SWT.CENTER;
        gdText.widthHint = 190;
        text.setLayoutData(gdText);
        
        text.pack();
        
        // Enter in the password field acts like the OK button
        text.addListener(SWT.Traverse, new Listener() {
            public void handleEvent(Event e) {
                // Applies the same rule as the OK button: an empty field sets password back to
                // null and keeps the dialog open, and focus is already in the field, so it is not
                // moved.
                if (e.detail == SWT.TRAVERSE_RETURN) {
                    password = text.getText();
                    if (!password.isEmpty()) {
                        shell.close();
                    } else {
                        password = null;
                    }
                }
            }
        });
        
        middle.pack();
        
        // Holds OK and Cancel, aligned to the right edge of the dialog.
        Composite lower = new Composite(shell, SWT.NONE);
        GridData gdLower = new GridData();
        gdLower.grabExcessHorizontalSpace = false;
        gdLower.grabExcessVerticalSpace = false;
        gdLower.horizontalAlignment = SWT.END;
        gdLower.verticalAlignment = SWT.BEGINNING;
        lower.setLayoutData(gdLower);
        
        GridLayout glLower = new GridLayout(2,false);
        glLower.marginWidth = 0;
        glLower.marginHeight = 0;
        glLower.marginBottom = 0;
        glLower.marginTop = 2;
        glLower.marginLeft = 0;
        glLower.marginRight = 0;
        glLower.verticalSpacing  = 0;
        glLower.horizontalSpacing = 12;
        lower.setLayout(glLower);
        
        // Stored in the field so the dispose listener above can reach it.
        buttonOK = new Button(lower, SWT.PUSH);
        buttonOK.setText("OK");
        GC gc = new GC(buttonOK);
        // Both buttons share this measurement: width is the sample text's width plus 33 pixels and
        // height its height plus 8, e.g. 42 by 15 gives 75 by 23.
        Point size = gc.textExtent("0123456");
        gc.dispose();
        GridData gdOK = new GridData();
        gdOK.grabExcessHorizontalSpace = false;
        gdOK.grabExcessVerticalSpace = false;
        gdOK.heightHint = size.y + 8;
        gdOK.widthHint = size.x + 33;
        gdOK.horizontalAlignment = SWT.BEGINNING;
        gdOK.verticalAlignment = SWT.CENTER;
        buttonOK.setLayoutData(gdOK);
        
        buttonOK.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // An empty entry is turned back into null and focus returns to the field, so the
                // user can type again without clicking it.
                password = text.getText();
                if (!password.isEmpty()) {
                    shell.close();
                } else {
                    password = null;
                    text.setFocus();
                }
            }
        });
        
        Button buttonCancel = new Button(lower, SWT.PUSH);
        buttonCancel.setText("Cancel");
        GridData gdCancel = new GridData();
        gdCancel.grabExcessHorizontalSpace = false;
        gdCancel.grabExcessVerticalSpace = false;
        gdCancel.heightHint = size.y + 8;
        gdCancel.widthHint = size.x + 33;
        gdCancel.horizontalAlignment = SWT.BEGINNING;
        gdCancel.verticalAlignment = SWT.CENTER;
        buttonCancel.setLayoutData(gdCancel);
        
        buttonCancel.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Set to null explicitly, so a cancel returns null even if the field holds text.
                password = null;
                shell.close();
            }
        });
        
        lower.pack();

        shell.pack();
        // Centres over the parent with integer division: parent y=50, height=600 and dialog height
        // 200 give y = 50 + (600 - 200) / 2 = 250.
        Rectangle shellBounds = PARENT.getBounds();
        Point dialogSize = shell.getSize();
        shell.setLocation(shellBounds.x + (shellBounds.width - dialogSize.x)/2,
                          shellBounds.y + (shellBounds.height - dialogSize.y)/2);

        shell.open();
        Display display = PARENT.getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        // Non-null only when OK or Return closed the dialog with a non-empty entry.
        return password;
    }
}
