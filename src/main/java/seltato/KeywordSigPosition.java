/*
 * Carries a keyword-based candidate position together with the keyword that produced it. The
 * constructor sets only the keyword and the base fields, so content, flag and the start and end
 * offsets stay null until their setters are called.
 */
package seltato;

import java.awt.geom.Rectangle2D;

/**
 * A keyword search method result.
 */
public class KeywordSigPosition extends SigPosition {
    /**
     * KeywordPosMethod passes its search keyword as given, so the case can differ from the matched
     * page text.
     */
    private String keyword;
    private String content;
    private Boolean flag;
    private Long startOffset;
    private Long endOffset;

    public KeywordSigPosition(TextPage page, Rectangle2D bounds, float score, HAlign horizontalAlign, VAlign verticalAlign, String keyword) {
        super(page, bounds, score, horizontalAlign, verticalAlign);
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    public Boolean getFlag() {
        return flag;
    }

    public void setStartOffset(Long startOffset) {
        this.startOffset = startOffset;
    }

    public Long getStartOffset() {
        return startOffset;
    }

    public void setEndOffset(Long endOffset) {
        this.endOffset = endOffset;
    }

    public Long getEndOffset() {
        return endOffset;
    }
}
