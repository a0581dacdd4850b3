/*
 * Serves the HTML pattern page for the dashboard settings.
 */
package seltato;

public class PatternDashboardSettings extends AbstractPatternHandler {

  @Override
  public StringBuilder getIndexPage() {
    return loadPattern("pattern/pattern_custom_dashboard_settings.html");
  }
  
}
