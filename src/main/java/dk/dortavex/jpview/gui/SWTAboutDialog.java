/*
 * Builds and shows a modal about dialog over the main shell. A logo sits beside a wrapped label
 * with the version and license text, a link opens the license page in the system browser, and an
 * Ok button sits at the lower right. open() lays out these widgets on the one shell made with the
 * instance, centers it over the parent and then runs a nested event loop until the shell is
 * closed, so the call blocks the caller. Closing disposes that shell, so each new dialog needs a
 * new instance.
 */
package dk.dortavex.jpview.gui;

import dk.dortavex.jpview.PdfViewer;

import java.awt.Desktop;
import java.net.URL;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public final class SWTAboutDialog extends Dialog {
		
	private static final Shell PARENT = PdfViewer.SHELL;
	private static final Display DISPLAY = PdfViewer.DISPLAY;
	/**
	 * Created at field initialization as a child of the main shell; APPLICATION_MODAL blocks input
	 * to the application's other windows while it is open.
	 */
	private final Shell shell = new Shell(PARENT, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	
	public SWTAboutDialog() {
		super(PARENT, SWT.NONE);
	}

    public Object open() {
    	
    	shell.setText("About JPview");
    	
    	// A single column with no margins stacks the upper and lower composites flush, so all
    	// spacing comes from their own margins.
    	GridLayout glShell = new GridLayout(1, false);
    	glShell.marginWidth = 0; glShell.marginHeight = 0;
    	glShell.marginBottom = 0; glShell.marginTop = 0;
    	glShell.marginLeft = 0; glShell.marginRight = 0;
    	glShell.verticalSpacing = 0;
    	shell.setLayout(glShell);
     	
     	GridData gdShell = new GridData();
     	gdShell.grabExcessHorizontalSpace = false; gdShell.grabExcessVerticalSpace = false;
     	gdShell.horizontalAlignment = SWT.BEGINNING; gdShell.verticalAlignment = SWT.BEGINNING;
     	shell.setLayoutData(gdShell);
      	
    	Composite upper = new Composite(shell, SWT.NONE);
    	
    	GridData gdUpper = new GridData();
    	gdUpper.grabExcessHorizontalSpace = false; gdUpper.grabExcessVerticalSpace = false;
    	gdUpper.horizontalAlignment = SWT.BEGINNING; gdUpper.verticalAlignment = SWT.BEGINNING;
    	upper.setLayoutData(gdUpper);
    	
    	// Two columns put the logo on the left and the text composite on the right, 8 px apart.
    	GridLayout glUpper = new GridLayout(2, false);
    	glUpper.marginWidth = 0; glUpper.marginHeight = 0;
    	glUpper.marginBottom = 5; glUpper.marginTop = 15;
    	glUpper.marginLeft = 15; glUpper.marginRight = 15;
    	glUpper.verticalSpacing = 0; glUpper.horizontalSpacing = 8;
    	upper.setLayout(glUpper);
    	
    	Label label1 = new Label(upper, SWT.NONE);
    	label1.setImage(PdfViewer.IMG_LOGO);
    	
    	GridData labelGridData = new GridData();
    	labelGridData.grabExcessHorizontalSpace = false; labelGridData.grabExcessVerticalSpace = false;
    	labelGridData.horizontalAlignment = GridData.BEGINNING; labelGridData.verticalAlignment = GridData.BEGINNING;
    	label1.setLayoutData(labelGridData);
    	label1.pack();
    	
       	// A single column with no margins or spacing stacks the label and the link with no gap.
       	GridLayout glUpper1 = new GridLayout(1, false);
    	glUpper1.marginWidth = 0;
    	glUpper1.marginHeight = 0;
    	glUpper1.marginBottom = 0; glUpper1.marginTop = 0;
    	glUpper1.marginLeft = 0; glUpper1.marginRight = 0;
    	glUpper1.verticalSpacing = 0;
    	glUpper1.horizontalSpacing = 0;
    	
    	Composite upperComposite = new Composite(upper, SWT.NONE);
    	upperComposite.setLayout(glUpper1);
    	
    	Label label2 = new Label(upperComposite, SWT.WRAP);
    	label2.setText("Version 1.1" + "\n" +
    	"Copyright (C) 2013-2014 Alex Example. All rights reserved." + "\n" +
    	"JPview is a free, open source, platform independent PDF reader" + "\n" +
    	"released under the terms of the GNU General Public License," + "\n" +
    	"Version 2." + "\n" + "\n" +
    	"This program is distributed in the hope that it will be useful, but" + "\n" +
    	"WITHOUT ANY WARRANTY; without even the implied warranty" + "\n" +
    	"of MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE." + "\n");
    	label2.pack();
    	
    	Link link = new Link(upperComposite, SWT.NONE);
    	// The trailing newline and space add an extra line below the link before the button area.
    	link.setText("<a>See the GNU General Public License for more details.</a>" + "\n ");
    	link.pack();
    	link.addSelectionListener(new SelectionAdapter() {
    		@Override
    		public void widgetSelected(SelectionEvent event) {
    			// Any exception, including one from a platform without Desktop support, is caught
    			// and dropped, so the click then does nothing.
    			try {
    				URL url = new URL("http://www.gnu.org/licenses/gpl-2.0.html");
        			Desktop.getDesktop().browse(url.toURI());
    			} catch (Exception e) {}
    		}
    	});
    	
    	Composite lower = new Composite(shell, SWT.NONE);
    	
    	GridLayout glLower = new GridLayout(1, false);
    	glLower.marginWidth = 0; glLower.marginHeight = 0;
    	glLower.marginBottom = 11; glLower.marginTop = 5;
    	glLower.marginLeft = 9; glLower.marginRight = 9;
    	glLower.verticalSpacing = 0;
    	lower.setLayout(glLower);
    	
    	GridData gdLower = new GridData();
    	gdLower.grabExcessHorizontalSpace = false; gdLower.grabExcessVerticalSpace = false;
    	// Right alignment places the Ok button at the lower right under the text.
    	gdLower.horizontalAlignment = SWT.RIGHT; gdLower.verticalAlignment = SWT.CENTER;
    	lower.setLayoutData(gdLower);
    	
       	Button button = new Button(lower, SWT.PUSH);
       	button.setText("Ok");
       	button.addSelectionListener(new SelectionAdapter() {
       		@Override
    		public void widgetSelected(SelectionEvent e) {
       			shell.close();
			}
       	});

       	// The button size comes from the width of seven digits in the button's font. An extent of
       	// 49×15 gives hints of 82×23, so the size follows the font and not a fixed pixel count.
       	GC gc = new GC(button);
    	Point size = gc.textExtent("0123456");
    	// The GC holds a native resource and must be disposed once measuring is done.
    	gc.dispose();
    	
       	GridData gdButton = new GridData();
       	gdButton.grabExcessHorizontalSpace = false; gdButton.grabExcessVerticalSpace = false;
    	
       	gdButton.heightHint = size.y + 8; gdButton.widthHint = size.x + 33;	
       	gdButton.horizontalAlignment = SWT.CENTER; gdButton.verticalAlignment = SWT.CENTER;
       	button.setLayoutData(gdButton);
    	
    	// pack applies the size hints, so getSize below returns the final dialog size for
    	// centering.
    	shell.pack();
		
    	Rectangle shellBounds = PARENT.getBounds();
		Point dialogSize = shell.getSize();
	    // Centers on the parent: a parent at x=100 that is 800 wide and a dialog 400 wide give x =
	    // 100 + (800 − 400) / 2 = 300. The result goes negative if the dialog is larger than the
	    // parent.
	    shell.setLocation(shellBounds.x + (shellBounds.width - dialogSize.x) / 2,
	    		shellBounds.y + (shellBounds.height - dialogSize.y) / 2);

		shell.open();

		// The nested loop keeps dispatching events until Ok or the window close button disposes
		// the shell; only then does open() return.
		while (!shell.isDisposed()) {
	    	if (!DISPLAY.readAndDispatch()) {
	    		DISPLAY.sleep();
	    	}
	    }
	    
		// Always returns null, so the caller gets no result from the dialog.
		return null;
    }
    
}
