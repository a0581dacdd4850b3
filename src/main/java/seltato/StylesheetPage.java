package seltato;

import java.sql.Connection;

/**
 * A style sheet of the web pages (a *.css file), with the organisation theme's values put in as
 * in every page; the browser may keep it.
 */
public class StylesheetPage extends TemplatePage {

	public StylesheetPage(SecSignWebHandler request, String pattern, Connection c) {
		super(request, pattern, c);
	}

	@Override
	public boolean isCacheable() {
		return true;
	}
}
