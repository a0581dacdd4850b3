package seltato;

import java.text.DateFormat;
import java.util.Date;

/**
 * One message of a verification report: a text number (ButtonTexts) and an optional value.
 *
 * Codes below 1000 describe certificates and are optional details, 1009 ends a report and separates it from the next,
 * codes 2000 to 3999 are headings, the others are key/value lines.
 */
public class VerificationMessage {

    private final int code;
    private final Object value;
    private String backgroundColor = "ffffff";

    public VerificationMessage(int code) {
        this(code, (Object) null);
    }

    public VerificationMessage(int code, String value) {
        this(code, (Object) value);
    }

    public VerificationMessage(int code, Date value) {
        this(code, (Object) value);
    }

    public VerificationMessage(int code, int value) {
        this(code, (Object) Integer.valueOf(value));
    }

    private VerificationMessage(int code, Object value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the text of the code in language.
     */
    public String getText(String language) {
        return ButtonTexts.getText(language, code);
    }

    /**
     * Returns the value, dates in the default format; null if the message has none.
     */
    public String getDetail(String language) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return DateFormat.getDateTimeInstance().format((Date) value);
        }
        return value.toString();
    }

    public boolean isSeparator() {
        return code == 1009;
    }

    public boolean isHeading() {
        return code >= 2000 && code < 4000;
    }

    public boolean isOptional() {
        return code < 1000;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getValueColor() {
        return backgroundColor;
    }
}
