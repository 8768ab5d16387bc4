package dk.dortavex.jpview;

import static dk.dortavex.jpview.ViewerHarness.click;
import static dk.dortavex.jpview.ViewerHarness.later;
import static dk.dortavex.jpview.ViewerHarness.menu;
import static dk.dortavex.jpview.ViewerHarness.open;
import static dk.dortavex.jpview.ViewerHarness.shell;
import static dk.dortavex.jpview.ViewerHarness.viewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

	@Test
	public void printsTheChosenPagesToAFile() throws Exception {
		open("sample.pdf");
		PrinterData printerData = null;
		for (PrinterData printer : Printer.getPrinterList()) {
			if ("Print to File".equals(printer.name)) printerData = printer;
		}
		assertNotNull("GTK's Print to File printer", printerData);
		File file = File.createTempFile("printed", ".pdf");
		printerData.printToFile = true;
		printerData.fileName = file.getPath();
		printerData.scope = PrinterData.PAGE_RANGE;
		printerData.startPage = 2;
		printerData.endPage = 3;
		viewer().print(printerData);
		String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		file.delete();
		assertTrue(pdf.startsWith("%PDF"));
		Matcher pages = Pattern.compile("/Type\\s*/Page[^s]").matcher(pdf);
		int count = 0;
		while (pages.find()) count++;
		assertEquals(2, count);
	}

	@Test
	public void pageSetupOkStoresTheSettingsAndCancelDoesNot() {
		later(() -> {
			Shell setup = shell("Page Setup");
			click(setup, "&Landscape");
			click(setup, "&Actual size");
			click(setup, "Ok");
		});
		menu("Page Set&up...");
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
