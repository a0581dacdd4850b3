package seltato;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts the files whose names end in one of the extensions, in any letter case; an extension may
 * be given with or without its leading dot.
 */
public class ExtensionFileFilter extends FileFilter {

  private final String[] suffixes;
  private final String description;
  private final boolean acceptDirectories;

  /**
   * @param acceptDirectories whether directories are accepted, so that a file chooser can open them
   */
  public ExtensionFileFilter(String[] extensions, String description, boolean acceptDirectories) {
    suffixes = new String[extensions.length];
    for (int i = 0; i < extensions.length; i++) {
      suffixes[i] = "." + extensions[i].trim().toLowerCase(Locale.ROOT).replaceFirst("^\\.", "");
    }
    this.description = description;
    this.acceptDirectories = acceptDirectories;
  }

  /** A filter of one extension, named by it, that accepts directories. */
  public ExtensionFileFilter(String extension) {
    this(new String[] { extension }, "*." + extension.replaceFirst("^\\.", ""), true);
  }

  /** Whether the file name ends in one of the extensions. */
  public boolean accept(String fileName) {
    String name = fileName.toLowerCase(Locale.ROOT);
    for (String suffix : suffixes) {
      if (name.endsWith(suffix)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean accept(File file) {
    return (acceptDirectories && file.isDirectory()) || accept(file.getName());
  }

  @Override
  public String getDescription() {
    return description;
  }
}
