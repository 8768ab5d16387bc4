package dk.dortavex.jpview;

import de.intarsys.cwt.environment.IGraphicsContext;
import de.intarsys.pdf.platform.cwt.rendering.CSPlatformRenderer;

/**
 * Draws a page's content stream onto a graphics context with jPodRenderer's default options.
 */
public class JPodRenderer extends CSPlatformRenderer {

	public JPodRenderer(IGraphicsContext graphics) {
		super(null, graphics);
	}
}
