/*
 * Prints sample.pdf through GTK's Print to File printer and reads the written PDF back: pages
 * counts its page objects, and the first page's content stream shows where the page was placed.
 * The dialog tests run their clicks from a timer while the dialog's loop blocks, then read the
 * stored settings through a fresh PdfViewerProperties.
 */
package dk.dortavex.jpview;

import static dk.dortavex.jpview.ViewerHarness.DISPLAY;
import static dk.dortavex.jpview.ViewerHarness.click;
import static dk.dortavex.jpview.ViewerHarness.later;
import static dk.dortavex.jpview.ViewerHarness.menu;
import static dk.dortavex.jpview.ViewerHarness.open;
import static dk.dortavex.jpview.ViewerHarness.pump;
import static dk.dortavex.jpview.ViewerHarness.shell;
import static dk.dortavex.jpview.ViewerHarness.viewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.intarsys.pdf.content.CSOperation;
import de.intarsys.pdf.content.CSOperators;
import de.intarsys.pdf.cos.COSNumber;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.tools.locator.FileLocator;
import dk.dortavex.jpview.print.PdfPrintWorker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class PrintTest {

	private static PrinterData printToFile(File file) {
		PrinterData printerData = null;
		for (PrinterData printer : Printer.getPrinterList()) {
			// If several printers share that name, the last one wins; printToFile and fileName
			// send the output to the given file.
			if ("Print to File".equals(printer.name)) printerData = printer;
		}
		assertNotNull("GTK's Print to File printer", printerData);
		printerData.printToFile = true;
		printerData.fileName = file.getPath();
		return printerData;
	}

	private static int pages(File file) throws Exception {
		// ISO-8859-1 maps each byte to one char, so binary streams decode without error, and [^s]
		// keeps /Type /Pages tree nodes out of the count.
		String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		Matcher pages = Pattern.compile("/Type\\s*/Page[^s]").matcher(pdf);
		int count = 0;
		while (pages.find()) count++;
		return count;
	}

	@Test
	public void printsTheChosenPagesToAFile() throws Exception {
		open("sample.pdf");
		PdfViewer.PROPERTIES.setOrientation(1);
		PdfViewer.PROPERTIES.setPageSizing(0);
		File file = File.createTempFile("printed", ".pdf");
		PrinterData printerData = printToFile(file);
		// Printer page numbers start at 1, so pages 2 to 3 of the three give two printed pages.
		printerData.scope = PrinterData.PAGE_RANGE;
		printerData.startPage = 2;
		printerData.endPage = 3;
		viewer().print(printerData);
		assertEquals(2, pages(file));
		// Fit to page centres the page across the printable width, whose margins are equal.
		PDDocument printed = PDDocument.createFromLocator(new FileLocator(file));
		PDPage first = printed.getPageTree().getFirstPage();
		CSOperation place = null;
		// The last cm operation places the drawn page; operand 0 is read as its width and operand
		// 4 as its left edge.
		for (CSOperation operation : first.getContentStream().getOperations()) {
			if (operation.matchesOperator(CSOperators.CSO_cm)) place = operation;
		}
		float width = ((COSNumber) place.getOperand(0)).floatValue();
		float left = ((COSNumber) place.getOperand(4)).floatValue();
		assertEquals("right margin", left, first.getMediaBox().getWidth() - left - width, 2);
		printed.close();
		file.delete();
	}

	@Test
	public void closingTheProgressWindowStopsThePrinting() throws Exception {
		open("sample.pdf");
		File file = File.createTempFile("printed", ".pdf");
		PrinterData printerData = printToFile(file);
		// asyncExec runs only when the UI thread next dispatches events, which happens inside
		// print while its progress window is up. If no window titled Progress exists at that
		// point, shell fails the test.
		DISPLAY.asyncExec(() -> shell("Progress").close());
		viewer().print(printerData);
		// Joining each PdfPrintWorker waits until the stopped job has finished writing, so the
		// file is complete before it is read.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof PdfPrintWorker) thread.join();
		}
		pump(200);
		assertTrue(pages(file) < 3);
		file.delete();
	}

	@Test
	public void pageSetupOkStoresTheSettingsAndCancelDoesNot() {
		// These steps run 400 ms later, inside the dialog loop that menu starts; Ok closes the
		// dialog so that menu returns.
		later(() -> {
			Shell setup = shell("Page Setup");
			click(setup, "&Landscape");
			click(setup, "&Actual size");
			click(setup, "Ok");
		});
		menu("Page Set&up...");
		// A fresh instance reads only what was stored: Landscape is stored as "2" and Actual size
		// as "1".
		assertEquals("2", new PdfViewerProperties().getOrientation());
		assertEquals("1", new PdfViewerProperties().getPageSizing());
		later(() -> {
			Shell setup = shell("Page Setup");
			click(setup, "&Portrait");
			click(setup, "&Fit");
			click(setup, "Cancel");
		});
		menu("Page Set&up...");
		assertEquals("2", new PdfViewerProperties().getOrientation());
		assertEquals("1", new PdfViewerProperties().getPageSizing());
	}
}
