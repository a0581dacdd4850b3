package seltato;

/**
 * One row of a report PDF: a label and a value in a two-column table, or a blank gap of a given
 * height. Colours are RGB hex strings such as "F3F3F3"; null leaves the cell unfilled.
 */
public class ValidationReportEntry {

    private final String label;
    private final String value;
    private final int gapHeight;
    private boolean bold;
    private boolean headline;
    private float fontSize = 9f;
    private int colSpan;
    private String labelBackground;
    private String valueBackground;
    private String rowBackground;
    private String textColor;

    public ValidationReportEntry(String label, String value) {
        this.label = label;
        this.value = value;
        this.gapHeight = 0;
    }

    /** A blank separator row of the given height in points. */
    public ValidationReportEntry(int gapHeight) {
        this.label = null;
        this.value = null;
        this.gapHeight = gapHeight;
    }

    public String getLabel() { return label; }

    public String getValue() { return value; }

    public boolean isSeparator() { return gapHeight > 0; }

    public int getGapHeight() { return gapHeight; }

    public boolean isBold() { return bold || headline; }

    public void setBold(boolean bold) { this.bold = bold; }

    public boolean isHeadline() { return headline; }

    public void setHeadline(boolean headline) { this.headline = headline; }

    public float getFontSize() { return headline ? Math.max(fontSize, 14f) : fontSize; }

    public void setFontSize(float fontSize) { this.fontSize = fontSize; }

    /**
     * The columns the label cell spans: 1 keeps it in the label column. Unset, a row without value
     * lets the label span both columns.
     */
    public int getColSpan() { return colSpan > 0 ? colSpan : (value == null ? 2 : 1); }

    public void setColSpan(int colSpan) { this.colSpan = colSpan; }

    public String getLabelBackground() { return labelBackground != null ? labelBackground : rowBackground; }

    public void setLabelBackground(String labelBackground) { this.labelBackground = labelBackground; }

    public String getValueBackground() { return valueBackground != null ? valueBackground : rowBackground; }

    public void setValueBackground(String valueBackground) { this.valueBackground = valueBackground; }

    public void setRowBackground(String rowBackground) { this.rowBackground = rowBackground; }

    public String getTextColor() { return textColor; }

    public void setTextColor(String textColor) { this.textColor = textColor; }
}
