package net.belrerix.pki.encoding.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.math.BigInteger;

import org.junit.Test;

import net.belrerix.pki.CryptoException;

public class JSONTest {

    @Test
    public void textParsesToValuesAndWritesBack() throws Exception {
        String text = " {\"alg\" : \"ES256\", \"crit\":[\"b64\",\"\\u00e9\\n\\\"\\\\\"], \"b64\":false,\n"
                + "\"n\":[0,-12,1.5e3,18446744073709551616,true,null],\"o\":{}}";
        JSONObject obj = (JSONObject) JSON.decode(text);
        assertEquals("ES256", ((JSONString) obj.getValue("alg")).getString());
        JSONArray crit = (JSONArray) obj.getValue("crit");
        assertEquals(2, crit.size());
        assertEquals("\u00e9\n\"\\", ((JSONString) crit.get(1)).getString());
        assertSame(JSONBoolean.False, obj.getValue("b64"));
        JSONArray n = (JSONArray) obj.getValue("n");
        assertEquals(-12L, ((JSONNumber) n.get(1)).getNumber());
        assertEquals(1500, ((JSONNumber) n.get(2)).getNumber().intValue());
        assertEquals(BigInteger.ONE.shiftLeft(64), ((JSONNumber) n.get(3)).getNumber());
        assertEquals(true, ((JSONBoolean) n.get(4)).isTrue());
        assertNull(n.get(5));
        assertNull(obj.getValue("absent"));

        String compact = "{\"alg\":\"ES256\",\"crit\":[\"b64\",\"\u00e9\\n\\\"\\\\\"],\"b64\":false,"
                + "\"n\":[0,-12,1.5E+3,18446744073709551616,true,null],\"o\":{}}";
        assertEquals(compact, obj.encode());
        assertEquals(compact, new String(obj.normalize(), "UTF-8"));
        assertEquals(compact, JSON.decode(compact).encode());
        assertEquals("\"a\\u0001\"", new JSONString("a\u0001").encode());
    }

    @Test
    public void badJsonIsRefused() {
        String[] bad = {"", "{", "{\"a\":1,}", "[1 2]", "[1,]", "01", "-", "1.", "1e", "\"\\x\"", "\"a",
                "\"tab\there\"", "{\"a\"}", "{a:1}", "{} x", "tru", "nul", "'a'", "\"\\u12g4\""};
        for (String text : bad) {
            try {
                JSON.decode(text);
                fail(text);
            } catch (CryptoException expected) {
            }
        }
    }
}
