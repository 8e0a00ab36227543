/*
 * Static helpers that split comma-separated text into a list, flatten a Jira ErrorCollection into
 * one newline-joined string, and decide whether a custom field's type is in a fixed set accepted
 * for display. None of them keeps state between calls.
 */
package galravio.calendar.util;

import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.UserField;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class CommonUtils {
    /**
     * Matches exactly a hash followed by six hex digits in either case, e.g. #1A2b3C; the
     * shorthand #abc and a missing hash both fail.
     */
    public static final Pattern COLOR_PATTERN = Pattern.compile("^#[0-9a-fA-F]{6}$");

    public static List<String> split(String joinedString) {
        List<String> stringList = new LinkedList<>();
	if (StringUtils.isNotBlank(joinedString)) {
	    // Trims the whole string, then splits on commas with any surrounding whitespace, so " a ,
	    // b ,,c " gives [a, b, "", c] and the empty piece is dropped, leaving [a, b, c]; null or
	    // blank input returns an empty list.
	    for (String s : joinedString.trim().split("\\s*,\\s*")) {
	        if (StringUtils.isNotEmpty(s)) {
		    stringList.add(s);
		}
	    }
	}
	return stringList;
    }

    /**
     * General messages come first, then one "key: value" line per field error; either part is
     * skipped when null, and an empty collection yields an empty string.
     */
    public static String formatErrorCollection(ErrorCollection errorCollection) {
        Collection<String> lines = new ArrayList<>();
        if (errorCollection.getErrorMessages() != null) {
            lines.addAll(errorCollection.getErrorMessages());
        }
        if (errorCollection.getErrors() != null) {
            for (Map.Entry<String, String> e : errorCollection.getErrors().entrySet()) {
                lines.add(String.format("%s: %s", e.getKey(), e.getValue()));
            }
        }
        return StringUtils.join(lines, "\n");
    }

    public static boolean isSupportedDisplayField(CustomField field) {
        // Null gives false; otherwise user and select field types match by class, while text,
        // labels, float, multi-checkbox and multi-select types match by their exact type key.
        if (field == null) return false;
        return field.getCustomFieldType() instanceof UserField ||
                field.getCustomFieldType() instanceof SelectCFType ||
                "com.atlassian.jira.plugin.system.customfieldtypes:textfield".equals(field.getCustomFieldType().getKey()) ||
                "com.atlassian.jira.plugin.system.customfieldtypes:labels".equals(field.getCustomFieldType().getKey()) ||
                "com.atlassian.jira.plugin.system.customfieldtypes:float".equals(field.getCustomFieldType().getKey()) ||
                "com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes".equals(field.getCustomFieldType().getKey()) ||
                "com.atlassian.jira.plugin.system.customfieldtypes:multiselect".equals(field.getCustomFieldType().getKey());
    }
}
