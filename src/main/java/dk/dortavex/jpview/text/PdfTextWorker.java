/*
 * Walks every page in order on a background thread, pulling each page's text and per-character
 * rectangles through the content-stream interpreter and the extractor, and joining the page texts
 * into one string. Per-page end offsets, in characters and in extracted glyphs, are recorded
 * alongside. On each page, web and mail addresses found in the text are merged with link
 * annotations, and the result is stored on the page. A STOP value passed to setState ends the loop
 * before the next page starts. A finished pass hands a PdfText to the canvas on the SWT display
 * thread.
 */
package dk.dortavex.jpview.text;

import de.intarsys.pdf.content.CSDeviceBasedInterpreter;
import de.intarsys.pdf.content.CSException;
import de.intarsys.pdf.pd.PDActionURI;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDExplicitDestination;
import de.intarsys.pdf.pd.PDLinkAnnotation;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.tools.kernel.PDFGeometryTools;

import dk.dortavex.jpview.PdfCanvas;
import dk.dortavex.jpview.PdfPage;
import dk.dortavex.jpview.PdfPageArray;
import dk.dortavex.jpview.PdfViewer;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Display;

public final class PdfTextWorker extends Thread
{
	private static final Display DISPLAY = PdfViewer.DISPLAY;
	private static final int RUN  = 0;
	public static final int STOP = 2;

	private final PdfCanvas pdfCanvas;
	private final PdfPageArray pageArray;
	/**
	 * Volatile because setState is called from another thread, while this value is only checked at
	 * the top of each page iteration.
	 */
	private volatile int state = RUN;
	/**
	 * Cleared both on a STOP exit and after the last page, before the text is published.
	 */
	private volatile boolean isRunning = true;

	public PdfTextWorker(PdfCanvas pdfCanvas, PdfPageArray pageArray)
	{
		this.pdfCanvas = pdfCanvas;
		this.pageArray = pageArray;
	}

	public boolean isRunning()
	{
		return isRunning;
	}

	public void setState(int s)
	{
		this.state = s;
	}

