/*
 * Holds one page link: its target string, its area on the page, a kind code and a destination page
 * index.
 */
package dk.dortavex.jpview.text;

import java.awt.geom.Rectangle2D;

public final class PdfURI
{
	public final String uri;
	public final Rectangle2D rect;
	public final int type;
	public final int destPage;

	public PdfURI(String uri, final Rectangle2D rect, final int type, final int destPage)
	{
		this.uri = uri;
		this.rect = rect;
		this.type = type;
		this.destPage = destPage;
	}
}
