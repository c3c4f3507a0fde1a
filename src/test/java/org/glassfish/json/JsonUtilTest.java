/*
 * Checks that JsonUtil.toJson turns single-quoted text with an escaped quote into standard JSON,
 * and that a missing value throws JsonException.
 */
package org.glassfish.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import javax.json.JsonException;

import org.junit.Test;

public class JsonUtilTest {

    @Test
    public void singleQuotesBecomeJsonAndMalformedInputThrows() {
        assertEquals("{\"name\":\"it's\",\"n\":[1,2]}", JsonUtil.toJson("{'name': 'it\\'s', 'n': [1, 2]}").toString());
        assertThrows(JsonException.class, () -> JsonUtil.toJson("{'a': }"));
    }
}