	@Override
	public void run()
	{
        final String URL_REGEX = "(https?://|www[.])([^\\s])*([^\\s^\\)^\\(^\\}^\\{^\\[^\\]^\\<^\\>^\\.^\\,^\\;^\\:^\"])";
        // Also reused with String.matches for annotation URIs, where the whole string must match.
        final String MAIL_REGEX = "[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,6}";
        final String MAILTO = "mailto:";
        final String STR_HTTP = "http";
        final String STR_HTTP_SLASH = "http://";
        final Pattern URL_PATTERN = Pattern.compile(URL_REGEX, Pattern.CASE_INSENSITIVE);
        final Pattern MAIL_PATTERN = Pattern.compile(MAIL_REGEX, Pattern.CASE_INSENSITIVE);

		final StringBuilder SB = new StringBuilder();
		final JPodTextExtractor EXTRACTOR = new JPodTextExtractor();
		final CSDeviceBasedInterpreter INTERPRETER = new CSDeviceBasedInterpreter(null, EXTRACTOR);
		final List<PdfURI> TEXT_URI = new ArrayList<PdfURI>();
		final List<PdfURI> ANNOTATION_URI = new ArrayList<PdfURI>();
		final AffineTransform pageTx = new AffineTransform();
		int pageOffset[];
		int stringOffset[];
		List<Rectangle2D[]> pageRects;
		String textPage;
		int cptr, sptr;
		Rectangle2D[] rectPage;

		cptr = sptr = 0;
		final int numPages = pdfCanvas.getNumPages();
		pageOffset = new int[numPages];
		stringOffset = new int[numPages];
		pageRects = new ArrayList<Rectangle2D[]>(numPages);

		// Needed to resolve explicit destinations to page indexes, and requires the page array to
		// hold at least one page.
		final PDDocument DOC = pageArray.pdfPages[0].pdpage.getDoc();

		for (int i = 0; i < numPages; i++)
		{
			 if (state == STOP)
			 {
				 isRunning = false;
				 return;
			 }

			final PdfPage PAGE = pageArray.pdfPages[i];

			final PDPage pdPage = PAGE.pdpage;

			try
			{
				// Resetting first stops the previous page's adjustment from compounding into this
				// one.
				pageTx.setToIdentity();
				PDFGeometryTools.adjustTransform(pageTx, pdPage);
				EXTRACTOR.setDeviceTransform(pageTx);
				INTERPRETER.process(pdPage.getContentStream(), pdPage.getResources());
				EXTRACTOR.createTextAndRects();
			}
			catch (CSException e1)
			{
				// The page still continues with whatever the extractor currently holds.
				e1.printStackTrace();
			}

			rectPage = EXTRACTOR.getRectArray();
			pageRects.add(rectPage);

			textPage = EXTRACTOR.getText();
			sptr += textPage.length();
			// Exclusive end of page i in the joined text, so pages of lengths 10 and 5 give 10 and
			// 15.
			stringOffset[i] = sptr;
			SB.append(textPage);

			cptr += EXTRACTOR.getNumChars();
			// Counts glyphs as the extractor reports them, kept separately from the string length
			// above.
			pageOffset[i] = cptr;

			if (null != textPage)
			{
				TEXT_URI.clear();
				final Matcher mUrl = URL_PATTERN.matcher(textPage);
				final Matcher mMail = MAIL_PATTERN.matcher(textPage);

				while (mUrl.find())
				{
					int xBase = mUrl.start(0);
					int xOffset = mUrl.end(0);

					String xUri = textPage.substring(mUrl.start(0), mUrl.end(0));

					if (!xUri.startsWith(STR_HTTP))
						xUri = STR_HTTP_SLASH + xUri;

					// Match indexes index rectPage directly, one rectangle per text character; the
					// box runs from the first character's min corner to the last character's max
					// corner, so start minX 100 and end maxX 160 give width 60, with a negative
					// difference flipped positive.
					final Rectangle2D XSTART = rectPage[xBase];
					final Rectangle2D XEND = rectPage[xOffset - 1];
					double xWidth = XEND.getMaxX() - XSTART.getMinX();
					if (xWidth < 0)
						xWidth = -xWidth;
					double xHeight = XEND.getMaxY() - XSTART.getMinY();
					if (xHeight < 0)
						xHeight = -xHeight;
					final Rectangle2D XRECT = new Rectangle2D.Double(XSTART.getMinX(), XSTART.getMinY(), xWidth, xHeight);
					// Type 0 marks a web link.
					TEXT_URI.add(new PdfURI(xUri, XRECT, 0, 0));
				}

				while (mMail.find())
				{
					int xBase = mMail.start(0);
					int xOffset = mMail.end(0);

					String xUri = textPage.substring(mMail.start(0), mMail.end(0));

					if (!xUri.startsWith(MAILTO))
						xUri = MAILTO + xUri;

					final Rectangle2D XSTART = rectPage[xBase];
					final Rectangle2D XEND = rectPage[xOffset - 1];
					double xWidth = XEND.getMaxX() - XSTART.getMinX();
					if (xWidth < 0)
						xWidth = -xWidth;
					double xHeight = XEND.getMaxY() - XSTART.getMinY();
					if (xHeight < 0)
						xHeight = -xHeight;
					final Rectangle2D XRECT = new Rectangle2D.Double(XSTART.getMinX(), XSTART.getMinY(), xWidth, xHeight);
					// Type 1 marks a mail link.
					TEXT_URI.add(new PdfURI(xUri, XRECT, 1, 0));
				}
			}

			ANNOTATION_URI.clear();
			final List<PDAnnotation> annotations = PAGE.pdpage.getAnnotations();

			if (null != annotations)
			{
				Iterator<PDAnnotation> aItr = annotations.iterator();
				while (aItr.hasNext())
				{
					PDAnnotation aPda = aItr.next();
					if (aPda instanceof PDLinkAnnotation)
					{
						PDLinkAnnotation la = (PDLinkAnnotation) aPda;
						if (la.getDestination() instanceof PDExplicitDestination)
						{
							PDExplicitDestination pexd = (PDExplicitDestination) la.getDestination();
							final Rectangle2D aRect = aPda.getNormalizedRectangle().toNormalizedRectangle();
							final int destPage = pexd.getPage(DOC).getNodeIndex();
							// Type 2 is an in-document jump, where destPage is the target page's
							// node index and no URI string is stored.
							ANNOTATION_URI.add(new PdfURI(null, aRect, 2, destPage));
						}
						else if (aPda.getAction() instanceof PDActionURI)
						{
							final Rectangle2D aRect = aPda.getNormalizedRectangle().toNormalizedRectangle();
							String aUri = ((PDActionURI) aPda.getAction()).getURI().trim();

							int aUriType = 0;
							if (aUri.startsWith(MAILTO) || aUri.matches(MAIL_REGEX))
							{
								aUriType = 1;
								if (!aUri.startsWith(MAILTO))
									aUri = MAILTO + aUri;
							}
							else if (!aUri.startsWith(STR_HTTP))
								aUri = STR_HTTP_SLASH + aUri;

							ANNOTATION_URI.add(new PdfURI(aUri, aRect, aUriType, 0));
						}
					}
				}
			}

			// Text links whose box intersects any annotation box are dropped, so an annotation
			// wins where both mark the same spot; annotations are appended after the surviving
			// text links.
			List<PdfURI> result;
			if (TEXT_URI.isEmpty())
				result = ANNOTATION_URI;
			else if (ANNOTATION_URI.isEmpty())
				result = TEXT_URI;
			else
			{
				result = new ArrayList<PdfURI>();
				boolean rIntersect;
				Rectangle2D rTxtRect, rAnoRect;
				final int tus = TEXT_URI.size();
				final int aus = ANNOTATION_URI.size();

				for (int k = 0; k < tus; k++)
				{
					rTxtRect = TEXT_URI.get(k).rect;
					rIntersect = false;
					for (int j = 0; j < aus; j++)
					{
						rAnoRect = ANNOTATION_URI.get(j).rect;
						if (rTxtRect.intersects(rAnoRect))
						{
							rIntersect = true;
							break;
						}
					}
					if (!rIntersect)
						result.add(TEXT_URI.get(k));
				}
				result.addAll(ANNOTATION_URI);
			}

			if (!result.isEmpty())
			{
				PdfURI[] uri = new PdfURI[result.size()];
				// toArray copies into a fresh array, so clearing the reused lists on the next page
				// does not alter what the page keeps.
				uri = result.toArray(uri);
				PAGE.uri = uri;
			}

			// Resets per-page extractor state before the next page is interpreted.
			EXTRACTOR.clear();
		}

		this.isRunning = false;

		final PdfText text = new PdfText();
		text.setHaystack(SB.toString());
		text.setPageOffset(pageOffset);
		text.setStringOffset(stringOffset);
		text.setPageRects(pageRects);

		// Publishing goes through asyncExec because SWT widgets may only be touched on the display
		// thread.
		if (DISPLAY.isDisposed()) return;
		DISPLAY.asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				pdfCanvas.setText(text);
			}
		});

		// Emptied only after the haystack string has already been taken from it.
		SB.setLength(0);
	}
}
