package net.belrerix.pki.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Random;

import org.junit.Test;

import net.belrerix.pki.PkiException;

public class EncodingTest {

    @Test
    public void hexRoundTripsAndRefusesBadText() throws Exception {
        byte[] data = {0x00, (byte) 0xF0, 0x3C, 0x7F};
        assertEquals("00F03C7F", Hex.encode(true, data));
        assertEquals("f03c", Hex.encode(false, data, 1, 2));
        assertArrayEquals(data, Hex.decode("00f03C7f"));
        for (String bad : new String[] {"0", "0g", "\u0661\u0662"}) {
            try {
                Hex.decode(bad);
                fail(bad);
            } catch (PkiException expected) {
            }
        }
    }

    @Test
    public void pemAndBase64RoundTrip() throws Exception {
        byte[] der = new byte[200];
        new Random(7).nextBytes(der);
        String pem = Base64.pemEncode("CERTIFICATE", der);
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----\n"));
        for (String line : pem.split("\n")) {
            assertTrue(line.length() <= 64);
        }
        assertArrayEquals(der, Base64.pemDecode("CERTIFICATE", "junk\r\n" + pem.replace("\n", "\r\n")));

        String std = java.util.Base64.getEncoder().encodeToString(der);
        assertEquals(std, Base64.encode(true, false, 0, null, der, 0, der.length));
        assertArrayEquals(der, Base64.decode(true, std));
        String url = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(der);
        assertEquals(url, Base64Url.encode(false, false, 0, null, der, 0, der.length));
        assertArrayEquals(der, Base64Url.decode(false, true, url));

        String[][] bad = {{"CERTIFICATE REQUEST", pem}, {"CERTIFICATE", pem.replace("-----END", "-----FIN")}};
        for (String[] b : bad) {
            try {
                Base64.pemDecode(b[0], b[1]);
                fail(b[0]);
            } catch (PkiException expected) {
            }
        }
        for (String b : new String[] {"Q Q", "QQ==", "Q+/A", "QUJDR"}) {
            try {
                Base64Url.decode(false, true, b);
                fail(b);
            } catch (PkiException expected) {
            }
        }
        try {
            Base64.decode(true, "QQ");
            fail("unpadded");
        } catch (PkiException expected) {
        }
    }
}
