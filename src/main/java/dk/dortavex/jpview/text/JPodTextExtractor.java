/*
 * Turns the glyphs reported by the character parser into page text plus one bounding rectangle per
 * character. onCharacterFound inserts spaces, tabs and line breaks based on the gap since the
 * previous glyph. It measures that gap against thresholds that textSetFont and textSetTransform
 * derive from font size and device scale, and it expands ligatures into plain letters. Each piece
 * goes through addChar into two parallel lists, which also drops some line breaks.
 * createTextAndRects must then run to flatten the lists for getText and getRectArray, and clear
 * empties them for reuse.
 */
package dk.dortavex.jpview.text;

import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.font.PDFont;
import de.intarsys.pdf.font.PDGlyphs;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class JPodTextExtractor extends JPodCharacterParser {
	/**
	 * Parallel lists: entry i of chars is drawn in rects entry i, and one entry may hold several
	 * chars. Each instance has its own.
	 */
	private final List<char[]> chars = new ArrayList<char[]>(3000);
	private final List<Rectangle2D> rects = new ArrayList<Rectangle2D>(3000);
	private static final char[] LINE_SEP = System.getProperty("line.separator").toCharArray();
	/**
	 * How far back addChar looks for line breaks to remove, and the number of entries needed
	 * before it looks at all.
	 */
	private static final int BACKTRACK = 36;
	private String text;
	private Rectangle2D[] rectArr;
	private int numChars;

	/**
	 * Gap thresholds in device units; the defaults of 5 apply only until a font or text transform
	 * is set.
	 */
	private double maxDX=5,maxDY=5;
	/**
	 * isMultiGlyph is true right after a ligature is expanded, so a following whitespace glyph is
	 * dropped and no spacing is inserted; isPrevTab stops a tab glyph from getting extra spacing
	 * after it.
	 */
	private boolean isMultiGlyph,isPrevTab;
	
	
	public JPodTextExtractor() {
	}

	protected void onCharacterFound(PDGlyphs glyphs, Rectangle2D rect) {
		char[] chrs = glyphs.getChars();
		if (chrs == null) return;
		
		int unicode = glyphs.getUnicode();
		// map private-use small-cap letters to a..z
		if ((unicode >= 0XF761) && (unicode <= 0XF77A)) {
			// For example 0xF763 gives 0x61 + 2, the letter c.
			int c = (unicode - 0XF761) + 0X61;
			chrs = new char[] { (char) c };
		}
		
		boolean firstCharWS = Character.isWhitespace(chrs[0]);
		
		if (isMultiGlyph && firstCharWS) return;		
		
		double dX = lastStopX - lastStartX;
		double dY = lastStopY - lastStartY;
		
		if (dX < 0) dX = -dX;
		if (dY < 0) dY = -dY;

		// Nothing is inserted before the first entry. A small horizontal move with a vertical move
		// above maxDY is a new line, a horizontal gap on the same baseline becomes spacing, and a
		// move that is large in both directions is a line break, doubled when dY exceeds 3*maxDY.
		// A small move in both directions adds nothing.
		if (!chars.isEmpty()) {
			if (dX < maxDX) {
				if (dY > maxDY) {
					addChar(LINE_SEP, rect);
				}
			}
			else if (dY < maxDY) {
				if (!isMultiGlyph && !firstCharWS && !isPrevTab) {
					// With fontSize 10 at scale 1, maxDX is 2: a gap above 16 becomes a tab, above
					// 8 two spaces, otherwise one space.
					if (dX > 8 * maxDX) {
						addChar(new char[] { '\t' }, rect);
					}
					else if (dX > 4 * maxDX) {
						addChar(new char[] { ' ' }, rect);
						addChar(new char[] { ' ' }, rect);
					}
					else {
						addChar(new char[] { ' ' }, rect);
					}					
				}
			}
			else {
				if (dY > 3 * maxDY) {
					// The two paragraph breaks get boxes placed just right of the glyph with y 0,
					// which is the y that addChar's line-break cleanup compares.
					Rectangle2D re = new Rectangle2D.Double(rect.getX()+rect.getWidth(),0,rect.getWidth(),rect.getHeight());
					addChar(LINE_SEP, re);
					Rectangle2D re2 = new Rectangle2D.Double(rect.getX()+rect.getWidth(),0,rect.getWidth(),rect.getHeight());
					addChar(LINE_SEP, re2);
				}
				else {
					addChar(LINE_SEP, rect);
				}				
			}
		}

		isPrevTab = chrs[0] == '\t' || unicode == 9;
		isMultiGlyph=false;
		
		// Ligatures are recognised first by glyph name, then by Unicode value; each expansion
		// returns early so the glyph's own chars are not added as well.
		String glyphname = glyphs.getGlyphName();
		int glyphlength = glyphname.length();
		if ((glyphlength > 1) && (glyphlength < 6)) {
			if (glyphname.charAt(0) == 'f') {
				if ("f_f".equals(glyphname) || "ff".equals(glyphname)) {
					addChar(new char[] { 'f', 'f' }, rect);
					isMultiGlyph=true;
					return;
				}
				else if ("f_i".equals(glyphname) || "fi".equals(glyphname)) {
					addChar(new char[] { 'f', 'i' }, rect);
					isMultiGlyph=true;
					return;
				}
				else if ("f_j".equals(glyphname) || "fj".equals(glyphname)) {
					addChar(new char[] { 'f', 'j' }, rect);
					isMultiGlyph=true;
					return;
				}
				else if ("f_l".equals(glyphname) || "fl".equals(glyphname)) {
					addChar(new char[] { 'f', 'l' }, rect);
					isMultiGlyph=true;
					return;
				}
				else if ("f_t".equals(glyphname) || "ft".equals(glyphname)) {
					addChar(new char[] { 'f', 't' }, rect);
					isMultiGlyph=true;
					return;
				}
				else if ("f_f_i".equals(glyphname) || "ffi".equals(glyphname)) {
					addChar(new char[] { 'f', 'f', 'i' }, rect);
					isMultiGlyph=true;
					return;
				}
			}
			else if (glyphname.charAt(0) == 'T') {
				if ((glyphname.charAt(1) == '_') && (glyphname.charAt(2) == 'h')) {
					addChar(new char[] { 'T', 'h' }, rect);
					isMultiGlyph=true;
					return;
				}
			}
		}

		// The range check only bounds the switch; code points without a case fall through to the
		// glyph's own chars.
		if ((unicode >= 0X2D) && (unicode <= 0XFB06)) {
			switch (unicode) {
			case 0X2D: // HYPHEN-MINUS
			{
				addChar(new char[] { '-' }, rect);
				return;
			}
			case 0X2212: // MINUS SIGN
			{
				addChar(new char[] { '-' }, rect);
				return;
			}
			case 0XFB00: // LATIN SMALL LIGATURE FF
			{
				addChar(new char[] { 'f', 'f' }, rect);
				isMultiGlyph=true;
				return;
			}
			case 0XFB03: // LATIN SMALL LIGATURE FFI
			{
				addChar(new char[] { 'f', 'f', 'i' }, rect);
				isMultiGlyph=true;
				return;
			}
			case 0XFB01: // LATIN SMALL LIGATURE FI
			{
				addChar(new char[] { 'f', 'i' }, rect);
				isMultiGlyph=true;
				return;
			}
			case 0XFB04: // LATIN SMALL LIGATURE FFL
			{
				addChar(new char[] { 'f', 'f', 'l' }, rect);
				isMultiGlyph=true;
				return;
			}
			case 0XFB02: // LATIN SMALL LIGATURE FL
			{
				addChar(new char[] { 'f', 'l' }, rect);
				isMultiGlyph=true;
				return;
			}
			case 0X132: // LATIN CAPITAL LIGATURE IJ
			{
				addChar(new char[] { 'I', 'J' }, rect);
				isMultiGlyph=true;
				return;
			}
			case 0X133: // LATIN SMALL LIGATURE IJ
			{
				addChar(new char[] { 'i', 'j' }, rect);
				isMultiGlyph=true;
				return;
			}
			case 0XFB05: // LATIN SMALL LIGATURE FT
			{
				addChar(new char[] { 'f', 't' }, rect);
				isMultiGlyph=true;
				return;
			}
			case 0XFB06: // LATIN SMALL LIGATURE ST
			{
				addChar(new char[] { 's', 't' }, rect);
				isMultiGlyph=true;
				return;
			}
			case 0XE70E: // private-use LATIN SMALL LIGATURE TT
			{
				addChar(new char[] { 't', 't' }, rect);
				isMultiGlyph=true;
				return;
			}
			case 0X152: // LATIN CAPITAL LIGATURE OE
			{
				addChar(new char[] { 'O', 'E' }, rect);
				isMultiGlyph=true;
				return;				
			}
			case 0X153: // LATIN SMALL LIGATURE OE
			{
				addChar(new char[] { 'o', 'e' }, rect);
				isMultiGlyph=true;
				return;
			}
			case 0XC6: // LATIN CAPITAL LIGATURE AE
			{
				addChar(new char[] { 'A', 'E' }, rect);
				isMultiGlyph=true;
				return;
			}		
			case 0XE6: // LATIN SMALL LIGATURE AE
			{
				addChar(new char[] { 'a', 'e' }, rect);
				isMultiGlyph=true;
				return;
			}
			case 0XDF: // LATIN SMALL LETTER SHARP S
			{
				addChar(new char[] { 's', 's' }, rect);
				isMultiGlyph=true;
				return;
			}
			
			}
		}

		addChar(chrs, rect);
	}

	public void textSetFont(COSName name, PDFont font, float size) {
		super.textSetFont(name, font, size);

		AffineTransform tx = (AffineTransform)getDeviceTransform().clone();
		tx.concatenate(textState.globalTransform);
		// maxDX is a fifth and maxDY three fifths of the font size, scaled by the combined device
		// and text transform; size 10 at scale 2 gives 4 and 12.
		maxDX = ((textState.fontSize * 0.200) * tx.getScaleX());
		maxDY = ((textState.fontSize * 0.600) * tx.getScaleY());

		// Flipped axes give negative scales, so the thresholds are made positive.
		if (maxDX < 0) maxDX = -maxDX;
		if (maxDY < 0) maxDY = -maxDY;
	}
	
	public void textSetTransform(float scaleX, float shearY, float shearX, float scaleY, float translateX, float translateY) {
		super.textSetTransform(scaleX, shearY, shearX, scaleY, translateX, translateY);

		// Same thresholds as textSetFont, recomputed because a new text matrix changes the scale.
		AffineTransform tx = (AffineTransform)getDeviceTransform().clone();
		tx.concatenate(textState.globalTransform);
		maxDX = ((textState.fontSize * 0.200) * tx.getScaleX());
		maxDY = ((textState.fontSize * 0.600) * tx.getScaleY());
		
		if (maxDX < 0) maxDX = -maxDX;
		if (maxDY < 0) maxDY = -maxDY;
	}	
	
	
	public void addChar(char[] ch, Rectangle2D rect) {
		chars.add(ch);
		rects.add(rect);

		// numChars counts chars rather than entries, so createTextAndRects can size its array.
		numChars += ch.length;

		if (chars.size() < BACKTRACK) return;

		int last = chars.size() - 1;
		// When the entry two before the newest is a line break, earlier line breaks are removed if
		// their truncated y equals that of either of the two newest boxes and lies within maxDY of
		// the new box. Only entries from 3 to 35 positions before the newest are checked, which
		// rejoins text that returned to a line already started.
		if (Arrays.equals(chars.get(last - 2),LINE_SEP)) {
			int y2 = (int)rects.get(last).getY();
			int y1 = (int)rects.get(last - 1).getY();
			int n = last - BACKTRACK;

			// Walking downward keeps the indexes still to be visited valid after a removal.
			for (int i = (last - 3); i > n; i--) {
				int y0 = (int)rects.get(i).getY();
				if ((y0 == y1) || (y0 == y2)) {

					double dY = (y0 - rect.getY());
					if (dY < 0) dY = -dY;
					
					if (Arrays.equals(chars.get(i),LINE_SEP)) {
						if (dY < maxDY) {
							numChars -= chars.get(i).length;
							chars.remove(i);
							rects.remove(i);
						}
					}
				}
			}
		}
	}

	public void createTextAndRects() {
		// Each char of a multi-char entry gets that entry's box, so rectArr[k] boxes
		// text.charAt(k); an entry 'f','i' fills two slots with one box.
		rectArr = new Rectangle2D[numChars];
		StringBuilder sb = new StringBuilder();
		int n = chars.size();
		int idx = 0;
		for (int i = 0; i < n; i++) {
			Rectangle2D r = rects.get(i);
			char[] c = chars.get(i);
			int m = c.length;
			sb.append(c);
			for (int j = 0; j < m; j++) {
				rectArr[idx] = r;
				idx++;
			}
		}
		this.text = sb.toString();
	}

	/**
	 * This empties this instance's lists.
	 */
	public void clear() {
		if (chars != null) chars.clear();
		if (rects != null) rects.clear();
		
		this.rectArr = null;
		this.text = null;
		this.numChars=0;
	}

	public String getText() {
		return text;
	}

	public Rectangle2D[] getRectArray() {
		return rectArr;
	}

	public long getNumChars() {
		return numChars;
	}
}
