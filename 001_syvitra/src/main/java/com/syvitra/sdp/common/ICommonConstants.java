/*
 * Shared constants: a pattern that matches values wrapped as ENC(...) and captures the inner text,
 * plus three encryption keystore configuration keys.
 */
package com.syvitra.sdp.common;

import java.util.regex.Pattern;

public interface ICommonConstants {

    public static final Pattern ENCRYPTED_PATTERN = Pattern.compile("ENC\\((.+)\\)");

    public static final String CONFIG_ENCRYPT_KEY_STORE_PATH = "app.encrypt.keyStorePath";
    public static final String CONFIG_ENCRYPT_ALIAS = "app.encrypt.alias";
    public static final String CONFIG_ENCRYPT_PASSWORD = "app.encrypt.password";

}
