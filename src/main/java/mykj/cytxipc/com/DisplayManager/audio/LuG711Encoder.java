package mykj.cytxipc.com.DisplayManager.audio;

/**
 * ITU-T G.711 A-law encoding of 16-bit little-endian mono PCM: one byte a sample.
 */
public class LuG711Encoder {

    private static final int[] SEG_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    /**
     * Encodes length bytes of pcm from offset into out and returns the number of bytes written,
     * at most out.length. For example, 320 PCM bytes give 160 A-law bytes.
     */
    public static int encode(byte[] pcm, int offset, int length, byte[] out) {
        int count = Math.min(length / 2, out.length);
        for (int i = 0; i < count; i++) {
            int p = offset + 2 * i;
            out[i] = linearToAlaw((short) ((pcm[p] & 0xff) | (pcm[p + 1] << 8)));
        }
        return count;
    }

    private static byte linearToAlaw(int sample) {
        int mask = 0xD5;
        int value = sample >> 3;
        if (value < 0) {
            mask = 0x55;
            value = -value - 1;
        }

        int seg = 0;
        while (seg < 8 && value > SEG_END[seg]) {
            seg++;
        }
        if (seg == 8) {
            return (byte) (0x7F ^ mask);
        }
        int aval = (seg << 4) | ((seg < 2 ? value >> 1 : value >> seg) & 0x0F);
        return (byte) (aval ^ mask);
    }
}
