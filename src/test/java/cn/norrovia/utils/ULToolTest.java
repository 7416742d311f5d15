/*
 * Checks ULTool's JSON getters, mergeJson and the weighted random pick. One shared object holds
 * every value kind the getters meet: strings, numbers, a boolean, null, a nested object, an object
 * written as text, and an array. The random pick is tested by repeating draws and checking which
 * ids appear and how often.
 */
package cn.norrovia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.eclipsesource.json.JsonObject;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ULToolTest {
    /**
     * os holds an object written as a JSON string, so GetJsonValObject must parse text as well as
     * take nested objects.
     */
    private final JsonObject obj = JsonObject.readFrom("{\"s\":\"text\",\"n\":12,\"t\":true,\"one\":\"1\","
            + "\"zero\":0,\"ns\":\" 7\",\"bad\":\"x7\",\"nul\":null,\"o\":{\"a\":1},\"os\":\"{\\\"b\\\":2}\",\"arr\":[1]}");

    @Test
    public void gettersConvertOrFallBack() {
        assertEquals("text", ULTool.GetJsonVal(obj, "s", "d"));
        // Non-string values come back as their JSON text, so 12 becomes "12"; null, a missing key
        // and a null object all give the default.
        assertEquals("12", ULTool.GetJsonVal(obj, "n", "d"));
        assertEquals("d", ULTool.GetJsonVal(obj, "nul", "d"));
        assertEquals("d", ULTool.GetJsonVal(obj, "missing", "d"));
        assertEquals("d", ULTool.GetJsonVal(null, "s", "d"));

        assertTrue(ULTool.GetJsonValBoolean(obj, "t", false));
        // Numbers and numeric text also read as booleans: "1" and 12 give true, 0 gives false, and
        // non-numeric text gives false rather than the default.
        assertTrue(ULTool.GetJsonValBoolean(obj, "one", false));
        assertTrue(ULTool.GetJsonValBoolean(obj, "n", false));
        assertFalse(ULTool.GetJsonValBoolean(obj, "zero", true));
        assertFalse(ULTool.GetJsonValBoolean(obj, "s", true));
        assertTrue(ULTool.GetJsonValBoolean(obj, "missing", true));

        assertEquals(12, ULTool.GetJsonValInt(obj, "n", -1));
        // Text with a leading space still parses, so " 7" gives 7, while "x7" and a boolean fall
        // back to the default.
        assertEquals(7, ULTool.GetJsonValInt(obj, "ns", -1));
        assertEquals(-1, ULTool.GetJsonValInt(obj, "bad", -1));
        assertEquals(-1, ULTool.GetJsonValInt(obj, "t", -1));

        assertEquals(1, ULTool.GetJsonValObject(obj, "o", null).get("a").asInt());
        assertEquals(2, ULTool.GetJsonValObject(obj, "os", null).get("b").asInt());
        // A plain string or an array is not an object, so both give the default.
        assertNull(ULTool.GetJsonValObject(obj, "s", null));
        assertNull(ULTool.GetJsonValObject(obj, "arr", null));
    }

    @Test
    public void mergeJsonKeepsOrCoversAndLeavesInputs() {
        JsonObject base = JsonObject.readFrom("{\"a\":1,\"b\":2}");
        JsonObject other = JsonObject.readFrom("{\"b\":3,\"c\":4}");
        // The flag decides the shared key b: false keeps base's 2, true takes other's 3.
        assertEquals(JsonObject.readFrom("{\"a\":1,\"b\":2,\"c\":4}"), ULTool.mergeJson(base, other, false));
        assertEquals(JsonObject.readFrom("{\"a\":1,\"b\":3,\"c\":4}"), ULTool.mergeJson(base, other, true));
        assertEquals(JsonObject.readFrom("{\"a\":1,\"b\":2}"), base);
        // A null base returns other itself, and a null other gives a result equal to base.
        assertSame(other, ULTool.mergeJson(null, other, false));
        assertEquals(base, ULTool.mergeJson(base, null, true));
    }

    @Test
    public void weightedPick() {
        for (int i = 0; i < 50; i++) {
            // A zero weight is never picked, checked over 50 rounds.
            assertEquals("b", ULTool.getProbabilityParamBySplit("a|b", "0|100", "\\|"));
            assertEquals("c", ULTool.getProbabilityParamBySplit("a|b|c", "0|0|3", "\\|"));
        }
        // A lone id comes back even with empty weights, and empty ids give an empty string.
        assertEquals("only", ULTool.getProbabilityParamBySplit("only", "", "\\|"));
        assertEquals("", ULTool.getProbabilityParamBySplit("", "100", "\\|"));
        // unusable weights (count differs, all zero, not numbers): every id can come out
        for (String weights : new String[]{"100", "0|0", "x|y"}) {
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < 200; i++) {
                seen.add(ULTool.getProbabilityParamBySplit("a|b", weights, "\\|"));
            }
            assertEquals(weights, 2, seen.size());
        }
        int a = 0;
        for (int i = 0; i < 4000; i++) {
            if ("a".equals(ULTool.getProbabilityParamBySplit("a|b", "30|70", "\\|"))) {
                a++;
            }
        }
        // 4000 draws at 30|70 expect about 1200 a's; the range 1000 to 1400 allows for chance.
        assertTrue("30% expected, got " + a, a > 1000 && a < 1400);
    }
}
