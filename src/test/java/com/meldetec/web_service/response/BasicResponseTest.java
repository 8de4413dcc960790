/*
 * Checks that BasicResponse, read through Jackson, turns undecodable fields into null and reports
 * neither success nor a block, without throwing.
 */
package com.meldetec.web_service.response;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldetec.utils.security.Encrypt;

import org.junit.Test;

public class BasicResponseTest {

    private static BasicResponse parse(String code, String message) throws Exception {
        // Values go in unescaped, so they must hold no quotes.
        String json = "{\"param1\":\"" + code + "\",\"param2\":\"" + message + "\"}";
        return new ObjectMapper().readValue(json, BasicResponse.class);
    }

    @Test
    public void aCorruptFieldGivesNullWithoutAThrow() throws Exception {
        // The code isn't base64, and the message is an AES ciphertext missing its first four
        // characters.
        BasicResponse response = parse("no-es-base64!", Encrypt.ecryptAES("Alerta recibida").substring(4));
        assertNull(response.getMessage());
        assertFalse(response.isResponseOk());
        assertFalse(response.isBlockUser());
    }
}
