/*
 * Builds and runs a modal, read-only window that reports facts about the document open in a
 * PdfCanvas, across three tabs: Description, Advanced and Security. open() first gathers every
 * value into local strings inside one try block, from the document's info dictionary, its locator,
 * its version and the current page's base size. If the document is missing or any lookup throws,
 * the window is disposed and nothing is shown. Only then does it build the widgets, pack and
 * center the window over the main viewer shell, and run a local event loop until the window is
 * disposed. Ok and Cancel both just close the window, and open() always returns null.
 */
package dk.dortavex.jpview.gui;

import de.intarsys.pdf.cos.COSInfoDict;
import de.intarsys.pdf.crypt.IAccessPermissions;
import de.intarsys.pdf.pd.PDDocument;

import dk.dortavex.jpview.PdfCanvas;
import dk.dortavex.jpview.PdfViewer;

import java.text.DecimalFormat;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * An SWT Dialog subclass whose open() blocks the caller until the window closes. Each instance
 * owns one Shell, built in the constructor and disposed on every return from open, so each showing
 * needs a new instance.
 */
public final class SWTPropertiesDialog extends Dialog {
	
	/**
	 * Read once, when this class is initialized, from the viewer's static shell. It is the owner
	 * of the modal window, the rectangle used to center it and the source of the Display for the
	 * event loop.
	 */
	private final static Shell PARENT = PdfViewer.SHELL;
	/**
	 * Shared background for the read-only text fields. It is borrowed from the viewer and is not
	 * disposed here.
	 */
	private final static Color COLOR_WHITE = PdfViewer.COLOR_WHITE;
	/**
	 * Millimetres per inch, used to turn page sizes from inches into millimetres.
	 */
	private final static double INCH_MM = 25.4;
	/**
	 * Units per inch of the page's base size. Dividing a base width by 72 gives inches.
	 */
	private final static double POINT_POSTSCRIPT = 72.0;

	private final PdfCanvas pdfCanvas;
	/**
	 * Supplied by the caller and only used to choose the text of the Security Method row. Nothing
	 * here inspects the document's encryption to set it.
	 */
	private final boolean passwordSecurity;
	/**
	 * Created once per instance with the parent's trim and application-modal style, so input to
	 * the viewer is blocked while it is open.
	 */
	private final Shell shell;
	
