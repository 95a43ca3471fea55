// Part of the stand-in cameras (see StandInCamera): the picture a camera "sees", drawn into a jcodec
// YUV 4:2:0 picture without any Android API: a checker pattern that shifts with pan/tilt and grows
// with zoom, tinted per camera, under a band with the camera id, the time and the PTZ position.
package standin.cloud;

import org.jcodec.common.model.Picture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * Writes straight into the jcodec planes, whose samples are held minus 128: draw sets every luma
 * sample from the checker and band rule, sets each whole chroma plane to one constant from the
 * id's hash (-32 to 31), then stamps three 3x5-glyph text lines scaled by s over the dark band.
 * jpeg reads those planes back through a full-range BT.601 conversion into an AWT RGB image and
 * has ImageIO encode it.
 */
final class CameraPicture {
    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ:-";
    // 3x5 glyphs, one octal digit per row (bit 4 = left column).
    private static final String GLYPHS = "75557 26227 71747 71717 55711 74717 74757 71111 75757 75717 "
            + "25755 65656 34443 65556 74647 74644 34553 55755 72227 11152 55655 44447 57755 65555 "
            + "25552 65644 25563 65655 34216 72222 55557 55552 55775 55255 55222 71247 02020 00700";

    static void draw(Picture pic, String id, long time, int pan, int tilt, int zoom) {
        int w = pic.getWidth();
        int h = pic.getHeight();
        byte[] y = pic.getPlaneData(0);
        int block = Math.max(2, w * (zoom + 3) / 128);
        int ox = pan * w / 90;
        int oy = -tilt * h / 45;
        int s = Math.max(1, w / 160);
        int band = 25 * s;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int cell = (Math.floorDiv(col + ox, block) + Math.floorDiv(row + oy, block)) & 1;
                int luma = row < band ? 40 : (cell == 1 ? 170 : 90);
                y[row * w + col] = (byte) (luma - 128);
            }
        }
        int hash = id.hashCode();
        fill(pic.getPlaneData(1), ((hash & 0x3f) - 32));
        fill(pic.getPlaneData(2), (((hash >> 6) & 0x3f) - 32));
        String clock = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
        String[] lines = {id, clock, "P" + pan + " T" + tilt + " Z" + zoom};
        for (int i = 0; i < lines.length; i++) {
            text(y, w, h, lines[i], 4 * s, 4 * s + i * 7 * s, s);
        }
    }

    private static void fill(byte[] plane, int value) {
        for (int i = 0; i < plane.length; i++) {
            plane[i] = (byte) value;
        }
    }

    private static void text(byte[] y, int w, int h, String text, int x0, int y0, int s) {
        for (char c : text.toUpperCase().toCharArray()) {
            int idx = CHARS.indexOf(c);
            if (idx >= 0) {
                int glyph = Integer.parseInt(GLYPHS.substring(idx * 6, idx * 6 + 5), 8);
                for (int bit = 0; bit < 15; bit++) {
                    if (((glyph >> (14 - bit)) & 1) == 0) {
                        continue;
                    }
                    int px = x0 + (bit % 3) * s;
                    int py = y0 + (bit / 3) * s;
                    for (int j = 0; j < s * s; j++) {
                        int xx = px + j % s;
                        int yy = py + j / s;
                        if (xx < w && yy < h) {
                            y[yy * w + xx] = (byte) (235 - 128);
                        }
                    }
                }
            }
            x0 += 4 * s;
        }
    }

    static byte[] jpeg(Picture pic) throws IOException {
        int w = pic.getWidth();
        int h = pic.getHeight();
        byte[] y = pic.getPlaneData(0);
        byte[] u = pic.getPlaneData(1);
        byte[] v = pic.getPlaneData(2);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int c = (row / 2) * ((w + 1) / 2) + col / 2;
                double luma = y[row * w + col] + 128;
                int r = clamp(luma + 1.402 * v[c]);
                int g = clamp(luma - 0.344 * u[c] - 0.714 * v[c]);
                int b = clamp(luma + 1.772 * u[c]);
                img.setRGB(col, row, (r << 16) | (g << 8) | b);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
