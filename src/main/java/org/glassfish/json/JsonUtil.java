package org.glassfish.json;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonReader;
import javax.json.JsonValue;

public final class JsonUtil {
    private JsonUtil() {}

    /**
     * Transforms the given JSON string to JsonValue (transform single quotes to
     * double quotes)
     *
     * All occurence of ' turn to "
     * If ' itself is to used inside a quoted string, it has to be escaped like in \'
     * If you want to use the backslash itself it has to be escaped like \\ and \\\' for \'
     *
     * @return the JSON value
     */
    public static JsonValue toJson(String s) {
        StringBuilder buffer = new StringBuilder();

        boolean ignoreDelimiter = false;

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                i++;
                if (i < s.length()) {
                    c = s.charAt(i);
                    if(ignoreDelimiter && c == '\'') {
                        // drop the escaping backslash
                    } else {
                        // Other escapes keep their backslash. Double quotes pass through unchanged
                        // and never toggle the quoting state.
                        buffer.append('\\');
                    }
                }
            }
            else if (c == '\'') {

                // Each unescaped single quote opens or closes a string, so \' becomes a plain '
                // only inside one. For example, 'it\'s' becomes "it's".
                ignoreDelimiter = !ignoreDelimiter;
                c = '\"';
            }

            buffer.append(c);
        }

        JsonReader reader = Json.createReader(new StringReader(buffer.toString()));
        JsonValue jsonValue = reader.readValue();
        reader.close();

        return jsonValue;
    }
}