	/**
	 * Does no document work; it only stores its arguments and creates the still-empty modal shell.
	 * All reading of the document is deferred to open().
	 */
	public SWTPropertiesDialog(final PdfCanvas pdfCanvas, final boolean passwordSecurity) {
		super(PARENT, SWT.NONE);
		this.pdfCanvas = pdfCanvas;
		this.passwordSecurity = passwordSecurity;
		shell = new Shell(PARENT, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	}
	
	/**
	 * Works in two phases. First it collects every displayed value into local strings, turning
	 * nulls into empty strings so that the later setText calls receive no null. Then it builds the
	 * tabs in a fixed order and blocks in the event loop. The return value is always null and
	 * carries no result.
	 */
	public Object open() {

		// These start as null and are filled inside the try block. Every path that reaches the
		// widget code has set each one, because the info-dictionary and file-size branches each
		// assign in both their if and else arms.
		String title = null;
		String subject = null;
		String author = null;
		String keywords = null;
		String creationDate = null;
		String modifiedDate = null;
		String application = null;
		String producer = null;
		String version = null;
		String location = null;
		String filesize = null;
		String pagesize = null;
		// Computed before the try block, so an exception from getNumPages is not caught by the
		// handler below.
		String numPages = Integer.toString(pdfCanvas.getNumPages());
		
		PDDocument doc = null;
				
		try {
			// Zero-based index into the page array read further down. If it is out of range, the
			// array access throws, the catch disposes the shell, and no dialog appears.
			final int currentPage = pdfCanvas.getCurrentPage();
			int pixelWidth = 0;
			int pixelHeight = 0;
			
			doc = pdfCanvas.getDoc();
			// With no document loaded there is nothing to report. The shell made in the
			// constructor is disposed so it does not linger, and open returns at once.
			if (doc==null) {
				shell.dispose();
				return null;
			}
			// May be null for a file without an info dictionary. That case is handled below by the
			// branch that blanks all eight descriptive fields.
			final COSInfoDict info = doc.getInfoDict();
			
			// Extract the directory part of the file path
			String file = doc.getLocator().getFullName();
			// A backslash separator is tried first and a forward slash only if there is none. For
			// example, "C:\docs\a.pdf" gives idx 7, and the substring up to idx+1 keeps the
			// trailing separator, giving "C:\docs\".
			int idx = file.lastIndexOf("\\");
			if (idx<0) idx = file.lastIndexOf("/");
			// When neither separator occurs, the location is shown as an empty string rather than
			// the full name.
			if (idx>=0) {
				try {
					location = file.substring(0,idx+1);
				} catch (Exception exp) {
					// do nothing
				}
			} else {
				location = "";
			}
			
			// A null version gives the empty string, so this value is never null.
			version = (doc.cosGetDoc().stGetDoc().getDocType().getVersion()==null ? 
				"" : doc.cosGetDoc().stGetDoc().getDocType().getVersion());
			
			// The length of the underlying random-access data in bytes. A value of zero or less
			// makes the size text empty.
			long bytes = doc.getLocator().getRandomAccess().getLength();
			if (bytes>0) {
				// Integer division truncates toward zero. For example, 1,536,500 bytes gives 1500
				// KB, and the line reads "1,500 KB (1,536,500 bytes)".
				int kb = (int)(bytes/1024l);
				// The pattern adds grouping separators every three digits according to the default
				// locale. The fraction part never appears here because both arguments are whole
				// numbers.
				DecimalFormat fdf = new DecimalFormat("###,###.##");
				filesize = fdf.format(kb) + " KB (" + fdf.format(bytes) + " bytes)";
			} else {
				// Set explicitly so the File Size row receives an empty string, not null.
				filesize="";
			}
			
			// Each getter is called twice, once for the null test and once for the value. A null
			// entry becomes "" so every Text and Label below gets a non-null string.
			if (info!=null) {
				title = info.getTitle()==null ? "" : info.getTitle(); 
				subject = info.getSubject()==null ? "" : info.getSubject();
				author = info.getAuthor()==null ? "" : info.getAuthor();
				keywords = info.getKeywords()==null ? "" : info.getKeywords();
				creationDate = info.getCreationDateString()==null ? "" : info.getCreationDateString();
				modifiedDate = info.getModDateString()==null ? "" : info.getModDateString();
				application = info.getCreator()==null ? "" : info.getCreator();
				producer = info.getProducer()==null ? "" : info.getProducer();
			} else {
				title = ""; 
				subject = "";
				author = "";
				keywords = "";
				creationDate = "";
				modifiedDate = "";
				application = "";
				producer = "";
			}
			
			// Extract pagesize
			pixelWidth =(int)pdfCanvas.getPageArray().pdfPages[currentPage].basePageWidth;
			// Both base dimensions are cast to int before conversion, so fractional units are
			// dropped. A base width of 595.3 becomes 595.
			pixelHeight =(int)pdfCanvas.getPageArray().pdfPages[currentPage].basePageHeight;
			// Converts through inches: units / 72 * 25.4. For example, 612 x 792 gives 8.5 x 11
			// inches, which is 215.9 x 279.4 mm. Only the current page is measured, not every
			// page.
			double width = this.pixelsToMillis(pixelWidth, POINT_POSTSCRIPT);
			double height = this.pixelsToMillis(pixelHeight, POINT_POSTSCRIPT);
			// At most one decimal place, with no trailing zero. So 210.0 prints as "210" and 215.9
			// prints as "215.9".
			DecimalFormat df = new DecimalFormat("#.#");
			pagesize = df.format(width) + " x " + df.format(height) + " mm"; 
			
		} catch (Exception exp) {
			// Any failure while gathering values, such as a missing locator, an I/O error from the
			// length query or a bad page index, abandons the dialog silently. The shell is
			// disposed and no window is shown.
			shell.dispose();
			return null;
		}

		// The shell uses a single-column grid. The tab folder goes in row one and the button bar
		// in row two, in the order they are created.
		shell.setText("Document Properties");
		final GridLayout glShell = new GridLayout(1, false);
		glShell.marginWidth = 0;
		glShell.marginHeight = 0;
		glShell.marginBottom = 0;
		glShell.marginTop = 7;
		glShell.marginLeft = 6;
		glShell.marginRight = 6;
		glShell.verticalSpacing = 0;
		glShell.horizontalSpacing = 0;
		shell.setLayout(glShell);
		
		// The 390-pixel width hint fixes the folder's width, while its height follows the tallest
		// tab page when the shell is packed.
		final TabFolder tabFolder = new TabFolder(shell, SWT.NONE);
		final GridData gdTab = new GridData();
		gdTab.grabExcessHorizontalSpace = false;
		gdTab.grabExcessVerticalSpace = false;
		gdTab.horizontalAlignment = SWT.BEGINNING;
		gdTab.verticalAlignment = SWT.BEGINNING;
		gdTab.widthHint = 390;
		tabFolder.setLayoutData(gdTab);
		
		// Tab order follows creation order: Description, Advanced, Security.
		final TabItem item = new TabItem(tabFolder, SWT.NONE);
		item.setText("Description");
		
		// Each tab page is a composite parented to the folder and attached with setControl. A page
		// created with another parent would not be shown by the tab.
		final Composite left = new Composite(tabFolder, SWT.NONE);
		item.setControl(left);
		final GridData gdLeft = new GridData();
		gdLeft.grabExcessHorizontalSpace = false;
		gdLeft.grabExcessVerticalSpace = false;
		gdLeft.horizontalAlignment = SWT.BEGINNING;
		gdLeft.verticalAlignment = SWT.BEGINNING;
		left.setLayoutData(gdLeft);
		
		final GridLayout glLeft = new GridLayout(1, false);
		glLeft.marginWidth = 0;
		glLeft.marginHeight = 0;
		glLeft.marginTop = 10;
		glLeft.marginBottom = 11;
		glLeft.marginLeft = 11;
		glLeft.marginRight = 11;
		glLeft.verticalSpacing = 11;
		glLeft.horizontalSpacing = 0;
		left.setLayout(glLeft);
		
		
		// The grouping frame fills its page, since it grabs and fills in both directions.
		final Group groupDescription = new Group(left, SWT.SHADOW_ETCHED_IN);
		groupDescription.setText("Description");
		final GridData gdGroup = new GridData();
		gdGroup.grabExcessHorizontalSpace = true;
		gdGroup.grabExcessVerticalSpace = true;
		gdGroup.horizontalAlignment = SWT.FILL;
		gdGroup.verticalAlignment = SWT.FILL;
		groupDescription.setLayoutData(gdGroup);
		
		// A two-column grid. Widgets are placed row by row in creation order, so each caption
		// Label must be followed by exactly one value widget. Adding or removing a single widget
		// shifts every later row.
		final GridLayout glGroup = new GridLayout(2, false);
		glGroup.marginWidth = 0;
		glGroup.marginHeight = 0;
		glGroup.marginBottom = 5;
		glGroup.marginTop = 8;
		glGroup.marginLeft = 6;
		glGroup.marginRight = 8;
		glGroup.verticalSpacing = 13;
		glGroup.horizontalSpacing = 12;
		groupDescription.setLayout(glGroup);
		
		// File 
		final Label labFile = new Label(groupDescription, SWT.NONE);
		labFile.setText("File:");
		final GridData gdLabFile = new GridData();
		gdLabFile.grabExcessHorizontalSpace = false;
		gdLabFile.grabExcessVerticalSpace = false;
		gdLabFile.horizontalAlignment = SWT.BEGINNING;
		gdLabFile.verticalAlignment = SWT.CENTER;
		labFile.setLayoutData(gdLabFile);
		
		// The name shown is doc.getName() with ".pdf" appended, whatever the real file name is.
		// WRAP together with the 260-pixel width hint lets a long name break over several lines
		// instead of widening the dialog.
		final Label labFileRes = new Label(groupDescription, SWT.WRAP);
		labFileRes.setText(doc.getName() + ".pdf");
		final GridData gdLabFileRes = new GridData();
		gdLabFileRes.grabExcessHorizontalSpace = true;
		gdLabFileRes.grabExcessVerticalSpace = false;
		gdLabFileRes.horizontalAlignment = SWT.BEGINNING;
		gdLabFileRes.verticalAlignment = SWT.CENTER;
		gdLabFileRes.widthHint = 260;
		labFileRes.setLayoutData(gdLabFileRes);
				
		// Title
		final Label labTitle = new Label(groupDescription, SWT.NONE);
		labTitle.setText("Title:");
		final GridData gdLabTitle = new GridData();
		gdLabTitle.grabExcessHorizontalSpace = false;
		gdLabTitle.grabExcessVerticalSpace = false;
		gdLabTitle.horizontalAlignment = SWT.BEGINNING;
		gdLabTitle.verticalAlignment = SWT.CENTER;
		labTitle.setLayoutData(gdLabTitle);
		
		// A read-only Text is used instead of a Label, so the user can select and copy the title.
		// The white background keeps it looking like a field, not like disabled text.
		final Text txtTitle = new Text(groupDescription, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY | SWT.SEARCH);
		txtTitle.setText(title);
		txtTitle.setBackground(COLOR_WHITE);
		final GridData gdTxtTitleRes = new GridData();
		gdTxtTitleRes.grabExcessHorizontalSpace = true;
		gdTxtTitleRes.grabExcessVerticalSpace = false;
		gdTxtTitleRes.horizontalAlignment = SWT.BEGINNING;
		gdTxtTitleRes.verticalAlignment = SWT.CENTER;
		gdTxtTitleRes.widthHint = 260;
		txtTitle.setLayoutData(gdTxtTitleRes);
		
		// Author 
		final Label labAuthor = new Label(groupDescription, SWT.NONE);
		labAuthor.setText("Author:");
		final GridData gdLabAuthor = new GridData();
		gdLabAuthor.grabExcessHorizontalSpace = false;
		gdLabAuthor.grabExcessVerticalSpace = false;
		gdLabAuthor.horizontalAlignment = SWT.BEGINNING;
		gdLabAuthor.verticalAlignment = SWT.CENTER;
		labAuthor.setLayoutData(gdLabAuthor);
		
		final Text txtAuthor = new Text(groupDescription, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY | SWT.SEARCH);
		txtAuthor.setText(author);
		txtAuthor.setBackground(COLOR_WHITE);
		final GridData gdTxtAuthorRes = new GridData();
		gdTxtAuthorRes.grabExcessHorizontalSpace = true;
		gdTxtAuthorRes.grabExcessVerticalSpace = false;
		gdTxtAuthorRes.horizontalAlignment = SWT.BEGINNING;
		gdTxtAuthorRes.verticalAlignment = SWT.CENTER;
		gdTxtAuthorRes.widthHint = 260;
		txtAuthor.setLayoutData(gdTxtAuthorRes);
		
		// Subject 
		final Label labSubject = new Label(groupDescription, SWT.NONE);
		labSubject.setText("Subject:");
		final GridData gdLabSubject = new GridData();
		gdLabSubject.grabExcessHorizontalSpace = false;
		gdLabSubject.grabExcessVerticalSpace = false;
		gdLabSubject.horizontalAlignment = SWT.BEGINNING;
		gdLabSubject.verticalAlignment = SWT.CENTER;
		labSubject.setLayoutData(gdLabSubject);
		
		final Text txtSubject = new Text(groupDescription, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY | SWT.SEARCH);
		txtSubject.setText(subject);
		txtSubject.setBackground(COLOR_WHITE);
		final GridData gdTxtSubjectRes = new GridData();
		gdTxtSubjectRes.grabExcessHorizontalSpace = true;
		gdTxtSubjectRes.grabExcessVerticalSpace = false;
		gdTxtSubjectRes.horizontalAlignment = SWT.BEGINNING;
		gdTxtSubjectRes.verticalAlignment = SWT.CENTER;
		gdTxtSubjectRes.widthHint = 260;
		txtSubject.setLayoutData(gdTxtSubjectRes);
		
		// Keywords 
		final Label labKeywords = new Label(groupDescription, SWT.NONE);
		labKeywords.setText("Keywords:");
		final GridData gdLabKeywords = new GridData();
		gdLabKeywords.grabExcessHorizontalSpace = false;
		gdLabKeywords.grabExcessVerticalSpace = false;
		gdLabKeywords.horizontalAlignment = SWT.BEGINNING;
		// Top-aligned, unlike the other captions, so "Keywords:" lines up with the first line of
		// the 75-pixel-high multi-line field beside it.
		gdLabKeywords.verticalAlignment = SWT.BEGINNING;
		labKeywords.setLayoutData(gdLabKeywords);
		
		// MULTI and WRAP with a fixed height hint: long keyword lists wrap inside the box instead
		// of enlarging the dialog.
		final Text txtKeywords = new Text(groupDescription, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.READ_ONLY | SWT.SEARCH);
		txtKeywords.setText(keywords);
		txtKeywords.setBackground(COLOR_WHITE);
		final GridData gdTxtKeywordsRes = new GridData();
		gdTxtKeywordsRes.grabExcessHorizontalSpace = true;
		gdTxtKeywordsRes.grabExcessVerticalSpace = false;
		gdTxtKeywordsRes.horizontalAlignment = SWT.BEGINNING;
		gdTxtKeywordsRes.verticalAlignment = SWT.BEGINNING;
		gdTxtKeywordsRes.widthHint = 260;
		gdTxtKeywordsRes.heightHint = 75;
		txtKeywords.setLayoutData(gdTxtKeywordsRes);
		
		// Created
		final Label labCreated = new Label(groupDescription, SWT.NONE);
		labCreated.setText("Created:");
		final GridData gdLabCreated = new GridData();
		gdLabCreated.grabExcessHorizontalSpace = false;
		gdLabCreated.grabExcessVerticalSpace = false;
		gdLabCreated.horizontalAlignment = SWT.BEGINNING;
		gdLabCreated.verticalAlignment = SWT.CENTER;
		labCreated.setLayoutData(gdLabCreated);
		
		// The date text is shown exactly as the info dictionary returns it, without any parsing or
		// reformatting here.
		final Label labCreatedRes = new Label(groupDescription, SWT.NONE);
		labCreatedRes.setText(creationDate);
		final GridData gdLabCreatedRes = new GridData();
		gdLabCreatedRes.grabExcessHorizontalSpace = true;
		gdLabCreatedRes.grabExcessVerticalSpace = false;
		gdLabCreatedRes.horizontalAlignment = SWT.BEGINNING;
		gdLabCreatedRes.verticalAlignment = SWT.CENTER;
		labCreatedRes.setLayoutData(gdLabCreatedRes);
		
		// Modified
		final Label labModified = new Label(groupDescription, SWT.NONE);
		labModified.setText("Modified:");
		final GridData gdLabModified = new GridData();
		gdLabModified.grabExcessHorizontalSpace = false;
		gdLabModified.grabExcessVerticalSpace = false;
		gdLabModified.horizontalAlignment = SWT.BEGINNING;
		gdLabModified.verticalAlignment = SWT.CENTER;
		labModified.setLayoutData(gdLabModified);
		
		final Label labModifiedRes = new Label(groupDescription, SWT.NONE);
		labModifiedRes.setText(modifiedDate);
		final GridData gdLabModifiedRes = new GridData();
		gdLabModifiedRes.grabExcessHorizontalSpace = true;
		gdLabModifiedRes.grabExcessVerticalSpace = false;
		gdLabModifiedRes.horizontalAlignment = SWT.BEGINNING;
		gdLabModifiedRes.verticalAlignment = SWT.CENTER;
		labModifiedRes.setLayoutData(gdLabModifiedRes);
		
		// Application
		final Label labApp = new Label(groupDescription, SWT.NONE);
		labApp.setText("Application:");
		final GridData gdLabApp = new GridData();
		gdLabApp.grabExcessHorizontalSpace = false;
		gdLabApp.grabExcessVerticalSpace = false;
		gdLabApp.horizontalAlignment = SWT.BEGINNING;
		gdLabApp.verticalAlignment = SWT.CENTER;
		labApp.setLayoutData(gdLabApp);
		
		// Wraps at the same 260-pixel width as the other value columns, so a long creator string
		// does not widen the tab.
		final Label labAppRes = new Label(groupDescription, SWT.WRAP);
		labAppRes.setText(application);
		final GridData gdLabAppRes = new GridData();
		gdLabAppRes.grabExcessHorizontalSpace = true;
		gdLabAppRes.grabExcessVerticalSpace = false;
		gdLabAppRes.horizontalAlignment = SWT.BEGINNING;
		gdLabAppRes.verticalAlignment = SWT.CENTER;
		gdLabAppRes.widthHint = 260;
		labAppRes.setLayoutData(gdLabAppRes);

		// Packing the group and then its page sizes the Description page to its content before the
		// folder and shell are packed.
		groupDescription.pack();
		left.pack();

		// Buttons Ok & Cancel		
		final Composite lower = new Composite(shell, SWT.NONE);
		// Parented to the shell, not the folder, so the button bar stays visible under every tab.
		// END alignment pushes it to the right edge.
		final GridData gdLower = new GridData();
		gdLower.grabExcessHorizontalSpace = true;
		gdLower.grabExcessVerticalSpace = false;
		gdLower.horizontalAlignment = SWT.END;
		gdLower.verticalAlignment = SWT.CENTER;
		lower.setLayoutData(gdLower);
		
		// Two columns, so Ok and Cancel sit side by side in creation order.
		final GridLayout glLower = new GridLayout(2, false);
		glLower.marginWidth = 0;
		glLower.marginHeight = 0;
		glLower.marginBottom = 7;
		glLower.marginTop = 6;
		glLower.marginLeft = 0;
		glLower.marginRight = 0;
		glLower.verticalSpacing = 6;
		glLower.horizontalSpacing = 6;
		lower.setLayout(glLower);
		
		final Button buttonOk = new Button(lower, SWT.PUSH);
		buttonOk.setText("Ok");
		// The GC measures the seven-character string in the button's font so the button size
		// follows the system font. It must be disposed right after measuring because a GC holds a
		// native resource.
		final GC gc = new GC(buttonOk);
		final Point size = gc.textExtent("0123456");
		gc.dispose();
		final GridData gdOk = new GridData();
		gdOk.grabExcessHorizontalSpace = false;
		gdOk.grabExcessVerticalSpace = false;
		// Both buttons use the same hints: text height plus 8 and text width plus 33. This gives
		// them equal size whatever their labels are.
		gdOk.heightHint = size.y + 8;
		gdOk.widthHint = size.x + 33;
		gdOk.horizontalAlignment = SWT.END;
		gdOk.verticalAlignment = SWT.CENTER;
		buttonOk.setLayoutData(gdOk);
		// Nothing is edited in this dialog, so Ok only closes the shell. Closing disposes it,
		// which ends the event loop at the bottom of open().
		buttonOk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		
		
		final Button buttonCancel = new Button(lower, SWT.PUSH);
		buttonCancel.setText("Cancel");
		final GridData gdCancel = new GridData();
		gdCancel.grabExcessHorizontalSpace = false;
		gdCancel.grabExcessVerticalSpace = false;
		gdCancel.heightHint = size.y + 8;
		gdCancel.widthHint = size.x + 33;
		gdCancel.horizontalAlignment = SWT.END;
		gdCancel.verticalAlignment = SWT.CENTER;
		buttonCancel.setLayoutData(gdCancel);
		// Behaves exactly like Ok, since there are no changes to discard.
		buttonCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		
		// Created after the button bar, but the button bar's parent is the shell, so this tab is
		// still added after Description in the folder and the buttons stay below the folder.
		final TabItem itemAdv = new TabItem(tabFolder, SWT.NONE);
		itemAdv.setText("Advanced");	
		
		final Composite leftAdv = new Composite(tabFolder, SWT.NONE);
		itemAdv.setControl(leftAdv);
		
		final GridLayout glLeftAdv = new GridLayout(1, false);
		glLeftAdv.marginWidth = 0;
		glLeftAdv.marginHeight = 0;
		glLeftAdv.marginTop = 10;
		glLeftAdv.marginBottom = 11;
		glLeftAdv.marginLeft = 11;
		glLeftAdv.marginRight = 11;
		glLeftAdv.verticalSpacing = 11;
		glLeftAdv.horizontalSpacing = 0;
		leftAdv.setLayout(glLeftAdv);

		// Same two-column caption/value layout as the Description group, with matching margins and
		// spacing so the tabs line up.
		final Group groupAdvanced = new Group(leftAdv, SWT.SHADOW_ETCHED_IN);
		groupAdvanced.setText("Advanced");
		final GridData gdGroupAdvanced = new GridData();
		gdGroupAdvanced.grabExcessHorizontalSpace = true;
		gdGroupAdvanced.grabExcessVerticalSpace = true;
		gdGroupAdvanced.horizontalAlignment = SWT.FILL;
		gdGroupAdvanced.verticalAlignment = SWT.FILL;
		groupAdvanced.setLayoutData(gdGroupAdvanced);
		
		final GridLayout glGroupAdvanced = new GridLayout(2, false);
		glGroupAdvanced.marginWidth = 0;
		glGroupAdvanced.marginHeight = 0;
		glGroupAdvanced.marginBottom = 5;
		glGroupAdvanced.marginTop = 8;
		glGroupAdvanced.marginLeft = 6;
		glGroupAdvanced.marginRight = 8;
		glGroupAdvanced.verticalSpacing = 13;
		glGroupAdvanced.horizontalSpacing = 12;
		groupAdvanced.setLayout(glGroupAdvanced);
		
		// PDF Producer
		final Label labProd = new Label(groupAdvanced, SWT.NONE);
		labProd.setText("PDF Producer:");
		final GridData gdLabProd = new GridData();
		gdLabProd.grabExcessHorizontalSpace = false;
		gdLabProd.grabExcessVerticalSpace = false;
		gdLabProd.horizontalAlignment = SWT.BEGINNING;
		gdLabProd.verticalAlignment = SWT.CENTER;
		labProd.setLayoutData(gdLabProd);
		
		final Label labProdRes = new Label(groupAdvanced, SWT.WRAP);
		// Shown from the info dictionary's producer entry, already converted to "" if it was
		// missing.
		labProdRes.setText(producer);
		final GridData gdLabProdRes = new GridData();
		gdLabProdRes.grabExcessHorizontalSpace = true;
		gdLabProdRes.grabExcessVerticalSpace = false;
		gdLabProdRes.horizontalAlignment = SWT.BEGINNING;
		gdLabProdRes.verticalAlignment = SWT.CENTER;
		labProdRes.setLayoutData(gdLabProdRes);
		
		// PDF Version
		final Label labVersion = new Label(groupAdvanced, SWT.NONE);
		labVersion.setText("PDF Version:");
		final GridData gdLabVersion = new GridData();
		gdLabVersion.grabExcessHorizontalSpace = false;
		gdLabVersion.grabExcessVerticalSpace = false;
		gdLabVersion.horizontalAlignment = SWT.BEGINNING;
		gdLabVersion.verticalAlignment = SWT.CENTER;
		labVersion.setLayoutData(gdLabVersion);
		
		final Label labVersionRes = new Label(groupAdvanced, SWT.WRAP);
		// The version text from the document's type header, or "" if none was found.
		labVersionRes.setText(version);
		final GridData gdLabVersionRes = new GridData();
		gdLabVersionRes.grabExcessHorizontalSpace = true;
		gdLabVersionRes.grabExcessVerticalSpace = false;
		gdLabVersionRes.horizontalAlignment = SWT.BEGINNING;
		gdLabVersionRes.verticalAlignment = SWT.CENTER;
		labVersionRes.setLayoutData(gdLabVersionRes);
		
		// Location
		final Label labLocation = new Label(groupAdvanced, SWT.NONE);
		labLocation.setText("Location:");
		final GridData gdLabLocation = new GridData();
		gdLabLocation.grabExcessHorizontalSpace = false;
		gdLabLocation.grabExcessVerticalSpace = false;
		gdLabLocation.horizontalAlignment = SWT.BEGINNING;
		gdLabLocation.verticalAlignment = SWT.CENTER;
		labLocation.setLayoutData(gdLabLocation);
		
		final Label labLocationRes = new Label(groupAdvanced, SWT.WRAP);
		// The directory part found earlier, including its trailing separator, or "" when the full
		// name had no separator.
		labLocationRes.setText(location);
		final GridData gdLabLocationRes = new GridData();
		gdLabLocationRes.grabExcessHorizontalSpace = true;
		gdLabLocationRes.grabExcessVerticalSpace = false;
		gdLabLocationRes.horizontalAlignment = SWT.BEGINNING;
		gdLabLocationRes.verticalAlignment = SWT.CENTER;
		labLocationRes.setLayoutData(gdLabLocationRes);
		
		// File Size 
		final Label labFileSize = new Label(groupAdvanced, SWT.NONE);
		labFileSize.setText("File Size:");
		final GridData gdLabFileSize = new GridData();
		gdLabFileSize.grabExcessHorizontalSpace = false;
		gdLabFileSize.grabExcessVerticalSpace = false;
		gdLabFileSize.horizontalAlignment = SWT.BEGINNING;
		gdLabFileSize.verticalAlignment = SWT.CENTER;
		labFileSize.setLayoutData(gdLabFileSize);
		
		final Label labFileSizeRes = new Label(groupAdvanced, SWT.NONE);
		// Either the "KB (bytes)" text or "" for a zero or negative length.
		labFileSizeRes.setText(filesize);
		final GridData gdLabFileSizeRes = new GridData();
		gdLabFileSizeRes.grabExcessHorizontalSpace = true;
		gdLabFileSizeRes.grabExcessVerticalSpace = false;
		gdLabFileSizeRes.horizontalAlignment = SWT.BEGINNING;
		gdLabFileSizeRes.verticalAlignment = SWT.CENTER;
		labFileSizeRes.setLayoutData(gdLabFileSizeRes);
		
		// Size of pages 
		final Label labPageSize = new Label(groupAdvanced, SWT.NONE);
		labPageSize.setText("Page Size:");
		final GridData gdLabPageSize = new GridData();
		gdLabPageSize.grabExcessHorizontalSpace = false;
		gdLabPageSize.grabExcessVerticalSpace = false;
		gdLabPageSize.horizontalAlignment = SWT.BEGINNING;
		gdLabPageSize.verticalAlignment = SWT.CENTER;
		labPageSize.setLayoutData(gdLabPageSize);
		
		final Label labPageSizeRes = new Label(groupAdvanced, SWT.NONE);
		// The current page's size in millimetres. It changes with the page being viewed when the
		// dialog is opened.
		labPageSizeRes.setText(pagesize);
		final GridData gdLabPageSizeRes = new GridData();
		gdLabPageSizeRes.grabExcessHorizontalSpace = true;
		gdLabPageSizeRes.grabExcessVerticalSpace = false;
		gdLabPageSizeRes.horizontalAlignment = SWT.BEGINNING;
		gdLabPageSizeRes.verticalAlignment = SWT.CENTER;
		labPageSizeRes.setLayoutData(gdLabPageSizeRes);
		
		// Num of pages 
		final Label labNumPages = new Label(groupAdvanced, SWT.NONE);
		labNumPages.setText("Number of Pages:");
		final GridData gdLabNumPages = new GridData();
		gdLabNumPages.grabExcessHorizontalSpace = false;
		gdLabNumPages.grabExcessVerticalSpace = false;
		gdLabNumPages.horizontalAlignment = SWT.BEGINNING;
		gdLabNumPages.verticalAlignment = SWT.CENTER;
		labNumPages.setLayoutData(gdLabNumPages);
		
		final Label labNumPagesRes = new Label(groupAdvanced, SWT.NONE);
		// The count taken from the canvas before the document was examined.
		labNumPagesRes.setText(numPages);
		final GridData gdLabNumPagesRes = new GridData();
		gdLabNumPagesRes.grabExcessHorizontalSpace = true;
		gdLabNumPagesRes.grabExcessVerticalSpace = false;
		gdLabNumPagesRes.horizontalAlignment = SWT.BEGINNING;
		gdLabNumPagesRes.verticalAlignment = SWT.CENTER;
		labNumPagesRes.setLayoutData(gdLabNumPagesRes);

		groupAdvanced.pack();
		leftAdv.pack();
		
		// The Security tab has two rows: a small two-column composite for the method, and then a
		// group listing the permissions.
		final TabItem itemSec = new TabItem(tabFolder, SWT.NONE);
		itemSec.setText("Security");			
		
		final Composite leftSec = new Composite(tabFolder, SWT.NONE);
		itemSec.setControl(leftSec);
		
		final GridLayout glLeftSec = new GridLayout(1, false);
		glLeftSec.marginWidth = 0;
		glLeftSec.marginHeight = 0;
		glLeftSec.marginTop = 10;
		glLeftSec.marginBottom = 11;
		glLeftSec.marginLeft = 11;
		glLeftSec.marginRight = 11;
		glLeftSec.verticalSpacing = 8;
		glLeftSec.horizontalSpacing = 0;
		leftSec.setLayout(glLeftSec);
		
		// A borderless composite, so the Security Method row sits outside the permissions frame
		// but keeps the same two-column alignment.
		final Composite passwdComp = new Composite(leftSec, SWT.NONE);
		final GridData gdPasswdComp = new GridData();
		gdPasswdComp.grabExcessHorizontalSpace = true;
		gdPasswdComp.grabExcessVerticalSpace = false;
		gdPasswdComp.horizontalAlignment = SWT.FILL;
		gdPasswdComp.verticalAlignment = SWT.CENTER;
		passwdComp.setLayoutData(gdPasswdComp);
		
		final GridLayout glPasswdComp = new GridLayout(2, false);
		glPasswdComp.marginWidth = 0;
		glPasswdComp.marginHeight = 0;
		glPasswdComp.marginBottom = 7;
		glPasswdComp.marginTop = 0;
		glPasswdComp.marginLeft = 0;
		glPasswdComp.marginRight = 8;
		glPasswdComp.verticalSpacing = 13;
		glPasswdComp.horizontalSpacing = 12;
		passwdComp.setLayout(glPasswdComp);
		
		// Security method: password or none 
		final Label labSecurity = new Label(passwdComp, SWT.NONE);
		labSecurity.setText("Security Method:");
		final GridData gdLabSecurity = new GridData();
		gdLabSecurity.grabExcessHorizontalSpace = false;
		gdLabSecurity.grabExcessVerticalSpace = false;
		gdLabSecurity.horizontalAlignment = SWT.BEGINNING;
		gdLabSecurity.verticalAlignment = SWT.CENTER;
		labSecurity.setLayoutData(gdLabSecurity);
		
		final Label labSecurityRes = new Label(passwdComp, SWT.NONE);
		// Only the constructor flag decides between the two texts.
		labSecurityRes.setText(passwordSecurity ? "Password Security" : "No Security");
		final GridData gdLabSecurityRes = new GridData();
		gdLabSecurityRes.grabExcessHorizontalSpace = true;
		gdLabSecurityRes.grabExcessVerticalSpace = false;
		gdLabSecurityRes.horizontalAlignment = SWT.BEGINNING;
		gdLabSecurityRes.verticalAlignment = SWT.CENTER;
		labSecurityRes.setLayoutData(gdLabSecurityRes);
		
		passwdComp.pack();

		// Each permission row below shows "Allowed" when the matching may* query returns true, and
		// "Not Allowed" otherwise.
		final Group groupRestrict = new Group(leftSec, SWT.SHADOW_ETCHED_IN);
		groupRestrict.setText("Document Permissions");
		final GridData gdGroupRestrict = new GridData();
		gdGroupRestrict.grabExcessHorizontalSpace = true;
		gdGroupRestrict.grabExcessVerticalSpace = true;
		gdGroupRestrict.horizontalAlignment = SWT.FILL;
		gdGroupRestrict.verticalAlignment = SWT.FILL;
		groupRestrict.setLayoutData(gdGroupRestrict);
		
		final GridLayout glGroupRestrict = new GridLayout(2, false);
		glGroupRestrict.marginWidth = 0;
		glGroupRestrict.marginHeight = 0;
		glGroupRestrict.marginBottom = 5;
		glGroupRestrict.marginTop = 8;
		glGroupRestrict.marginLeft = 6;
		glGroupRestrict.marginRight = 8;
		glGroupRestrict.verticalSpacing = 13;
		glGroupRestrict.horizontalSpacing = 12;
		groupRestrict.setLayout(glGroupRestrict);
		
		// doc is non-null here, because the null case returned earlier. The permissions object is
		// read once and queried for each row.
		final IAccessPermissions acc = 	doc.getAccessPermissions();
		
		// Printing
		final Label labPrint = new Label(groupRestrict, SWT.NONE);
		labPrint.setText("Printing:");
		final GridData gdLabPrint = new GridData();
		gdLabPrint.grabExcessHorizontalSpace = false;
		gdLabPrint.grabExcessVerticalSpace = false;
		gdLabPrint.horizontalAlignment = SWT.BEGINNING;
		gdLabPrint.verticalAlignment = SWT.CENTER;
		labPrint.setLayoutData(gdLabPrint);
		
		final Label labPrintRes = new Label(groupRestrict, SWT.NONE);
		// The text depends only on mayPrint and does not distinguish print quality levels.
		labPrintRes.setText(acc.mayPrint() ? "Allowed" : "Not Allowed");
		final GridData gdLabPrintRes = new GridData();
		gdLabPrintRes.grabExcessHorizontalSpace = true;
		gdLabPrintRes.grabExcessVerticalSpace = false;
		gdLabPrintRes.horizontalAlignment = SWT.BEGINNING;
		gdLabPrintRes.verticalAlignment = SWT.CENTER;
		labPrintRes.setLayoutData(gdLabPrintRes);
		
		// Document Assembly
		final Label labAssemble = new Label(groupRestrict, SWT.NONE);
		labAssemble.setText("Document Assembly:");
		final GridData gdLabAssemble = new GridData();
		gdLabAssemble.grabExcessHorizontalSpace = false;
		gdLabAssemble.grabExcessVerticalSpace = false;
		gdLabAssemble.horizontalAlignment = SWT.BEGINNING;
		gdLabAssemble.verticalAlignment = SWT.CENTER;
		labAssemble.setLayoutData(gdLabAssemble);
		
		final Label labAssembleRes = new Label(groupRestrict, SWT.NONE);
		labAssembleRes.setText(acc.mayAssemble() ? "Allowed" : "Not Allowed");
		final GridData gdLabAssembleRes = new GridData();
		gdLabAssembleRes.grabExcessHorizontalSpace = true;
		gdLabAssembleRes.grabExcessVerticalSpace = false;
		gdLabAssembleRes.horizontalAlignment = SWT.BEGINNING;
		gdLabAssembleRes.verticalAlignment = SWT.CENTER;
		labAssembleRes.setLayoutData(gdLabAssembleRes);
		
		// Content Copying 
		final Label labCopy = new Label(groupRestrict, SWT.NONE);
		labCopy.setText("Content Copying:");
		final GridData gdLabCopy = new GridData();
		gdLabCopy.grabExcessHorizontalSpace = false;
		gdLabCopy.grabExcessVerticalSpace = false;
		gdLabCopy.horizontalAlignment = SWT.BEGINNING;
		gdLabCopy.verticalAlignment = SWT.CENTER;
		labCopy.setLayoutData(gdLabCopy);
		
		final Label labCopyRes = new Label(groupRestrict, SWT.NONE);
		labCopyRes.setText(acc.mayCopy()? "Allowed" : "Not Allowed");
		final GridData gdLabCopyRes = new GridData();
		gdLabCopyRes.grabExcessHorizontalSpace = true;
		gdLabCopyRes.grabExcessVerticalSpace = false;
		gdLabCopyRes.horizontalAlignment = SWT.BEGINNING;
		gdLabCopyRes.verticalAlignment = SWT.CENTER;
		labCopyRes.setLayoutData(gdLabCopyRes);
		
		// Page Extraction
		final Label labExtract = new Label(groupRestrict, SWT.NONE);
		labExtract.setText("Page Extraction:");
		final GridData gdLabExtract = new GridData();
		gdLabExtract.grabExcessHorizontalSpace = false;
		gdLabExtract.grabExcessVerticalSpace = false;
		gdLabExtract.horizontalAlignment = SWT.BEGINNING;
		gdLabExtract.verticalAlignment = SWT.CENTER;
		labExtract.setLayoutData(gdLabExtract);
		
		final Label labExtractRes = new Label(groupRestrict, SWT.NONE);
		labExtractRes.setText(acc.mayExtract() ? "Allowed" : "Not Allowed");
		final GridData gdLabExtractRes = new GridData();
		gdLabExtractRes.grabExcessHorizontalSpace = true;
		gdLabExtractRes.grabExcessVerticalSpace = false;
		gdLabExtractRes.horizontalAlignment = SWT.BEGINNING;
		gdLabExtractRes.verticalAlignment = SWT.CENTER;
		labExtractRes.setLayoutData(gdLabExtractRes);
		
		// Modify Content
		final Label labModify = new Label(groupRestrict, SWT.NONE);
		labModify.setText("Modify Content:");
		final GridData gdLabModify = new GridData();
		gdLabModify.grabExcessHorizontalSpace = false;
		gdLabModify.grabExcessVerticalSpace = false;
		gdLabModify.horizontalAlignment = SWT.BEGINNING;
		gdLabModify.verticalAlignment = SWT.CENTER;
		labModify.setLayoutData(gdLabModify);
		
		final Label labModifyRes = new Label(groupRestrict, SWT.NONE);
		labModifyRes.setText(acc.mayModify() ? "Allowed" : "Not Allowed");
		final GridData gdLabModifyRes = new GridData();
		gdLabModifyRes.grabExcessHorizontalSpace = true;
		gdLabModifyRes.grabExcessVerticalSpace = false;
		gdLabModifyRes.horizontalAlignment = SWT.BEGINNING;
		gdLabModifyRes.verticalAlignment = SWT.CENTER;
		labModifyRes.setLayoutData(gdLabModifyRes);
		
		// Commenting 
		final Label labComment = new Label(groupRestrict, SWT.NONE);
		labComment.setText("Commenting:");
		final GridData gdLabComment = new GridData();
		gdLabComment.grabExcessHorizontalSpace = false;
		gdLabComment.grabExcessVerticalSpace = false;
		gdLabComment.horizontalAlignment = SWT.BEGINNING;
		gdLabComment.verticalAlignment = SWT.CENTER;
		labComment.setLayoutData(gdLabComment);
		
		final Label labCommentRes = new Label(groupRestrict, SWT.NONE);
		// The "Commenting" row reports the annotation-modification permission.
		labCommentRes.setText(acc.mayModifyAnnotation() ? "Allowed" : "Not Allowed");
		final GridData gdLabCommentRes = new GridData();
		gdLabCommentRes.grabExcessHorizontalSpace = true;
		gdLabCommentRes.grabExcessVerticalSpace = false;
		gdLabCommentRes.horizontalAlignment = SWT.BEGINNING;
		gdLabCommentRes.verticalAlignment = SWT.CENTER;
		labCommentRes.setLayoutData(gdLabCommentRes);
		
		// Filling of form fields
		final Label labForm = new Label(groupRestrict, SWT.NONE);
		labForm.setText("Filling of form fields:");
		final GridData gdLabForm = new GridData();
		gdLabForm.grabExcessHorizontalSpace = false;
		gdLabForm.grabExcessVerticalSpace = false;
		gdLabForm.horizontalAlignment = SWT.BEGINNING;
		gdLabForm.verticalAlignment = SWT.CENTER;
		labForm.setLayoutData(gdLabForm);
		
		final Label labFormRes = new Label(groupRestrict, SWT.NONE);
		// Reports the form-filling permission as a separate row from Modify Content.
		labFormRes.setText(acc.mayFillForm() ? "Allowed" : "Not Allowed");
		final GridData gdLabFormRes = new GridData();
		gdLabFormRes.grabExcessHorizontalSpace = true;
		gdLabFormRes.grabExcessVerticalSpace = false;
		gdLabFormRes.horizontalAlignment = SWT.BEGINNING;
		gdLabFormRes.verticalAlignment = SWT.CENTER;
		labFormRes.setLayoutData(gdLabFormRes);
		
		
		groupRestrict.pack();
		leftSec.pack();
		
		// Packing the shell computes its preferred size from every tab page. It must run before
		// getSize below, or the centering would use an unpacked size.
		shell.pack();
				
		// Centers the dialog on the parent. For example, a parent at x=100 and 1000 wide with a
		// dialog 400 wide gives x = 100 + (1000 - 400) / 2 = 400. A dialog larger than the parent
		// gets a negative offset and extends past the parent's left and top edges.
		final Rectangle shellBounds = PARENT.getBounds();
		final Point dialogSize = shell.getSize();
		shell.setLocation(
			shellBounds.x + (shellBounds.width - dialogSize.x) / 2,
			shellBounds.y + (shellBounds.height - dialogSize.y) / 2);
		shell.open();
		final Display display = PARENT.getDisplay();
		// Keeps open() blocked until the shell is disposed by Ok, Cancel or the window's close
		// box. readAndDispatch returns false when the queue is empty, and then sleep waits for the
		// next event instead of spinning.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Always null. The dialog reports nothing back to its caller.
		return null;
	}
	
	/**
	 * Divides a length by the units-per-inch value. For example, 595 / 72 is about 8.264 inches.
	 */
	private double pixelsToInch(final int pix, final double dpi) {
		return pix/dpi;
	}

	/**
	 * Converts to millimetres through inches. For example, 595 units at 72 per inch gives 8.264 *
	 * 25.4, about 209.9 mm.
	 */
	private double pixelsToMillis(final int pix, final double dpi) {
		return pixelsToInch(pix, dpi)*INCH_MM;
	}

}
