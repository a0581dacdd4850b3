package seltato;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Provides the files and translations of a custom layout that is loaded from a
 * <code>-cust-layout.zip</code> archive.
 * A custom layout has the name "theme" associated to it.
 */
public class CustomLayout {
    private IconSource layoutZip = null;
    /**
     * A layout directory never counts as builtin; no zip, including one that failed to load, does.
     */
    private String layoutDir; // Directory with unzipped layout files, takes precedence over the zip when set
    private String themeName;
    private Map<String,Map<String,String>> translations;

    /**
     * Derives the theme name of a custom layout from its path.
     * Expects the file name to follow the pattern <i>theme</i><code>-cust-layout</code><code>.zip</code>;
     * the suffix <code>-cust-layout</code> is removed if present.
     * @param path Path where a custom layout is expected to reside, e.g. <code>C:/myorg-cust-layout.zip</code>.
     * @return Name of the theme, <code>null</code> if the path is empty.
     */
    private static String extractThemeName(String path) {
        Log.info("Extract theme name from custom layout '" + path + "'");

        path = StringUtils.normalizePath(path, "/");
        if (StringUtils.isNotEmpty(path)) {
            String fileName = FileNameUtils.getFileName(path);
            String name = FileNameUtils.removeExtension(fileName);
            if (name.endsWith("-cust-layout")) {
                // "-cust-layout" has 12 characters, so "myorg-cust-layout" becomes "myorg"; a name
                // without the suffix is returned unchanged.
                name = name.substring(0, name.length()-12);
            }
            Log.info("Extracted theme name '" + name + "'");
            return name;
        }
        return null;
    }

    /**
     * A zip that fails to open is only logged. layoutZip stays null, the theme name is still taken
     * from the path, and isBuiltin then reports true.
     */
    public CustomLayout(String path) {
        Log.info("Load custom layout from '" + path + "'");

        if (path != null) {
            try {
                layoutZip = new IconSource(path);
            } catch (Exception e) {
                Log.error("Could not load custom layout zip " + path + ": " + e.getMessage());
                Log.exception(e);
            }
        }
        themeName = extractThemeName(path);
        // Must run after layoutZip is assigned, because the bundles are read through loadLayout.
        reloadTranslations();
    }


    private final void reloadTranslations() {
        translations = LocalizedMessages.loadBundles(this::loadLayout);
    }


    /**
     * Loads the specified files from the layout directory or the zip file specified in the constructor.
     * @param paths Specifies the files to load.
     * @return Array of {@link HttpResponse} instances for the loaded files
     * or <code>null</code> if no custom layout zip is loaded.
     */
    public HttpResponse[] loadLayouts(String... paths) {
        // Files missing from the directory are dropped, so the array can be shorter than paths and
        // its positions need not match them.
        if (layoutDir != null) {
            List<HttpResponse> l = new ArrayList<HttpResponse>();
            for (String path: paths) {
                HttpResponse r = readLayoutFile(path, new File(layoutDir + "/" + path));
                if (r != null) { l.add(r); }
            }
            return l.toArray(new HttpResponse[0]);
        }
        if (layoutZip == null) { return null; }
        return layoutZip.loadAll(paths);
    }

    /**
     * Loads the specified file from the layout directory or the zip file specified in the constructor.
     * @param path Specifies the file to load.
     * @return One {@link HttpResponse} instance or <code>null</code> if the named
     * file could not be found or no custom layout zip is loaded.
     */
    public HttpResponse loadLayout(String path) {
        if (layoutDir != null) {
            return readLayoutFile(path, new File(layoutDir + "/" + path));
        }
        if (layoutZip == null) { return null; }
        return layoutZip.load(path);
    }

    /**
     * Reads a file from local filesystem.
     * @param path Path to the file, relative to the custom layout.
     * @param f Denotes the file to read.
     * @return Newly read file content, <code>null</code> if the file does not exist or cannot be read.
     */
    private static HttpResponse readLayoutFile(String path, File f) {
        // A missing file and a read error both yield null; the error is only logged.
        if (!f.exists()) { return null; }

        HttpResponse rsp = null;
        byte[] ba = null;
        String contentType = null;
        try {
            ba = FileReader.readBytes(f);
            rsp = new HttpResponse(
                ba, f.lastModified(), null, path, contentType, null);
        } catch (IOException e) {
            Log.exception(e);
        }
        return rsp;
    }

    public String getThemeName() { return themeName; }

    public Map<String,String> getMessages(String lang) {
        if (translations == null) { return Collections.emptyMap(); }
        // With this setting the bundles are read again on every call instead of once in the
        // constructor.
        if (LocalizedMessages.isStaticBundleEnabled()) { reloadTranslations(); }
        Map<String,String> langToMsgs = translations.get(lang);
        // Unknown languages fall back to "en", and to an empty map when that is missing too.
        if (langToMsgs == null) {
            langToMsgs = translations.get("en");
        }
        if (langToMsgs != null) {
            return langToMsgs;
        }
        return Collections.emptyMap();
    }

    public Map<String,String> getMessagesFor(String prefix) {
        if (translations == null) { return Collections.emptyMap(); }
        if (LocalizedMessages.isStaticBundleEnabled()) { reloadTranslations(); }
        return LocalizedMessages.filterByKey(prefix, translations);
    }

    public boolean isBuiltin() {
        if (layoutDir != null) { return false; }
        return layoutZip == null || layoutZip.isDefaultLayout();
    }

    @Override
    public String toString() { return themeName; }
}
