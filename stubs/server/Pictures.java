// Stands in for the notary server's image engines (captcha, face detection and comparison,
// document reading): plain computations on the decoded pictures, used by StubServer.
package server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.idcard.CardQrCode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Turns Base64 text into pictures and back, and makes or judges the pictures the server code hands
 * out or receives. Captchas and registry portraits are drawn with Java2D, and each portrait is
 * fixed by a hash of the ID number. Faces are found by flood-filling a skin-colour grid of about
 * 120 cells on the longer side. Similarity scores the largest face of each picture (or the whole
 * picture) as 70% closeness of mean colour and 30% correlation of grey levels. Documents are a
 * ZXing QR code with an optional portrait in CardQrCode.photoArea, and reading one decodes the
 * code, then turns the picture by quarter turns until the top-left to top-right finder points run
 * rightward.
 */
final class Pictures {

    /** Faces below this share of the picture are not counted. */
    private static final double MIN_FACE_SHARE = 0.015;

    /** Similarity (0-100) from which two faces count as the same person. */
    static final double SAME_PERSON = 80.0;

    private Pictures() {
    }

    static BufferedImage decode(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64);
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    static byte[] encode(BufferedImage image, String format) {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(rgb, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static String jpegBase64(BufferedImage image) {
        return Base64.getEncoder().encodeToString(encode(image, "jpg"));
    }

    /** Four digits drawn as seven-segment figures with some noise, so no font is needed. */
    static byte[] captcha(String code, Random random) {
        BufferedImage image = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(236, 240, 244));
        g.fillRect(0, 0, 120, 44);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(150 + random.nextInt(80), 150 + random.nextInt(80), 150 + random.nextInt(80)));
            g.drawLine(random.nextInt(120), random.nextInt(44), random.nextInt(120), random.nextInt(44));
        }
        // segments a..g of each digit, as bits 0..6
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < code.length(); i++) {
            int bits = segments[code.charAt(i) - '0'];
            int x = 10 + i * 27 + random.nextInt(4);
            int y = 6 + random.nextInt(5);
            int w = 14;
            int h = 14;
            g.setColor(new Color(random.nextInt(90), random.nextInt(90), 60 + random.nextInt(120)));
            if ((bits & 1) != 0) g.drawLine(x, y, x + w, y);
            if ((bits & 2) != 0) g.drawLine(x + w, y, x + w, y + h);
            if ((bits & 4) != 0) g.drawLine(x + w, y + h, x + w, y + 2 * h);
            if ((bits & 8) != 0) g.drawLine(x, y + 2 * h, x + w, y + 2 * h);
            if ((bits & 16) != 0) g.drawLine(x, y + h, x, y + 2 * h);
            if ((bits & 32) != 0) g.drawLine(x, y, x, y + h);
            if ((bits & 64) != 0) g.drawLine(x, y + h, x + w, y + h);
        }
        g.dispose();
        return encode(image, "png");
    }

    /** The registry's portrait of a citizen, drawn from the ID number so it is the same each time. */
    static BufferedImage portrait(String idnum) {
        int seed = Math.abs(idnum.hashCode());
        int tone = seed % 5;
        BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(200, 225, 250));
        g.fillRect(0, 0, 120, 160);
        g.setColor(new Color(40, 50, 80));
        g.fillRoundRect(10, 130, 100, 60, 40, 40);
        g.setColor(new Color(50, 35, 25));
        g.fillOval(20, 22, 80, 70);
        g.setColor(new Color(240 - tone * 12, 195 - tone * 18, 165 - tone * 22));
        g.fillOval(24, 38, 72, 92);
        int spacing = 11 + (seed / 5) % 4 * 2;
        int eyeY = 70 + (seed / 20) % 3 * 3;
        g.setColor(new Color(30, 30, 30));
        g.fillOval(60 - spacing - 5, eyeY, 10, 6);
        g.fillOval(60 + spacing - 5, eyeY, 10, 6);
        g.setColor(new Color(150, 60, 60));
        int mouth = 8 + (seed / 60) % 3 * 3;
        g.fillRect(60 - mouth, 108, 2 * mouth, 4);
        g.dispose();
        return image;
    }

    private static boolean isSkin(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && r - g > 15 && r > b;
    }

    /** Skin-coloured regions big and compact enough to be faces, largest first. */
    static List<Rectangle> faces(BufferedImage image) {
        int step = Math.max(1, Math.max(image.getWidth(), image.getHeight()) / 120);
        int gw = image.getWidth() / step;
        int gh = image.getHeight() / step;
        boolean[] skin = new boolean[gw * gh];
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                skin[y * gw + x] = isSkin(image.getRGB(x * step, y * step));
            }
        }
        List<Rectangle> found = new ArrayList<Rectangle>();
        List<Integer> areas = new ArrayList<Integer>();
        boolean[] seen = new boolean[skin.length];
        int[] queue = new int[skin.length];
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || seen[start]) {
                continue;
            }
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            seen[start] = true;
            int minX = gw, minY = gh, maxX = 0, maxY = 0;
            while (head < tail) {
                int p = queue[head++];
                int x = p % gw;
                int y = p / gw;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                int[] next = {x > 0 ? p - 1 : -1, x < gw - 1 ? p + 1 : -1, y > 0 ? p - gw : -1, y < gh - 1 ? p + gw : -1};
                for (int n : next) {
                    if (n >= 0 && skin[n] && !seen[n]) {
                        seen[n] = true;
                        queue[tail++] = n;
                    }
                }
            }
            int area = tail;
            int boxW = maxX - minX + 1;
            int boxH = maxY - minY + 1;
            double ratio = (double) boxH / boxW;
            if (area >= skin.length * MIN_FACE_SHARE && area >= 0.4 * boxW * boxH && ratio > 0.6 && ratio < 2.5) {
                int at = 0;
                while (at < areas.size() && areas.get(at) >= area) {
                    at++;
                }
                areas.add(at, area);
                found.add(at, new Rectangle(minX * step, minY * step, boxW * step, boxH * step));
            }
        }
        return found;
    }

    static BufferedImage crop(BufferedImage image, Rectangle area) {
        Rectangle r = area.intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
        return image.getSubimage(r.x, r.y, Math.max(1, r.width), Math.max(1, r.height));
    }

    /** The face with a margin around it, as a head picture. */
    static BufferedImage head(BufferedImage image, Rectangle face) {
        int mx = face.width / 4;
        int my = face.height / 4;
        return crop(image, new Rectangle(face.x - mx, face.y - my, face.width + 2 * mx, face.height + 2 * my));
    }

    private static BufferedImage faceOrWhole(BufferedImage image) {
        List<Rectangle> faces = faces(image);
        return faces.isEmpty() ? image : crop(image, faces.get(0));
    }

    private static double[] gray(BufferedImage image, int size) {
        double[] values = new double[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int rgb = image.getRGB(x * image.getWidth() / size, y * image.getHeight() / size);
                values[y * size + x] = 0.299 * ((rgb >> 16) & 0xFF) + 0.587 * ((rgb >> 8) & 0xFF) + 0.114 * (rgb & 0xFF);
            }
        }
        return values;
    }

    private static double[] meanColour(BufferedImage image) {
        double[] sum = new double[3];
        int count = 0;
        for (int y = 0; y < image.getHeight(); y += 2) {
            for (int x = 0; x < image.getWidth(); x += 2) {
                int rgb = image.getRGB(x, y);
                sum[0] += (rgb >> 16) & 0xFF;
                sum[1] += (rgb >> 8) & 0xFF;
                sum[2] += rgb & 0xFF;
                count++;
            }
        }
        return new double[] {sum[0] / count, sum[1] / count, sum[2] / count};
    }

    /** Standard deviation of the grey levels: a flat picture has no features. */
    static double contrast(BufferedImage image) {
        double[] g = gray(image, 32);
        double mean = 0;
        for (double v : g) {
            mean += v;
        }
        mean /= g.length;
        double var = 0;
        for (double v : g) {
            var += (v - mean) * (v - mean);
        }
        return Math.sqrt(var / g.length);
    }

    /**
     * Similarity of the faces of two pictures from 0 to 100: the closeness of their mean colours
     * and the correlation of their grey levels, over the face regions (or whole pictures).
     */
    static double similarity(BufferedImage a, BufferedImage b) {
        BufferedImage fa = faceOrWhole(a);
        BufferedImage fb = faceOrWhole(b);
        double[] ca = meanColour(fa);
        double[] cb = meanColour(fb);
        double distance = Math.sqrt((ca[0] - cb[0]) * (ca[0] - cb[0]) + (ca[1] - cb[1]) * (ca[1] - cb[1])
                + (ca[2] - cb[2]) * (ca[2] - cb[2]));
        double colour = Math.max(0, 1 - distance / 40);
        double[] ga = gray(fa, 16);
        double[] gb = gray(fb, 16);
        double ma = 0, mb = 0;
        for (int i = 0; i < ga.length; i++) {
            ma += ga[i];
            mb += gb[i];
        }
        ma /= ga.length;
        mb /= gb.length;
        double cov = 0, va = 0, vb = 0;
        for (int i = 0; i < ga.length; i++) {
            cov += (ga[i] - ma) * (gb[i] - mb);
            va += (ga[i] - ma) * (ga[i] - ma);
            vb += (gb[i] - mb) * (gb[i] - mb);
        }
        double structure = (va == 0 || vb == 0) ? (va == vb ? 1 : 0) : Math.max(0, cov / Math.sqrt(va * vb));
        return Math.round(100 * (0.7 * colour + 0.3 * structure) * 100) / 100.0;
    }

    /** A document read from its picture: the text of its code and the picture turned upright. */
    static final class Document {
        final String text;
        final BufferedImage upright;

        Document(String text, BufferedImage upright) {
            this.text = text;
            this.upright = upright;
        }

        /** The portrait, cut from the photo area where the OCR stand-in cuts it. */
        BufferedImage photo() {
            int[] area = CardQrCode.photoArea(upright.getWidth(), upright.getHeight());
            return crop(upright, new Rectangle(area[0], area[1], area[2], area[3]));
        }
    }

    /**
     * Reads the QR code printed on a document as the OCR stand-in does (CardQrCode), and turns the
     * picture upright as the code stands; null without a code.
     */
    static Document readDocument(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        Result result;
        try {
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
        } catch (Exception e) {
            return null;
        }
        // finder patterns: bottom-left, top-left, top-right; top-left to top-right points right when upright
        ResultPoint[] points = result.getResultPoints();
        double dx = points[2].getX() - points[1].getX();
        double dy = points[2].getY() - points[1].getY();
        int quarterTurns;
        if (Math.abs(dx) >= Math.abs(dy)) {
            quarterTurns = dx > 0 ? 0 : 2;
        } else {
            quarterTurns = dy > 0 ? 3 : 1;
        }
        BufferedImage upright = image;
        for (int i = 0; i < quarterTurns; i++) {
            upright = turnClockwise(upright);
        }
        return new Document(result.getText(), upright);
    }

    private static BufferedImage turnClockwise(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        BufferedImage turned = new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                turned.setRGB(h - 1 - y, x, image.getRGB(x, y));
            }
        }
        return turned;
    }

    /** A document picture as readDocument and the OCR stand-in read it: the code on the left, the portrait in the photo area. */
    static BufferedImage document(String text, BufferedImage portrait) {
        int w = 640;
        int h = 400;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(245, 245, 240));
        g.fillRect(0, 0, w, h);
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 2);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
            int module = Math.max(2, 340 / matrix.getWidth());
            int left = 30;
            int top = (h - matrix.getHeight() * module) / 2;
            g.setColor(Color.WHITE);
            g.fillRect(left, top, matrix.getWidth() * module, matrix.getHeight() * module);
            g.setColor(Color.BLACK);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        g.fillRect(left + x * module, top + y * module, module, module);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        if (portrait != null) {
            int[] area = CardQrCode.photoArea(w, h);
            g.drawImage(portrait, area[0], area[1], area[2], area[3], null);
        }
        g.dispose();
        return image;
    }
}
