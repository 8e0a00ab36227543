// Stand-in helper (not a Jira type): writes names and values as JQL text for the toString() of
// the query classes.
package com.atlassian.query;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class JqlText {

    private static final Pattern PLAIN_WORD = Pattern.compile("[A-Za-z0-9_.]+");
    private static final Pattern CUSTOM_FIELD_NAME = Pattern.compile("cf\\[\\d+]");
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(
            "and", "or", "not", "empty", "null", "in", "is", "order", "by", "asc", "desc"));

    private JqlText() {
    }

    /**
     * The text as it stands when it is a plain word (letters, digits, '_', '.') and no JQL
     * keyword, or a custom field name like cf[10000]; otherwise in double quotes, with '"' and
     * '\' escaped by a backslash.
     */
    public static String quoteIfNeeded(String text) {
        if (text != null && !text.isEmpty()
                && (CUSTOM_FIELD_NAME.matcher(text).matches()
                    || (PLAIN_WORD.matcher(text).matches() && !RESERVED.contains(text.toLowerCase(Locale.ROOT))))) {
            return text;
        }
        return quote(text);
    }

    /** The text in double quotes, with '"' and '\' escaped by a backslash. */
    public static String quote(String text) {
        String body = text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"" + body + "\"";
    }
}
