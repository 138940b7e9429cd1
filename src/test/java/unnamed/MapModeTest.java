package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.mivalor.app.Emulator;

import stubserver.MapCard;

/**
 * Map mode as the user drives it: the served map drawn into the render thread's display buffer
 * and moved by the pan and zoom keys, an object of a layer page selected with up and down and its
 * details page opened, and the downloaded maps of the memory card used for the map. The headless
 * display never paints, so the tests paint the canvas as a display does while they wait.
 */
public class MapModeTest {
    /** Colour of config.xml's "road" layer: Main Street and Station Road (longitude 10.02). */
    private static final int ROAD = 0xfac85a;
    /** The start view of config.xml: centre 10.02 E 50.015 N, 0.0171 degrees high. */
    private static final double[] START = {10.02, 50.015, 0.0171};

    /** Waits until the program has started: its setup thread has shown the first screen and ended. */
    private static void started() throws Exception {
        Served.started();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("MyMidlet Setup Thread")) {
                thread.join(60000);
            }
        }
    }

    private static MapComponent map() {
        return ServerClient.instance.layerManager.layerFactory.getMap();
    }

    private static void paint() {
        GuiCanvas canvas = GuiCanvas.getInstance();
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    }

    /**
     * Paints until the display buffer shows the map's view, with no animation left and all its
     * data drawn; at most 10 s.
     */
    private static boolean settle() throws InterruptedException {
        MapComponent map = map();
        GeoMap view = map.layers.map;
        MapRenderThread renderer = map.layers.ensureRenderThread();
        for (int i = 0; i < 200; i++) {
            paint();
            Thread.sleep(50);
            synchronized (renderer.bufferLock) {
                GeoMap shown = renderer.pendingParams;
                if (!map.animator.hasJobs() && !view.dirty && renderer.isReady() && shown.centerX == view.centerX
                        && shown.centerY == view.centerY && shown.geoHeight == view.geoHeight) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Closes the dialogs left open, such as a failed Bluetooth search's, as their OK would. */
    private static void closeDialogs() {
        try {
            for (;;) {
                GuiCanvas.getInstance().popDialog();
            }
        } catch (EmptyStackException none) {
        }
    }

    private static boolean setView(double[] view) throws InterruptedException {
        GeoMap map = map().layers.map;
        map.setCenterX(view[0]);
        map.setCenterY(view[1]);
        map.setGeoHeight(view[2]);
        return settle();
    }

    private static int[] pixels(MapComponent map) {
        MapRenderThread renderer = map.layers.ensureRenderThread();
        synchronized (renderer.bufferLock) {
            Image image = renderer.displayBuffer.image;
            int[] pixels = new int[image.getWidth() * image.getHeight()];
            image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            return pixels;
        }
    }

    /** Whether the buffer has the road colour within 2 pixels of where the map puts the point. */
    private static boolean roadAt(MapComponent map, int[] pixels, double x, double y) {
        GeoMap view = map.layers.map;
        int[] at = new int[2];
        view.geoToPixel(x, y, at);
        for (int px = Math.max(at[0] - 2, 0); px <= Math.min(at[0] + 2, view.width - 1); px++) {
            if (at[1] >= 0 && at[1] < view.height && (pixels[at[1] * view.width + px] & 0xffffff) == ROAD) {
                return true;
            }
        }
        return false;
    }

    private static void press(int keyCode) {
        GuiCanvas.getInstance().keyPressed(keyCode);
        GuiCanvas.getInstance().keyReleased(keyCode);
    }

    private static void pressAction(int gameAction) {
        press(GuiCanvas.getInstance().getKeyCode(gameAction));
    }

    private static String currentName() {
        PropSet result = new PropSet();
        ScriptRunner.getInstance().runScript("arg.name=layer.currentName", null, null, result);
        return result.getString("name", null);
    }

    /** The texts of a page's text blocks, one a line. */
    private static String texts(LineLayout page) throws Exception {
        Field text = TextBlock.class.getDeclaredField("text");
        text.setAccessible(true);
        StringBuffer out = new StringBuffer();
        for (int line = 0; line < page.lineCount; line++) {
            for (int item = 0; item < page.lineItemCount(line); item++) {
                if (page.itemAt(line, item) instanceof TextBlock) {
                    out.append(text.get(page.itemAt(line, item))).append('\n');
                }
            }
        }
        return out.toString();
    }

    @Test
    public void panAndZoomKeysRedrawTheServedMap() throws Exception {
        started();
        GeoMap view = map().layers.map;
        double[] before = {view.centerX, view.centerY, view.geoHeight};
        try {
            closeDialogs();
            ScriptRunner.getInstance().runScript("app.showMap()", null, null, null);
            assertTrue(setView(START));
            int[] start = pixels(map());
            assertTrue(roadAt(map(), start, 10.02, 50.018));
            // 6 pans east, 3 pixels a press: Station Road moves left; the tiles are loaded already
            for (int i = 0; i < 10; i++) {
                press('6');
            }
            assertTrue(settle());
            assertTrue(view.centerX > START[0]);
            int[] panned = pixels(map());
            assertFalse(Arrays.equals(start, panned));
            assertTrue(roadAt(map(), panned, 10.02, 50.018));
            // 7 zooms in to half the height, drawn from the next level's tiles
            double height = view.geoHeight;
            press('7');
            assertTrue(settle());
            assertEquals(height / 2, view.geoHeight, height / 100);
            int[] zoomed = pixels(map());
            assertFalse(Arrays.equals(panned, zoomed));
            // the presses pan a varying distance, so check Main Street (50.015 N) at the view's centre
            assertTrue(roadAt(map(), zoomed, view.centerX, 50.015));
        } finally {
            setView(before);
            ScriptRunner.getInstance().runScript("app.showLayer()", null, null, null);
        }
    }

    /** A gesture from the middle of the screen up and right, lifted over the tab next to the active one. */
    private static void dragOverTheNextTab() {
        GuiCanvas canvas = GuiCanvas.getInstance();
        int x = canvas.getWidth() / 2;
        int y = canvas.getHeight() / 2;
        canvas.pointerPressed(x, y);
        for (int i = 1; i <= 4; i++) {
            canvas.pointerDragged(x + i * x / 8, y - i * (y - 2) / 4);
        }
        canvas.pointerReleased(x + x / 2, 2);
    }

    @Test
    public void dragLiftedOverTheLayerTabsKeepsTheLayer() throws Exception {
        started();
        GeoMap view = map().layers.map;
        double[] before = {view.centerX, view.centerY, view.geoHeight};
        LazyImage active = ServerClient.instance.layerManager.activeLayer;
        try {
            closeDialogs();
            // on a layer page, and on the map, which it pans
            ScriptRunner.getInstance().runScript("app.showLayer()", null, null, null);
            dragOverTheNextTab();
            assertTrue(active == ServerClient.instance.layerManager.activeLayer);
            ScriptRunner.getInstance().runScript("app.showMap()", null, null, null);
            assertTrue(setView(START));
            dragOverTheNextTab();
            assertTrue(settle());
            assertTrue(view.centerY < START[1]);
            assertTrue(active == ServerClient.instance.layerManager.activeLayer);
        } finally {
            ServerClient.instance.layerManager.activate(active);
            setView(before);
            ScriptRunner.getInstance().runScript("app.showLayer()", null, null, null);
        }
    }

    /**
     * The view's geometry: a MapParameters scale is the resolution that the map then reports; a
     * resized map keeps its height and derives its width, as the copy that is drawn does; and an
     * unrotated view, under a unit across, projects as a rotated one at 0 degrees.
     */
    @Test
    public void viewGeometryFollowsTheScaleAResizeAndTheRotatedProjection() throws Exception {
        File xml = File.createTempFile("config", ".xml");
        FileWriter out = new FileWriter(xml);
        out.write("<GeoMap><MapParameters width=\"240\" height=\"320\" scale=\"5000\"/></GeoMap>");
        out.close();
        Method encode = Class.forName("stubserver.MapConfigEncoder").getDeclaredMethod("encode", File.class, Map.class);
        encode.setAccessible(true);
        Constructor config = BinaryConfig.class.getDeclaredConstructor(InputStream.class, String.class);
        config.setAccessible(true);
        byte[] ibc = (byte[]) encode.invoke(null, xml, new HashMap());
        GeoMap map = new GeoMap((XmlNode) config.newInstance(new ByteArrayInputStream(ibc), "http://localhost/"), null);
        assertEquals(5000, map.transform.getResolution(), 1);
        GeoMap shown = new GeoMap(map);
        map.copyTo(shown);
        map.setWidth(176);
        map.copyTo(shown);
        assertEquals(map.geoHeight * 176 / 320, map.geoWidth, 1e-9);
        assertEquals(map.geoWidth, shown.geoWidth, 1e-9);

        Projection2 linear = new LinearProjection();
        Projection2 rotated = new RotatedProjection();
        int[] linearAt = new int[2];
        int[] rotatedAt = new int[2];
        linear.configure(10.5, 10.5, 0.5, 0.5, 240, 240, 1, 1, 0, 90, 1);
        rotated.configure(10.5, 10.5, 0.5, 0.5, 240, 240, 1, 1, 0, 90, 1);
        linear.project(new int[] {11, 10}, linearAt);
        rotated.project(new int[] {11, 10}, rotatedAt);
        assertArrayEquals(rotatedAt, linearAt);
    }

    @Test
    public void objectSelectedWithUpAndDownOpensItsDetailsPage() throws Exception {
        started();
        GeoMap view = map().layers.map;
        double[] before = {view.centerX, view.centerY, view.geoHeight};
        LayerManager layers = ServerClient.instance.layerManager;
        LazyImage active = layers.activeLayer;
        String url = "s:layers/demo/cafes.idoc";
        LazyImage cafes = layers.openLayer(url, false, false, new MapLayer(map(), ServerClient.instance, false, url));
        // the first selection of a layer asks for an ad, whose dialog would take the keys
        AdListener.getInstance().setEnabled(false);
        try {
            closeDialogs();
            ScriptRunner.getInstance().runScript("app.showMap()", null, null, null);
            layers.activate(cafes);
            // the three places of the page in view, Harbour Kiosk (50.024 N) at the top
            assertTrue(setView(new double[] {START[0], START[1], 0.02}));
            for (int i = 0; i < 200 && !cafes.source.hasVisibleObjects(); i++) {
                paint();
                Thread.sleep(50);
            }
            // nearest the centre first: Old Town Bakery, Corner Cafe, Harbour Kiosk
            pressAction(Canvas.DOWN);
            assertEquals("Old Town Bakery", currentName());
            pressAction(Canvas.DOWN);
            assertEquals("Corner Cafe", currentName());
            pressAction(Canvas.UP);
            assertEquals("Old Town Bakery", currentName());
            pressAction(Canvas.FIRE);
            PageView details = GuiCanvas.getInstance().getCurrentPageState();
            assertNotNull(details);
            String text = texts(details.getPage().layers);
            assertTrue(text, text.startsWith("Old Town Bakery\n") && text.indexOf("Bread from six o'clock.") > 0);
        } finally {
            setView(before);
            ScriptRunner.getInstance().runScript("app.showLayer()", null, null, null);
            layers.activate(active);
            layers.removeLayer(cafes);
            AdListener.getInstance().setEnabled(true);
        }
    }

    @Test(timeout = 60000)
    public void downloadedMapsOnTheCardAreDrawnWithoutMapRequests() throws Exception {
        started();
        MapComponent programMap = map();
        File card = new File("target/test-device/.microemulator/filesystem/e");
        boolean useLocalMaps = Session.isUseLocalMaps();
        String localMapsDir = Session.getLocalMapsDir();
        final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (serverLog) {
                    serverLog.write(b);
                }
            }
        }, true));
        ServiceHandle service = ServiceHandle.create(2, "card maps");
        GeoResources resources = new GeoResources(service, null);
        MapComponent cardMap = null;
        try {
            MapCard.main(new String[] {"stubs/server/data", card.getPath(), "http://localhost:" + Emulator.start().getPort() + "/"});
            // what MyMidlet's start does when the user takes the downloaded maps
            Session.setLocalMapsDir(DownloadedMaps.firstAvailableMap(null) + "locagomaps/");
            Session.setUseLocalMaps(true);
            cardMap = new MapProvider(Session.getPlatform(), resources).getMap();
            boolean drawn = false;
            for (int i = 0; i < 100 && !drawn; i++) {
                Thread.sleep(100);
                drawn = roadAt(cardMap, pixels(cardMap), 10.02, 50.018);
            }
            assertTrue(drawn);
            // the stand-in prints each request of the map service as "[stub] map: <request>"
            StringBuffer mapRequests = new StringBuffer();
            synchronized (serverLog) {
                String[] lines = serverLog.toString("UTF-8").split("\n");
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].indexOf("] map: ") >= 0) {
                        mapRequests.append(lines[i]).append('\n');
                    }
                }
            }
            assertEquals("", mapRequests.toString());
        } finally {
            System.setOut(out);
            Session.setUseLocalMaps(useLocalMaps);
            Session.setLocalMapsDir(localMapsDir);
            ScriptRunner.getInstance().defineVariable("map", programMap.overlay);
            if (cardMap != null) {
                MapRenderThread renderer = cardMap.layers.ensureRenderThread();
                synchronized (renderer.stateLock) {
                    renderer.running = false;
                    renderer.interrupt();
                }
                renderer.join(5000);
            }
            resources.createEmpty();
            service.stopAndJoin(false);
            delete(new File(card, "locagomaps"));
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
