package seltato;

import java.awt.Color;

/**
 * Parses string-encoded colours for use under Java.
 */
public class ColorUtils {
    /** Dim factor. */
    private static float dimFactor=0.7F;
/**
* Parses a color string.
* 
* @param colorString      html color string in hex format (e.g., #F0F0F0) 
*        or in rgb format (e.g. rgb(240, 240, 240)).
* @return the color represented by the given string
*/
    public static Color parseColor(String colorString) {
        // Shortcut
        if (StringUtils.isNullOrEmpty(colorString)) {
          // Null or empty input yields black instead of an exception.
          return (Color.black);
        }
        // Extract from rgb(240, 240, 240)
        if (colorString.endsWith(")")) {
            String[] parts = null;
            if (colorString.startsWith("rgb(")) {
                // Components may be separated by commas or semicolons.
                parts = colorString.substring(4,colorString.length()-1).split("[,;]");
            } else if (colorString.startsWith("rgba(")) {
                parts = colorString.substring(5,colorString.length()-1).split("[,;]");
            }
            // A string ending in ")" without an rgb or rgba prefix falls through to hex decoding,
            // where Color.decode rejects it.
            if (parts != null) {
                return parseRgbParts(parts);
            }
        }
        // Try to parse #F0F0F0;
        if (colorString.charAt(0) != '#') {
            // A missing "#" is added, so "F0F0F0" parses like "#F0F0F0", and Color.decode reads
            // "#" as hexadecimal.
            colorString = '#'+colorString;
        } 
        return Color.decode(colorString);
    }

  /** The colour of the RGB components (0..1 each). */
  public static Color parseColor(float[] components) {
    return new Color(components[0], components[1], components[2]);
  }

  public static float[] parseColorComponents(String tColorString){
    return parseColor(tColorString).getRGBColorComponents(null);
  }

  public static String toHexColor(float[] in_colors){
    if (in_colors==null || in_colors.length!=3){
      return("#000000");
    } else{
      // Components are scaled from 0..1 and truncated, so 0.5 becomes 127, written as "7f".
      return String.format("#%02x%02x%02x", (int)(255.0f*in_colors[0]), (int)(255.0f*in_colors[1]), (int)(255.0f*in_colors[2]));
    }
  }
    
    private static Color parseRgbParts(String[] rgb) {
        if (rgb.length == 3 || rgb.length == 4) {
            int r = Integer.parseInt(rgb[0].trim());
            int g = Integer.parseInt(rgb[1].trim());
            int b = Integer.parseInt(rgb[2].trim());
            if (rgb.length == 4) {
                // Alpha is parsed as an integer, so a fraction such as 0.5 throws
                // NumberFormatException.
                int a = Integer.parseInt(rgb[3].trim());
                return new Color(r, g, b, a);
            } else {
                return new Color(r, g, b);
            }
        }
        return Color.black;
    }

  public static float[] dimColor(float[] color){
    if (color==null){
      return null;
    }
    float[] result=color.clone();
    // Only the first three components are dimmed, and any further one is copied unchanged. For
    // example 1.0 becomes 0.7, and a negative value becomes 0.
    for (int i=0, len=Math.min(result.length, 3); i<len; i++){
      result[i]=Math.max(result[i]*dimFactor,0.0f);
    }
    return result;
  }
}
