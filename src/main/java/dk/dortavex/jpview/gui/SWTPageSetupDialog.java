/*
 * Shows a modal page-setup dialog over the viewer's main shell and saves the user's printing
 * orientation and page-sizing choices. The constructor loads two int codes from the shared viewer
 * properties. The radio buttons built in open() overwrite those codes as they are clicked. Only
 * the Ok button writes the codes back, through updateProperties(), before closing; Cancel or the
 * window close button discards them. open() blocks in its own event loop until the dialog shell is
 * disposed and always returns null.
 */
package dk.dortavex.jpview.gui;

import dk.dortavex.jpview.PdfViewer;
import dk.dortavex.jpview.PdfViewerProperties;

import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * The shell that is shown is the field below, which this class creates with the viewer's shell as
 * its parent.
 */
public final class SWTPageSetupDialog extends Dialog {

    /**
     * Both statics are copied from PdfViewer when this class is first initialised, so the viewer's
     * shell and properties must already exist before any dialog is built.
     */
    private final static Shell            PARENT = PdfViewer.SHELL;
    private final static PdfViewerProperties PROPERTIES = PdfViewer.PROPERTIES;

    /**
     * Created together with the object, so it exists before open() adds any widgets;
     * APPLICATION_MODAL blocks input to the application's other windows while the dialog is open.
     */
    private final Shell shell = new Shell(PARENT, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    // 0 = auto, 1 = portrait, 2 = landscape
    private int orientation = 0;
    // 0 = fit, 1 = actual size, 2 = shrink oversized pages
    private int pageSizing = 2;

    /**
     * A null property keeps the field default (auto orientation, shrink oversized pages); a stored
     * value that is not a decimal integer makes Integer.parseInt throw NumberFormatException out
     * of the constructor.
     */
    public SWTPageSetupDialog() {
        super(PARENT, SWT.NONE);
        String key = PROPERTIES.getOrientation();
        if (key != null) orientation = Integer.parseInt(key);
        key = PROPERTIES.getPageSizing();
        if (key != null) pageSizing = Integer.parseInt(key);
    }

    /**
     * Builds every widget, centres the shell over the parent, then pumps events until Ok, Cancel
     * or the window close button disposes the shell.
     */
    public Object open() {
        shell.setText("Page Setup");
        
        GridLayout glShell = new GridLayout(1, false);
        glShell.marginWidth = 0;
        glShell.marginHeight = 0;
        glShell.marginBottom = 0;
        glShell.marginTop = 7;
        glShell.marginLeft = 6;
        glShell.marginRight = 6;
        glShell.verticalSpacing = 0;
        glShell.horizontalSpacing = 12;
        shell.setLayout(glShell);
        
        // The fixed 390-pixel width hint on the tab folder sets the dialog's width; the two groups
        // inside stretch to fill it.
        TabFolder tabFolder = new TabFolder(shell, SWT.NONE);
        GridData gdTab = new GridData();
        gdTab.grabExcessHorizontalSpace = false;
        gdTab.grabExcessVerticalSpace = false;
        gdTab.horizontalAlignment = SWT.BEGINNING;
        gdTab.verticalAlignment = SWT.BEGINNING;
        gdTab.widthHint = 390;
        tabFolder.setLayoutData(gdTab);
                
        TabItem item = new TabItem(tabFolder, SWT.NONE);
        item.setText("Printing");
       
        Composite left = new Composite(tabFolder, SWT.NONE);
        item.setControl(left);
        
        GridLayout glLeft = new GridLayout(1, false);
        glLeft.marginWidth = 0;
        glLeft.marginHeight = 0;
        glLeft.marginTop = 10;
        glLeft.marginBottom = 11;
        glLeft.marginLeft = 11;
        glLeft.marginRight = 11;
        glLeft.verticalSpacing = 11;
        glLeft.horizontalSpacing = 0;
        left.setLayout(glLeft);

        // Radio buttons that share a Group are mutually exclusive, so orientation and page sizing
        // sit in separate groups to be chosen independently.
        Group groupOrientation = new Group(left,SWT.SHADOW_ETCHED_IN);
        groupOrientation.setText("Orientation");
        GridData gdGroup = new GridData();
        gdGroup.grabExcessHorizontalSpace = true;
        gdGroup.grabExcessVerticalSpace = false;
        gdGroup.horizontalAlignment = SWT.FILL;
        gdGroup.verticalAlignment = SWT.END;
        groupOrientation.setLayoutData(gdGroup);
        
        GridLayout glGroup = new GridLayout(1, false);
        glGroup.marginWidth = 0;
        glGroup.marginHeight = 0;
        glGroup.marginBottom = 5;
        glGroup.marginTop = 8;
        glGroup.marginLeft = 3;
        glGroup.marginRight = 4;
        glGroup.verticalSpacing = 6;
        glGroup.horizontalSpacing = 5;
        groupOrientation.setLayout(glGroup);

        final Button auto = new Button(groupOrientation,SWT.RADIO);
        auto.setText("&Auto portrait/landscape");
        // One of the three buttons starts selected only when the stored code is 0, 1 or 2; any
        // other code leaves all three unselected and is kept unless the user clicks one.
        auto.setSelection(orientation == 0);
        
        GridData gdAuto = new GridData();
        gdAuto.grabExcessHorizontalSpace = false;
        gdAuto.grabExcessVerticalSpace = false;
        gdAuto.horizontalAlignment = SWT.BEGINNING;
        gdAuto.verticalAlignment = SWT.CENTER;
        auto.setLayoutData(gdAuto);
        // Each listener writes its code straight into the field; nothing reaches the properties
        // until Ok is pressed.
        auto.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                orientation = 0;
            }
        });
        auto.pack();
        
        final Button portrait = new Button(groupOrientation, SWT.RADIO);
        portrait.setText("&Portrait");
        portrait.setSelection(orientation == 1);

        GridData gdPortrait = new GridData();
        gdPortrait.grabExcessHorizontalSpace = false;
        gdPortrait.grabExcessVerticalSpace = false;
        gdPortrait.horizontalAlignment = SWT.BEGINNING;
        gdPortrait.verticalAlignment = SWT.CENTER;
        portrait.setLayoutData(gdPortrait);
        
        portrait.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                orientation = 1;
            }
        });
        
        portrait.pack();
        
        final Button landscape = new Button(groupOrientation,SWT.RADIO);
        landscape.setText("&Landscape");
        landscape.setSelection(orientation == 2);

        GridData gdLandscape = new GridData();
        gdLandscape.grabExcessHorizontalSpace = false;
        gdLandscape.grabExcessVerticalSpace = false;
        gdLandscape.horizontalAlignment = SWT.BEGINNING;
        gdLandscape.verticalAlignment = SWT.CENTER;
        landscape.setLayoutData(gdLandscape);
        
        landscape.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                orientation = 2;
            }
        });
        
        landscape.pack();
        
        groupOrientation.pack();

        Group groupPS = new Group(left,SWT.SHADOW_ETCHED_IN);
        groupPS.setText("Page Sizing");
        GridData gdGroupPS = new GridData();
        gdGroupPS.grabExcessHorizontalSpace = true;
        gdGroupPS.grabExcessVerticalSpace = false;
        gdGroupPS.horizontalAlignment = SWT.FILL;
        gdGroupPS.verticalAlignment = SWT.END;
        groupPS.setLayoutData(gdGroupPS);
        
        GridLayout glGroupPS = new GridLayout(1, false);
        glGroupPS.marginWidth = 0;
        glGroupPS.marginHeight = 0;
        glGroupPS.marginBottom = 5;
        glGroupPS.marginTop = 8;
        glGroupPS.marginLeft = 3;
        glGroupPS.marginRight = 4;
        glGroupPS.verticalSpacing = 6;
        glGroupPS.horizontalSpacing = 5;
        groupPS.setLayout(glGroupPS);

        final Button fit = new Button(groupPS,SWT.RADIO);
        fit.setText("&Fit");
        // Same preselection rule as the orientation buttons, applied to pageSizing.
        fit.setSelection(pageSizing == 0);

        GridData gdFit = new GridData();
        gdFit.grabExcessHorizontalSpace = false;
        gdFit.grabExcessVerticalSpace = false;
        gdFit.horizontalAlignment = SWT.BEGINNING;
        gdFit.verticalAlignment = SWT.CENTER;
        fit.setLayoutData(gdFit);
        
        fit.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                pageSizing = 0;
            }
        });
        
        fit.pack();
        
        final Button actualSize = new Button(groupPS,SWT.RADIO);
        actualSize.setText("&Actual size");
        actualSize.setSelection(pageSizing == 1);

        GridData gdActualSize = new GridData();
        gdActualSize.grabExcessHorizontalSpace = false;
        gdActualSize.grabExcessVerticalSpace = false;
        gdActualSize.horizontalAlignment = SWT.BEGINNING;
        gdActualSize.verticalAlignment = SWT.CENTER;
        actualSize.setLayoutData(gdActualSize);
        
        actualSize.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                pageSizing = 1;
            }
        });
        
        actualSize.pack();
        
        Button shrink = new Button(groupPS,SWT.RADIO);
        shrink.setText("&Shrink oversized pages");
        shrink.setSelection(pageSizing == 2);

        GridData gdShrink = new GridData();
        gdShrink.grabExcessHorizontalSpace = false;
        gdShrink.grabExcessVerticalSpace = false;
        gdShrink.horizontalAlignment = SWT.BEGINNING;
        gdShrink.verticalAlignment = SWT.CENTER;
        shrink.setLayoutData(gdShrink);
        
        shrink.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                pageSizing = 2;
            }
        });
        
        shrink.pack();
        
        groupPS.pack();
        
        left.pack();

        // Holds Ok and Cancel in one row; END alignment combined with horizontal grab pushes the
        // row to the dialog's right edge.
        Composite lower = new Composite(shell, SWT.NONE);
        GridData gdLower = new GridData();
        gdLower.grabExcessHorizontalSpace = true;
        gdLower.grabExcessVerticalSpace = false;
        gdLower.horizontalAlignment = SWT.END;
        gdLower.verticalAlignment = SWT.CENTER;
        lower.setLayoutData(gdLower);
        
        GridLayout glLower = new GridLayout(2,false);
        glLower.marginWidth = 0;
        glLower.marginHeight = 0;
        glLower.marginBottom = 7;
        glLower.marginTop = 6;
        glLower.marginLeft = 0;
        glLower.marginRight = 0;
        glLower.verticalSpacing  = 6;
        glLower.horizontalSpacing = 6;
        lower.setLayout(glLower);
        
        Button buttonOk = new Button(lower, SWT.PUSH);
        buttonOk.setText("Ok");
        // The GC measures a seven-character sample string in the button's font and is disposed
        // right away because it holds a native resource.
        GC gc = new GC(buttonOk);
        Point size = gc.textExtent("0123456");
        gc.dispose();
        GridData gdOk = new GridData();
        gdOk.grabExcessHorizontalSpace = false;
        gdOk.grabExcessVerticalSpace = false;
        // Both buttons get the same hints from this one measurement, e.g. an extent of 42 by 15
        // gives 75 by 23 pixels, so Ok and Cancel are equally sized whatever their labels.
        gdOk.heightHint = size.y + 8;
        gdOk.widthHint = size.x + 33;
        gdOk.horizontalAlignment = SWT.END;
        gdOk.verticalAlignment = SWT.CENTER;
        buttonOk.setLayoutData(gdOk);
        
        buttonOk.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Saving and closing happen together in updateProperties().
                updateProperties();
            }
        });

        Button buttonCancel = new Button(lower, SWT.PUSH);
        buttonCancel.setText("Cancel");
        GridData gdCancel = new GridData();
        gdCancel.grabExcessHorizontalSpace = false;
        gdCancel.grabExcessVerticalSpace = false;
        gdCancel.heightHint = size.y + 8;
        gdCancel.widthHint = size.x + 33;
        gdCancel.horizontalAlignment = SWT.END;
        gdCancel.verticalAlignment = SWT.CENTER;
        buttonCancel.setLayoutData(gdCancel);
        
        buttonCancel.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Closing disposes the shell without writing the properties, which ends the loop
                // in open().
                shell.close();
            }
        });

        shell.pack();
        // Centres the dialog over the parent: with parent x=100 and width=800 and a 400-pixel-wide
        // dialog, x = 100 + (800 - 400) / 2 = 300. A dialog larger than the parent gets a negative
        // offset and overhangs it.
        Rectangle shellBounds = PARENT.getBounds();
        Point dialogSize = shell.getSize();
        shell.setLocation(shellBounds.x + (shellBounds.width - dialogSize.x)/2,
                          shellBounds.y + (shellBounds.height - dialogSize.y)/2);

        shell.open();
        Display display = PARENT.getDisplay();
        // readAndDispatch returns false when no event is waiting, and sleep then parks the thread
        // until one arrives, so the loop does not spin.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        return null;
    }

    /**
     * Writes the current int codes, which are whatever the radio listeners last stored, to the
     * shared properties, then closes the shell, which ends the event loop in open().
     */
    public void updateProperties() {
        PROPERTIES.setOrientation(orientation);
        PROPERTIES.setPageSizing(pageSizing);
        shell.close();
    }

}
