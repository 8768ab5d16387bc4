package dk.dortavex.jpview.text;

import de.intarsys.pdf.content.text.CSCharacterParser;

/**
 * Base of the text extractor: jPod's character parser reports each glyph with its device
 * rectangle to onCharacterFound.
 */
public abstract class JPodCharacterParser extends CSCharacterParser {
}
