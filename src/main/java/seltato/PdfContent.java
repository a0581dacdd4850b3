package seltato;

import java.util.List;

/**
 * The rows of a report PDF with the language they are written in.
 */
public class PdfContent {

    private final List<ValidationReportEntry> entries;
    private final String locale;
    private final boolean landscape;
    private final boolean pageNumbers;

    /**
     * @param landscape   lay the pages out in landscape format
     * @param pageNumbers print "page/pages" at the bottom of each page
     */
    public PdfContent(List<ValidationReportEntry> entries, String locale, boolean landscape, boolean pageNumbers) {
        this.entries = entries;
        this.locale = locale;
        this.landscape = landscape;
        this.pageNumbers = pageNumbers;
    }

    public List<ValidationReportEntry> getEntries() { return entries; }

    public String getLocale() { return locale; }

    public boolean isLandscape() { return landscape; }

    public boolean hasPageNumbers() { return pageNumbers; }
}
