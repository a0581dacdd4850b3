package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * Template model page for admin pages which use dynamic elements including country codes selectors.
 *
 */
public class AdminPage extends TemplatePage {

    public AdminPage(SecSignWebHandler request, String patternFile, Connection dbConn) {
        super(request, patternFile, dbConn);
    }

    /**
     * Fills the admin metatags and footer markers of the main pattern with their shared templates.
     */
    @Override
    protected StringBuilder loadPattern() {
        StringBuilder sb = super.loadPattern();
        insertAtMarker(loadTemplate("template_metatags_admin.html"), sb, "%template_metatags_admin%");
        insertAtMarker(loadTemplate("template_footer_admin.html"), sb, "%template_footer_admin%");
        return sb;
    }

    /**
     * Inserts necessary country selects into the html template.
     *
     * @param html Html template to modify (if {@code null}, nothing is inserted)
     *
     * @return {@code true} if country selects were inserted, otherwise {@code false} is returned
     */
    protected boolean insertCountrySelects(StringBuilder html) {
        // Returns true if at least one of the two select markers was present, even when the
        // language-specific select file could not be loaded.
        if (html == null) {
            return false;
        }

        boolean ret = false;
        long t = System.currentTimeMillis();

        // insert country code selection
        final String PATTERN_COUNTRYSELECT = "%country-select%";
        if (html.indexOf(PATTERN_COUNTRYSELECT) > -1) {
            StringBuilder selectBuilder;
            // The file name depends on the language, e.g.
            // "pattern/pattern_country_select_en.html". A missing file replaces the marker with an
            // empty string.
            selectBuilder = loadTemplate("pattern/pattern_country_select_" + getLanguage() + ".html");

            Map<String,String> patternsToReplace = new HashMap<>();
            if (selectBuilder == null) {
                patternsToReplace.put(PATTERN_COUNTRYSELECT, "");
            } else {
                patternsToReplace.put(PATTERN_COUNTRYSELECT, selectBuilder.toString());
            }
            StringUtils.replacePlaceholders(html, patternsToReplace, false);
            ret = true;
        }

        // insert phone country code selection
        final String PATTERN_PHONE_COUNTRYSELECT = "%phone-countrycode-select%";
        if (html.indexOf(PATTERN_PHONE_COUNTRYSELECT) > -1) {
            StringBuilder selectBuilder;
            selectBuilder = loadTemplate("pattern/pattern_country_phone_select_" + getLanguage() + ".html");

            Map<String,String> patternsToReplace = new HashMap<>();
            if (selectBuilder == null) {
                patternsToReplace.put(PATTERN_PHONE_COUNTRYSELECT, "");
            } else {
                patternsToReplace.put(PATTERN_PHONE_COUNTRYSELECT, selectBuilder.toString());
            }
            StringUtils.replacePlaceholders(html, patternsToReplace, false);
            ret = true;
        }
        Log.info("Insertion of country code selects took " + (System.currentTimeMillis() - t) + "ms.");
        return ret;
    }
}
