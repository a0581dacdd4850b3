package seltato;

public class PatternPreviewButtons extends PatternPreviewColors {

  @Override
  public StringBuilder getHtmlBuilder() {
    // Shared preview template followed by the button template. Request handling comes from
    // PatternPreviewColors.
    return loadTemplate("pattern/pattern_custom_preview.html")
       .append(loadTemplate("pattern/pattern_custom_buttons.html"));
  }
  
}
