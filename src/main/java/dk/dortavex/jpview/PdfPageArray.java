package dk.dortavex.jpview;

/**
 * The pages of the open document, replaced whenever another document opens.
 */
public final class PdfPageArray {
	public PdfPage[] pdfPages = new PdfPage[0];
}
