package com.meldetec.web_service.response;

import com.meldetec.utils.security.Encrypt;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Class implements the fields used for the RESPONSE of all the queries.
 */
@SuppressWarnings ("CanBeFinal")
public class BasicResponse {

    /**
     * Param1. {@link String codMessage}.
     */
    @JsonProperty(value = "param1", required = false)
    public String codMessage;

    /**
     * Param2. {@link String message}.
     */
    @JsonProperty(value = "param2", required = false)
    private String message;

    /**
     * Gets if the answer is the special one that will be needed random number sms fail.
     *
     * @return the boolean
     */
    public final boolean needRandomNumberSmsFail() {
        // Both codes are compared with the decrypted value, literal first, so a null from
        // decryption gives false rather than an exception. A response whose code decrypts to
        // "0011" makes both this and isResponseOkSmsFail true.
        return "0000".equals(Encrypt.decryptAES(codMessage))
                || "0011".equals(Encrypt.decryptAES(codMessage));
    }

    /**
     * Gets if the answer is the special one that will be sent the second request.
     *
     * @return the boolean
     */
    public final boolean isResponseSecondRequest() {
        // Accepts either the literal token SECOND_REQUEST or the code "0002", both checked after
        // decryption.
        return "SECOND_REQUEST".equals(Encrypt.decryptAES(codMessage))
                || "0002".equals(Encrypt.decryptAES(codMessage));
    }

    /**
     * Gets if the answer is the special one that will continue.
     *
     * @return the boolean
     */
    public final boolean isResponseOk() {
        return "0001".equals(Encrypt.decryptAES(codMessage));
    }

    /**
     * Gets if the answer is the special one that will continue
     * or want to receive the sms fail but it is successful to continue.
     *
     * @return the boolean
     */
    public final boolean isResponseOkSmsFail() {
        return "0001".equals(Encrypt.decryptAES(codMessage))
                || "0011".equals(Encrypt.decryptAES(codMessage));
    }

    /**
     * Gets if the answer is the special one that the terminal is not valid.
     *
     * @return the boolean
     */
    public final boolean isLowTerminal() {
        return "0119".equals(Encrypt.decryptAES(codMessage));
    }

    /**
     * Gets if the answer is the special one that the user is blocked.
     *
     * @return the boolean
     */
    public final boolean isBlockUser() {
        return "0126".equals(Encrypt.decryptAES(codMessage));
    }

    /**
     * Gets the decrypted message.
     *
     * @return the message
     */
    public String getMessage() {
        // Decrypts on every call. setMessage stores its argument unchanged, so only an encrypted
        // value set there reads back as plain text here.
        return Encrypt.decryptAES(message);
    }

    /**
     * Sets the message.
     *
     * @param message the message
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
