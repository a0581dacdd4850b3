package seltato;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared helpers of the dashboard pages.
 */
public final class DashboardPages {

    private DashboardPages() {
    }

    /**
     * Turns the values of a data map into the placeholders of a page pattern: each key becomes
     * "%key%" with its value as HTML-escaped text (null as empty text; a '%' as its character
     * reference, so that no later pass of the page takes a stored "%word%" for a placeholder or a
     * section marker), and "%datatype%", where the data hold no value of that name, names the type
     * of the data.
     *
     * @param target   The map to fill, or null for a new one.
     * @param values   The data map.
     * @param dataType The text for %datatype%.
     * @return The filled map.
     */
    public static Map<String, String> fillTemplateParams(Map<String, String> target, Map<String, Object> values, String dataType) {
        Map<String, String> params = target == null ? new HashMap<>() : target;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            params.put("%" + entry.getKey() + "%", value == null ? "" : StringUtils.escapeHtml(String.valueOf(value)).replace("%", "&#37;"));
        }
        params.putIfAbsent("%datatype%", dataType == null ? "" : dataType);
        return params;
    }
}
