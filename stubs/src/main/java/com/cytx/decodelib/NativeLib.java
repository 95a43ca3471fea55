// Stand-in for the native decodelib's NativeLib: a reversible scheme of its own for the local password
// file (marker byte + UTF-8 XOR a fixed key + check byte, in Base64). Text not made by encode() decodes
// to null, so no cipher text from elsewhere is ever turned into a password.
package com.cytx.decodelib;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class NativeLib {
    private static final byte MARKER = 0x4C;
    private static final byte[] KEY = "StandInPasswordKey".getBytes(StandardCharsets.US_ASCII);

    public static String encode(String plain) {
        byte[] text = plain.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[text.length + 2];
        out[0] = MARKER;
        byte check = 0;
        for (int i = 0; i < text.length; i++) {
            out[i + 1] = (byte) (text[i] ^ KEY[i % KEY.length]);
            check += text[i];
        }
        out[out.length - 1] = check;
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decode(String cipher) {
        byte[] in;
        try {
            in = Base64.getDecoder().decode(cipher.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (in.length < 2 || in[0] != MARKER) {
            return null;
        }
        byte[] text = new byte[in.length - 2];
        byte check = 0;
        for (int i = 0; i < text.length; i++) {
            text[i] = (byte) (in[i + 1] ^ KEY[i % KEY.length]);
            check += text[i];
        }
        return check == in[in.length - 1] ? new String(text, StandardCharsets.UTF_8) : null;
    }
}
