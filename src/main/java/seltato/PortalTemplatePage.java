/*
 * Base for portal pages. After the page template is loaded, the shared metatags, header and footer
 * templates are inserted at their %template_...% markers, so every subclass page gets the same
 * frame.
 */
package seltato;

import java.sql.Connection;

abstract class PortalTemplatePage extends TemplatePage {

    protected PortalTemplatePage(SecSignWebHandler request, String patternFile, Connection c) {
        super(request, patternFile, c);
    }

    @Override
    protected StringBuilder loadPattern() {
        // The page template must be loaded first, because the inserts go into the markers it
        // contains.
        StringBuilder pattern = super.loadPattern();
        
        StringBuilder metatag = this.loadTemplate("template_metatags.html", false);
        super.insertAtMarker(metatag, pattern, "%template_metatags%");
        
        StringBuilder header = this.loadTemplate("template_header.html");
        super.insertAtMarker(header, pattern, "%template_header%");
        
        StringBuilder footer = this.loadTemplate("template_footer.html");
        super.insertAtMarker(footer, pattern, "%template_footer%");
        
        return pattern;
    }

}
