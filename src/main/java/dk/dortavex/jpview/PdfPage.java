package dk.dortavex.jpview;

import de.intarsys.pdf.pd.PDPage;

import dk.dortavex.jpview.text.PdfURI;

import java.awt.geom.Rectangle2D;

/**
 * One page of the open document. The base size is the crop box in points with the page's own
 * /Rotate applied, so a portrait page rotated by 90 has a base width larger than its height.
 */
public final class PdfPage {
	public final PDPage pdpage;
	public final double basePageWidth;
	public final double basePageHeight;
	/**
	 * The page's link regions, set by the text worker; null until then.
	 */
	public PdfURI[] uri;

	public PdfPage(PDPage pdpage) {
		this.pdpage = pdpage;
		Rectangle2D crop = pdpage.getCropBox().toNormalizedRectangle();
		boolean turned = (pdpage.getRotate() % 180) != 0;
		basePageWidth = turned ? crop.getHeight() : crop.getWidth();
		basePageHeight = turned ? crop.getWidth() : crop.getHeight();
	}
}
