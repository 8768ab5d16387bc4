/*
 * Prints a range of PDF pages on a background thread. Each page is rendered to an SWT image at a
 * resolution that is lowered until the image fits a 4000-pixel limit, then scaled onto the
 * printer's client area and centered. run first picks the paper orientation, then walks from
 * printerData.startPage to endPage, posting progress to the SWTPrintProgressBar through
 * Display.asyncExec because its widgets belong to the UI thread. The UI thread stops the loop by
 * calling workDone, which sets a volatile flag read before each page. After the last page the
 * worker ends the job and asks the dialog to close.
 */
package dk.dortavex.jpview.print;

import de.intarsys.cwt.environment.IGraphicsContext;
import de.intarsys.cwt.swt.environment.CwtSwtGraphicsContext;
import de.intarsys.pdf.content.CSContent;
import de.intarsys.pdf.content.CSException;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.tools.kernel.PDFGeometryTools;

import dk.dortavex.jpview.JPodRenderer;
import dk.dortavex.jpview.PdfCanvas;
import dk.dortavex.jpview.PdfPage;
import dk.dortavex.jpview.PdfPageArray;
import dk.dortavex.jpview.PdfViewer;
import dk.dortavex.jpview.gui.SWTPrintProgressBar;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;

public class PdfPrintWorker extends Thread {
	private static final Display DISPLAY = PdfViewer.DISPLAY;
	/**
	 * Shared page list, indexed from zero, while printerData page numbers start at one.
	 */
	private static final PdfPageArray pageArray = PdfCanvas.PAGE_ARRAY;

	//	ProgressBar to indicate the job progress
	private final SWTPrintProgressBar progressBar;
	private final int rotation;
	private final String jobName;
	private final int paperOrientation;
	private final int pageSizing;

	/**
	 * Volatile so that a write made on the UI thread is seen by this thread. The worker also sets
	 * it itself on its failure paths.
	 */
	private volatile boolean workDone;

	/**
	 * PrinterData of the target printer
	 */
	private PrinterData printerData;

	/**
	 * Constructor to create a non-blocking print request.
	 * 
	 *  @param progressBar
	 *  @param rotation degrees clockwise of page rotation
	 *  @param printerData data for the printer
	 *  @param jobName
	 *  @param paperOrientation integer for the desired orientation
	 *  @param pageSizing integer for the desired scaling option
	 */
	public PdfPrintWorker(SWTPrintProgressBar progressBar, int rotation, 
			PrinterData printerData, String jobName, int paperOrientation, 
			int pageSizing ) {

		this.progressBar = progressBar;		
		this.rotation = rotation;
		this.printerData = printerData;
		this.jobName = jobName; 
		this.paperOrientation = paperOrientation; 
		this.pageSizing = pageSizing;
	}

	/**
	 * Called from main thread only; this lets the worker
	 * thread know that the work has been completed and the
	 * window closed (by the user) before completion so the
	 * thread is able to exit gracefully.
	 */
	public void workDone() {
		// The flag is read only at the top of each page, so a page already being rendered or sent
		// still completes first.
		workDone = true;
	}

