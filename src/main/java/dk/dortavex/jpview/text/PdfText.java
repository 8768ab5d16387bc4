package dk.dortavex.jpview.text;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Rectangle;

public final class PdfText {
	private int[] pageOffset;
	private int[] stringOffset;
	private List<Rectangle2D[]> pageRects;
	private String haystack;

	public PdfText() { }

	public void setPageOffset(int[] pageOffset) {
		this.pageOffset = pageOffset;
	}

	public void setStringOffset(int[] stringOffset) {
		this.stringOffset = stringOffset;
	}

	public void setPageRects(List<Rectangle2D[]> pageRects) {
		this.pageRects = pageRects;
	}

	public void setHaystack(String haystack) {
		this.haystack = haystack;
	}

	public List<PdfSearchResult> matchCase(String needle) {
		List<Integer> result = findAll(needle,haystack);

		if ((result == null) || result.isEmpty()) return null;

		return processResult(result,needle);
	}

	public List<PdfSearchResult> find(String needle) {
		List<Integer> result = findAll(needle.toLowerCase(),haystack.toLowerCase());

		if ((result == null) || result.isEmpty()) return null;

		return processResult(result,needle);
	}

	public List<PdfSearchResult> processResult(List<Integer> result,String needle) {
		int fs = result.size();
		int pos = pageOffset.length;

		if (fs > 0) {
			List<PdfSearchResult> psresult = new ArrayList<PdfSearchResult>(fs);
			int needleLength = needle.length();

			for (int i = 0; i < fs; i++) {
				int prevOffset = 0;
				int startAt = result.get(i);
				for (int j = 0; j < pos; j++) {
					int pOffset = pageOffset[j];
					if (pOffset > startAt) {
						int charBase = result.get(i) - prevOffset;
						psresult.add(new PdfSearchResult(j,charBase,charBase + needleLength));
						break;
					} else {
						prevOffset = pOffset;
					}
				}
			}

			return psresult;
		}

		return null;
	}

	public Rectangle getDrawRect(PdfSearchResult sr, double scale, int rotation, double pbh, int pw, int ph) {
		Rectangle2D[] ra = pageRects.get(sr.page);
		Rectangle2D start = ra[sr.charPageBase];
		Rectangle2D end = ra[sr.charPageOffset - 1];

		double tmpY = (pbh - start.getMinY() - start.getHeight());
		int x1 = (int)(start.getMinX() * scale);
		int y1 = (int)(tmpY * scale);
		int w1 = (int)(((end.getMaxX() - start.getMinX()) * scale) + 1.0d);
		int h1 = (int)((end.getMaxY() - start.getMinY()) * scale);

		int tmp, tmpW1;

		if (rotation != 0) {
			switch (rotation) {
			case 90:
				tmp = x1;
				tmpW1 = w1;
				x1 = pw - y1 - h1 + 1;
				y1 = tmp;
				w1 = h1;
				h1 = tmpW1;
				break;
			case 180:
				x1 = pw - x1 - w1 + 1;
				y1 = ph - y1 - h1 + 1;
				break;
			case 270:
				tmp = x1;
				tmpW1 = w1;
				x1 = y1;
				y1 = ph - tmp - w1 + 1;
				w1 = h1;
				h1 = tmpW1;
				break;
			}
		}

		return new Rectangle(x1,y1,w1,h1);
	}

	/**
	 * Returns false when the file could not be written in full.
	 */
	public boolean writeText(String absolutePath) {
		String text = haystack;
		File outputFile = new File(absolutePath);
		FileWriter w = null;
		boolean written = false;
		try {
			w = new FileWriter(outputFile);

			String txtPage;
			int offset;
			int n = stringOffset.length;
			int base = 0;

			for (int i = 0; i < n; i++) {
				offset = stringOffset[i];
				txtPage = text.substring(base,offset);
				base = offset;
				w.write(txtPage);
				if (txtPage.length() > 0) {
					w.write(System.getProperty("line.separator"));
					w.write("\u000c");
					w.write(System.getProperty("line.separator"));
				}
			}
			w.flush();
			written = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (w != null) {
					w.flush();
					w.close();
				}
			}
			catch (Exception ignore) { }
		}
		return written;
	}

	private static void preBmBc(char[] x, int[] bmBc) {
		int m = x.length;
		int mSub1 = m - 1;
		int i;
	
		for (i = 0; i < bmBc.length; i++) {
			bmBc[i] = m;
		}
	
		for (i = 0; i < mSub1; i++) {
			bmBc[x[i]] = mSub1 - i;
		}
	}

	private static void suffixes(char[] x, int[] suff) {
		int f = 0, g, i;
		int m = x.length;
		int mSub1 = m - 1;
	
		suff[mSub1] = m;
		g = mSub1;
		for (i = m - 2; i >= 0; --i) {
			if ((i > g) && (suff[i + mSub1 - f] < (i - g))) {
				suff[i] = suff[i + mSub1 - f];
			} else {
				if (i < g) {
					g = i;
				}
				f = i;
				while ((g >= 0) && (x[g] == x[g + mSub1 - f])) {
					--g;
				}
				suff[i] = f - g;
			}
		}
	}

	private static void preBmGs(char[] x, int[] bmGs) {
		int i, j;
		int m = x.length;
		int mSub1 = m - 1;
		int[] suff = new int[m];
	
		suffixes(x,suff);
	
		for (i = 0; i < m; i++) {
			bmGs[i] = m;
		}
	
		for (i = mSub1, j = 0; i >= 0; --i) {
			if (suff[i] == (i + 1)) {
				for (; j < mSub1 - i; j++) {
					if (bmGs[j] == m) {
						bmGs[j] = mSub1 - i;
					}
				}
			}
		}
		for (i = 0; i <= m - 2; ++i) {
			bmGs[mSub1 - suff[i]] = mSub1 - i;
		}
	}

	public static List<Integer> findAll(String pattern, String source) {
		char[] x = pattern.toCharArray();
		char[] y = source.toCharArray();

		int m = x.length;
		int n = y.length;
		int i, j;
	
		List<Integer> result = new ArrayList<Integer>();
		// An empty pattern has no suffix table, so it matches nowhere.
		if (m == 0) return result;
	
		int[] bmGs = new int[m];
		int[] bmBc = new int[Character.MAX_VALUE + 1];
	
		preBmGs(x,bmGs);
		preBmBc(x,bmBc);

		j = 0;
		while (j <= (n - m)) {
			for (i = (m - 1); (i >= 0) && (x[i] == y[i + j]); --i) { }
			if (i < 0) {
				result.add(j);
				j += bmGs[0];
			} else {
				j += Math.max(bmGs[i],(bmBc[y[i + j]] - m + 1 + i));
			}
		}

		return result;
	}
}
