/*
 * Stand-in server, not the real map service: GetImage?url=<image URL>[&width=&height=]
 * [&scaleFactor=][&skipCache=], and <app>/symbols/<name> (the symbol file itself, as the map's
 * symbol layers fetch it). It answers a PNG: the image of that file name from data/images
 * (for "x.svg" the file x.png), scaled to the requested size, or else a plain placeholder of that
 * size (24 x 24 times the scale factor when no size is given) for the symbol and icon names that it
 * has no picture for.
 */
package stubserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

final class ImageService {

    private static final int MAX = 2048;

    private final StubServer server;

    ImageService(StubServer server) {
        this.server = server;
    }

    void getImage(Request r) throws IOException {
        String url = r.param("url", r.path);
        String name = url;
        if (name.indexOf('?') >= 0) {
            name = name.substring(0, name.indexOf('?'));
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.startsWith("i:")) {
            // a symbol name, as the map's point layers send it
            name = name.substring(2) + (name.indexOf('.') < 0 ? ".svg" : "");
        }
        int width = r.intParam("width", 0);
        int height = r.intParam("height", 0);
        double scale = r.doubleParam("scaleFactor", 1);
        if (!(scale > 0 && scale < 16)) {
            scale = 1;
        }

        BufferedImage held = held(name);
        BufferedImage image;
        if (held != null) {
            if (width <= 0 && height <= 0) {
                width = (int) Math.round(held.getWidth() * scale);
                height = (int) Math.round(held.getHeight() * scale);
            } else if (width <= 0) {
                width = height * held.getWidth() / held.getHeight();
            } else if (height <= 0) {
                height = width * held.getHeight() / held.getWidth();
            }
            image = scaled(held, clamp(width), clamp(height));
        } else {
            int size = (int) Math.round(24 * scale);
            image = placeholder(name, clamp(width > 0 ? width : height > 0 ? height : size),
                    clamp(height > 0 ? height : width > 0 ? width : size));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        server.log("image " + url + " " + image.getWidth() + "x" + image.getHeight() + (held != null ? "" : " (placeholder)"));
        r.reply(200, "image/png", png.toByteArray());
    }

    private BufferedImage held(String name) throws IOException {
        if (name.length() == 0 || name.indexOf("..") >= 0 || name.indexOf('\\') >= 0) {
            return null;
        }
        File dir = new File(server.dataDir, "images");
        File f = new File(dir, name);
        if (!f.isFile() && name.endsWith(".svg")) {
            f = new File(dir, name.substring(0, name.length() - 4) + ".png");
        }
        return f.isFile() ? ImageIO.read(f) : null;
    }

    private static int clamp(int v) {
        return Math.max(1, Math.min(MAX, v));
    }

    private static BufferedImage scaled(BufferedImage src, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** A rounded square in a colour of the name, with a light dot: plain, but told apart. */
    private static BufferedImage placeholder(String name, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float hue = (name.hashCode() & 0xffff) / 65536f;
        Color fill = Color.getHSBColor(hue, 0.45f, 0.85f);
        int arc = Math.min(w, h) / 3;
        g.setColor(fill);
        g.fillRoundRect(0, 0, w - 1, h - 1, arc, arc);
        g.setColor(fill.darker());
        g.setStroke(new BasicStroke(Math.max(1, Math.min(w, h) / 16f)));
        g.drawRoundRect(0, 0, w - 1, h - 1, arc, arc);
        int d = Math.min(w, h) / 3;
        g.setColor(new Color(255, 255, 255, 200));
        g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        g.dispose();
        return out;
    }
}