	@Override
	public void run() {
		// paperOrientation 0 means automatic, 1 portrait and 2 landscape; any other value leaves
		// printerData.orientation as it was passed in.
		boolean autoOrientation = false;
		if (paperOrientation == 0) {
			autoOrientation = true;
		}

		if (autoOrientation) {
			// Counts pages that look tall after the view rotation; at 90 or 270 width and height
			// trade places, so the test flips. All pages are counted, not just the printed range.
			// With 5 pages and 3 tall, 3 > 5/2 = 2 gives portrait; with 4 pages and 2 tall, 2 > 2
			// fails and gives landscape.
			int cnt = 0;
			int numPages = pageArray.pdfPages.length;
			for (int i = 0; i < numPages; i++) {
				PdfPage page = pageArray.pdfPages[i];
				if ((rotation == 0) || (rotation == 180)) {
					if (page.basePageHeight > page.basePageWidth)
						cnt++;
				} else {
					if (page.basePageHeight < page.basePageWidth)
						cnt++;
				}
			}

			if (cnt > (numPages / 2)) 
				printerData.orientation = PrinterData.PORTRAIT;
			else 
				printerData.orientation = PrinterData.LANDSCAPE;			
		} 

		if (paperOrientation == 1) {
			printerData.orientation = PrinterData.PORTRAIT;
		} else if (paperOrientation == 2) {
			printerData.orientation = PrinterData.LANDSCAPE;
		} 

		Printer printer = null;
		try {
			//			Get a printer instance
			Image img = null;
			printer = new Printer(printerData);
			if (printer.startJob(jobName)) {
				Point printerDPI = printer.getDPI();
				Rectangle client = printer.getClientArea();

				// With startPage 3 and endPage 5 this is 3, the loop runs i = 2..4, and cnt goes
				// 1..3.
				int numPages = printerData.endPage - printerData.startPage + 1;
				int cnt = 0;

				for (int i = printerData.startPage - 1; i < printerData.endPage; i++) {
					cnt++;

					if (workDone) {
						try {
							printer.cancelJob();
							printer.dispose();
						} catch(Exception ex) {
							ex.printStackTrace();
						}
						return;
					}

					//					These must be constants for inner class
					final int currentPage = cnt;
					if (DISPLAY.isDisposed()) {
						return;
					}

					// Runs later on the UI thread; the isVisible check skips updates once the
					// dialog has been disposed.
					DISPLAY.asyncExec(new Runnable() {
						public void run() {
							if (progressBar != null && progressBar.isVisible())
								progressBar.setProgress(currentPage, numPages);
						}
					});

					PdfPage page = pageArray.pdfPages[i];

					// In automatic mode, pages whose shape does not match the chosen paper get a
					// quarter turn, 270 on portrait paper and 90 on landscape, wrapped back below
					// 360. With rotation 0, an 800 x 600 page on portrait paper is rendered at
					// 270.
					int pageRotation = rotation;
					if (autoOrientation) {
						if (printerData.orientation == PrinterData.PORTRAIT) {
							if ((rotation == 0) || (rotation == 180)) {
								if (page.basePageWidth > page.basePageHeight) {
									pageRotation += 270;
									if (pageRotation >= 360) pageRotation -= 360;
								}
							} else {
								if (page.basePageHeight > page.basePageWidth) {
									pageRotation += 270;
									if (pageRotation >= 360) pageRotation -= 360;
								}
							}
						} else {
							if ((rotation == 0) || (rotation == 180)) {
								if (page.basePageHeight > page.basePageWidth) {
									pageRotation += 90;
									if (pageRotation >= 360) pageRotation -= 360;
								}
							} else {
								if (page.basePageWidth > page.basePageHeight) {
									pageRotation += 90;
									if (pageRotation >= 360) pageRotation -= 360;
								}
							}							
						}
					}
					// Renders at 300 DPI (300/72 pixels per point), and scaleFactor maps image
					// pixels to printer pixels using the horizontal DPI for both axes. An A4 page
					// of 595 x 842 points becomes 2479 x 3508 pixels, and on a 600 DPI printer
					// scaleFactor is 2.
					double PIXEL_MAX = 4000;
					double BASE_DPI = 300;
					double pageScale = (BASE_DPI / 72);
					double scaleFactor = printerDPI.x / BASE_DPI;
					int destWidth;
					int destHeight;
					int pageWidth =  (int)(page.basePageWidth * pageScale);
					int pageHeight = (int)(page.basePageHeight * pageScale);

					// The image will be rotated, so its width and height trade places.
					if (pageRotation == 90 || pageRotation == 270 ) {
						int tmp = pageWidth;
						pageWidth = pageHeight;
						pageHeight = tmp;
					}

					// Reduce the render resolution until the page fits into the pixel limit
					if ((pageHeight > PIXEL_MAX) || (pageWidth > PIXEL_MAX)) {
						// Falls back to 180 DPI (2.5 = 180/72), then 110 DPI, then 72 DPI, each
						// with a matching scaleFactor.
						pageScale = 2.5;
						scaleFactor = printerDPI.x / 180.0;  
						pageWidth =  (int)(page.basePageWidth * pageScale);
						pageHeight = (int)(page.basePageHeight * pageScale);
						if (pageRotation == 90 || pageRotation == 270 ) {
							int tmp = pageWidth;
							pageWidth = pageHeight;
							pageHeight = tmp;
						}
						if ((pageHeight > PIXEL_MAX) || (pageWidth > PIXEL_MAX)) {
							pageScale = 110.0 / 72.0;
							scaleFactor = printerDPI.x / 110.0;
							pageWidth =  (int)(page.basePageWidth * pageScale);
							pageHeight = (int)(page.basePageHeight * pageScale);
							if (pageRotation == 90 || pageRotation == 270 ) {
								int tmp = pageWidth;
								pageWidth = pageHeight;
								pageHeight = tmp;
							}
							if ((pageHeight > PIXEL_MAX) || (pageWidth > PIXEL_MAX)) {
								pageScale = (72f / 72f);
								scaleFactor = printerDPI.x / 72.0;
								pageWidth =  (int)(page.basePageWidth * pageScale);
								pageHeight = (int)(page.basePageHeight * pageScale);
								if (pageRotation == 90 || pageRotation == 270 ) {
									int tmp = pageWidth;
									pageWidth = pageHeight;
									pageHeight = tmp;
								}
								// Even at one pixel per point the page exceeds the limit, so the
								// whole job is cancelled.
								if ((pageHeight > PIXEL_MAX) || (pageWidth > PIXEL_MAX)) {
									workDone = true;
									try {
										printer.cancelJob();
										printer.dispose();
									} catch(Exception ex) {
										ex.printStackTrace();
									}
									return;
								}
							}
						}
					}

					img = renderPageToImage(page.pdpage, pageScale, pageRotation);

					// Size of the image on paper at its natural resolution, before any fitting.
					destWidth = (int) (scaleFactor * img.getBounds().width);
					destHeight = (int) (scaleFactor * img.getBounds().height);

					// pageSizing 2 only shrinks an image that overflows, keeping its aspect ratio:
					// the longer side is fitted first, and the other side is fitted instead if it
					// still overflows. The 4958 x 7016 image above on a 4800 x 6600 area becomes
					// 6600 high and 6600 / 7016 * 4958 = 4664 wide.
					if ((pageSizing == 2) && 
							((destWidth > client.width) || (destHeight > client.height)))
					{
						if (img.getBounds().width > img.getBounds().height) {						 
							destWidth = client.width;
							destHeight = (int)
								((client.width / (scaleFactor * img.getBounds().width)) * (scaleFactor* img.getBounds().height));
							if (destHeight > client.height) {
								destHeight = client.height;
								destWidth = (int)
									((client.height / (scaleFactor * img.getBounds().height)) * (img.getBounds().width * scaleFactor));
							}
						} else {
							destHeight = client.height;
							destWidth = (int)
								((client.height / (scaleFactor * img.getBounds().height)) * (img.getBounds().width * scaleFactor));
							if (destWidth > client.width) {
								destWidth = client.width;
								destHeight = (int)
									((client.width / (scaleFactor * img.getBounds().width)) * (scaleFactor * img.getBounds().height));
							}
						}
					}

					// pageSizing 0 always fits the page to the client area, enlarging or shrinking
					// it. Other values print at natural size.
					if (pageSizing == 0) {						 
						if (img.getBounds().width > img.getBounds().height) {						 
							destWidth = client.width;
							destHeight = (int)
								((client.width / (scaleFactor * img.getBounds().width)) * (scaleFactor* img.getBounds().height));
							if (destHeight > client.height) {
								destHeight = client.height;
								destWidth = (int)
									((client.height / (scaleFactor * img.getBounds().height)) * (img.getBounds().width * scaleFactor));
							}
						} else {
							destHeight = client.height;
							destWidth = (int)
								((client.height / (scaleFactor * img.getBounds().height)) * (img.getBounds().width * scaleFactor));
							if (destWidth > client.width) {
								destWidth = client.width;
								destHeight = (int)
									((client.width / (scaleFactor * img.getBounds().width)) * (scaleFactor * img.getBounds().height));
							}
						}
					}
					// Centers the image; when it is larger than the area the offsets go negative
					// and both edges are cut equally.
					int x = (int) ((client.width - destWidth) / 2.0);
					int y = (int) ((client.height - destHeight) / 2.0);

					if (printer.startPage()) {
						GC gc = new GC(printer);
						// SWT draws only images created on the same device as the GC, so the
						// display image is copied to the printer through its ImageData.
						Image printerImage = new Image(printer, img.getImageData());
						gc.drawImage(printerImage, 0, 0, 
								img.getBounds().width, img.getBounds().height,
								x, y, destWidth, destHeight);
						printerImage.dispose();

						gc.dispose();
						printer.endPage();
						img.dispose();
					} else {
						// The printer refused a page, so the job is cancelled and the loop stops.
						img.dispose();
						workDone = true;
						try {
							printer.cancelJob();
							printer.dispose();
						} catch(Exception ex) {
							ex.printStackTrace();
						}
						return;
					}
				}

				// Closing the dialog runs its Dispose listener, which calls workDone on this
				// already finished thread.
				printer.endJob();
				printer.dispose();
				if (DISPLAY.isDisposed()) return;

				//				Be nice and make sure the Dialog gets closed
				DISPLAY.asyncExec(new Runnable() {				
					public void run() {
						// The user may already have closed the dialog.
						if (progressBar == null || !progressBar.isVisible()) return;
						progressBar.close();
					}
				});	
			} else {
				// startJob returned false, so no page was printed.
				workDone = true;
				try {
					printer.cancelJob();
					printer.dispose();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception e) {
			//			TODO handle not being able to get _any_ image in memory as well
			//			as any other exceptions
			e.printStackTrace();
			// The printer may not exist if its constructor threw, or may already be disposed.
			if (printer != null && !printer.isDisposed()) {
				printer.cancelJob();
				printer.dispose();
			}
		}
	}

	/**
	 * Returns a new image on the default display that the caller must dispose, sized at scale
	 * pixels per point after rotation. The requested rotation is added to the page's own /Rotate
	 * value. On a CSException the partly drawn image is still returned.
	 */
	public static Image renderPageToImage(PDPage page, double scale, int rotation) {
		Rectangle2D rect = page.getCropBox().toNormalizedRectangle();
		// Set rotation
		int pageRotation = page.getRotate() + rotation;
		if (pageRotation == 360) {
			pageRotation = 0;
		}
		if (pageRotation > 360) {
			pageRotation -= 360;
		}

		Image image = null;
    	GC    gc    = null;
		IGraphicsContext graphics = null;
		try {
			AffineTransform imgTransform = new AffineTransform();
			// Applying the rotation to the crop box's width and height as a vector gives the
			// rotated size, but its signs depend on the rotation.
			PDFGeometryTools.adjustTransform(imgTransform, PDFGeometryTools.normalizeRotate(pageRotation),
					rect);

			double[] extent = new double[2];
			extent[0] = rect.getWidth();
			extent[1] = rect.getHeight();
			imgTransform.deltaTransform(extent, 0, extent, 0, 1);
			double pageWidth = extent[0];
			double pageHeight = extent[1];
			// some rotations produce negative results 
			if (pageWidth < 0) {
				pageWidth = -pageWidth;
			}
			if (pageHeight < 0) {
				pageHeight = -pageHeight;
			}
			image =  new Image(Display.getDefault(), (int)(pageWidth * scale), (int)(pageHeight * scale));
			gc = new GC(image);
			graphics = new CwtSwtGraphicsContext(gc,  image.getDevice());
			
			AffineTransform transform = new AffineTransform();
			// PDF space has y pointing up from the bottom left, and the image has y pointing down
			// from the top. This maps y to scale * (pageHeight - y), so y = 0 lands on the bottom
			// row. imgTransform is concatenated last, so it acts on points first.
			transform.scale(scale, -scale);
			transform.translate(0, -pageHeight);
			transform.concatenate(imgTransform);
			graphics.setTransform(transform);

			CSContent content = page.getContentStream();
			// A page without a content stream leaves the image undrawn.
			if (content != null) {
				JPodRenderer renderer = new JPodRenderer(graphics);
				renderer.process(content, page.getResources());
			}

		} catch (CSException cex) {
			cex.printStackTrace();
		} finally {
			// Only the drawing objects are released here; the image is handed to the caller.
			if (graphics != null){
				graphics.dispose();
			}
			if (gc != null){
				gc.dispose();
			}
		}

		return image;
	}
}
