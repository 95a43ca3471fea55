package mykj.cytxipc.com.Tools;

import android.util.Base64;

/**
 * Base64 encoder with the shape of java.util.Base64.getEncoder(): standard alphabet, '=' padding,
 * no line breaks.
 */
public class LuBase64 {
    private static final Encoder g_encoder = new Encoder();

    public static Encoder getEncoder() {
        return g_encoder;
    }

    public static class Encoder {
        public String encodeToString(byte[] src) {
            return Base64.encodeToString(src, Base64.NO_WRAP);
        }
    }
}
