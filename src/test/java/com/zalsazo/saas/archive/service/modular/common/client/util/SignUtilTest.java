/*
 * Checks SignUtil.createSign against a SHA-1 digest computed here from the expected canonical
 * string, so any change in ordering, filtering or joining fails the test.
 */
package com.zalsazo.saas.archive.service.modular.common.client.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SignUtilTest {

    private static String sha1(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger drops leading zero bytes, so %040x pads the result back to 40 hex digits.
        return String.format("%040x", new BigInteger(1, digest));
    }

    @Test
    void signsSortedNonBlankParamsExceptSignAndIgnored() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", "1700000000");
        params.put("client_id", "app1");
        params.put("_body", "{\"a\":\"档案\"}");
        params.put("blank", " ");
        params.put("empty", null);
        params.put("sign", "old");
        params.put("SIGN", "old");
        params.put("Zeta", "z");
        params.put("skip", "x");
        // Names sort by code point, giving Zeta, then _body, then client_id. Blank and null
        // values, sign in any case, and the ignored name skip are left out.
        assertEquals(sha1("Zeta=z&_body={\"a\":\"档案\"}&client_id=app1&timestamp=1700000000"),
                SignUtil.createSign(params, new String[]{"skip"}));
    }
}
