/*
 * Uses preview-colour data handling with the preview and buttons pattern pages.
 */
package seltato;

public class PatternPreviewButtons extends PatternPreviewColors {

  @Override
  public StringBuilder getIndexPage() {
    return loadPattern("pattern/pattern_custom_preview.html")
       .append(loadPattern("pattern/pattern_custom_buttons.html"));
  }
  
}
