/*
 * Holds one search hit: a page index plus the hit's start and exclusive end character offsets in
 * that page's text.
 */
package dk.dortavex.jpview.text;

public final class PdfSearchResult {
	public final int page;
	public final int charPageBase;
	public final int charPageOffset;

	public PdfSearchResult(int page, int charPageBase, int charPageOffset) {
		this.page = page;
		this.charPageBase = charPageBase;
		this.charPageOffset = charPageOffset;
	}
}
