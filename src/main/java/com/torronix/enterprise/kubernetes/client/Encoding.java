/*
 * One charset, UTF-8, used to decode the text that commands in containers write out.
 */
package com.torronix.enterprise.kubernetes.client;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Encoding {

    public static final Charset CHARSET = StandardCharsets.UTF_8;

    private Encoding() {
    }
}
