/*
 * Stand-in server, not the real map service: writes the downloaded-maps folder of the phone's
 * memory card, as DownloadedMaps and LocalTileDatabase read it (locagomaps/version,
 * locagomaps/config/locago.ibc, locagomaps/<dataset>/1.rlib), made from the same sources and by
 * the same encoders as the stand-in server's replies.
 *
 * java -cp target/test-classes stubserver.MapCard [data folder] [card root] [server URL]
 * Defaults: stubs/server/data, phone/e, http://localhost:8765/ (the route server in the
 * configuration). The folder is replaced.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class MapCard {

    private MapCard() {
    }

    /** Writes <cardRoot>/locagomaps and returns it. */
    static File write(File dataDir, File cardRoot, String server) throws IOException {
        MapService.Maps maps = new MapService.Maps(new File(dataDir, "maps"));
        File folder = new File(cardRoot, "locagomaps");
        delete(folder);
        for (String path : maps.cardFiles()) {
            File f = new File(folder, path);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), maps.cardFile(path, server));
        }
        return folder;
    }

    private static void delete(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        if (f.exists() && !f.delete()) {
            throw new IOException("cannot delete " + f);
        }
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : "stubs/server/data");
        File card = new File(args.length > 1 ? args[1] : "phone/e");
        String server = args.length > 2 ? args[2] : "http://localhost:" + StubServer.DEFAULT_PORT + "/";
        if (!server.endsWith("/")) {
            server += "/";
        }
        File folder = write(data, card, server);
        System.out.println("wrote " + folder);
    }
}
