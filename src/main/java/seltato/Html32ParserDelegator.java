package seltato;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.DocumentParser;
import javax.swing.text.html.parser.ParserDelegator;

class Html32ParserDelegator extends ParserDelegator {
	private static final long serialVersionUID = -4619279634988892573L;

	/**
	 * Shared by all instances and filled on the first construction.
	 */
	private static DTD html32Dtd;

	/**
	 * Loads the HTML 3.2 DTD once and shares it between all instances.
	 */
	public Html32ParserDelegator() {
		synchronized (Html32ParserDelegator.class) {
			if (html32Dtd == null) {
				DTD dtd = null;
				String nm = "html32";
				try {
					dtd = DTD.getDTD(nm);
				} catch (IOException ignored) {
				}
				// createDTD loads the named DTD content into the object from DTD.getDTD.
				html32Dtd = createDTD(dtd, nm);
			}
		}
	}

	/**
	 * Parses the input with a document parser based on the shared HTML 3.2 DTD.
	 */
	@Override
	public void parse(Reader reader, HTMLEditorKit.ParserCallback callback,
			boolean ignoreCharSet) throws IOException {
		// A new parser per call, because a DocumentParser holds state for one parse. Only the DTD
		// is shared.
		DocumentParser parser = new DocumentParser(html32Dtd);
		parser.parse(reader, callback, ignoreCharSet);
	}
}
