/*
 * Opens a tile database stored under a local path. open turns the path into a file URL, derives a
 * relative prefix from it and calls the constructor. The constructor opens the block file, scans
 * the directory for zoom-level entries and reads an optional version file. Failures inside the
 * scan are rethrown as DataFormatException naming the prefix, and getKind returns the version
 * text.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Opens a locally stored tile database.
 */
public final class LocalTileDatabase extends ResourceBase
{
    /**
     * Logger for this connection.
     */
    private static final Logger LOG = Logger.forName("prirotor.internal.TileLoaderConnectionLocal");

    private LocalTileDatabase(final String name, final String prefix, final String alias, long blockCacheSize) throws DataFormatException
    {
        super(name, prefix);
        this.fileSystem = PathRegistry.openBlockFile(PathRegistry.getRootPrefix(toFileUrl(name)), blockCacheSize);
        // An alias takes effect only when it starts with 'L', and that letter is stripped; a null,
        // empty or otherwise starting alias leaves the field null.
        boolean enlightenedDatabase = alias != null && alias.length() > 0 && alias.charAt(0) == 'L';
        this.alias = enlightenedDatabase ? alias.substring(1) : null;
        try
        {
            Vector availableZoomLevels = new Vector();
            String dir = this.name;
            FileSystem fs = this.fileSystem;
            {
                Vector files = new Vector();
                fs.listEntries(dir, "*", false, files, null);
                for (int i = 0; i < files.size(); ++i)
                {
                    String file = (String) files.elementAt(i);
                    // A directory entry counts as a zoom level only when a file named entry +
                    // "1.rlib" exists beside it; the entry is recorded without its last character.
                    if (!fs.exists2(dir + '/' + file + "1.rlib"))
                    {
                        continue;
                    }

                    availableZoomLevels.addElement(file.substring(0, file.length() - 1));
                }
            }
            version = readVersion();
        }
        catch (IOException e)
        {
            throw new DataFormatException("Failed to open " + this.prefix + ": " + e.getMessage());
        }
        catch (Throwable e)
        {
            // Runtime errors are wrapped the same way as IOException, so callers see a single
            // exception type from the scan.
            throw new DataFormatException("Failed to open " + this.prefix + ": " + e.getMessage());
        }
    }

    public static LocalTileDatabase open(final String name, final String alias, long blockCacheSize) throws DataFormatException
    {
        if (name == null)
        {
            throw new NullArgumentException("path");
        }

        String fileUrl = toFileUrl(name);
        String prefix = PathRegistry.getRootPrefix(fileUrl);
        int index = fileUrl.indexOf(prefix, "file:///".length());
        String relPath = fileUrl.substring(index + prefix.length(), fileUrl.endsWith("/") ? fileUrl.length() - 1 : fileUrl.length());

        return new LocalTileDatabase(name, relPath, alias, blockCacheSize);
    }

    /**
     * Returns the version of this database, or an empty string if it has none.
     */
    public final String getKind()
    {
        return version;
    }

    private static String toFileUrl(String name)
    {
        name = name.replace('\\', '/');

        if (name.startsWith("file:///"))
        {
            return name;
        }

        return "file:///" + name;
    }

    private String readVersion()
    {
        try
        {
            String path = name + "/version";

            if (!fileSystem.exists2(path))
            {
                // Default version for database without a "version" file
                return "";
            }

            return fileSystem.readText(path);
        }
        catch (IOException e)
        {
            // A failed read is logged and yields the empty string, so opening the database does
            // not fail on it.
            LOG.log("failed to read database version", e);
            return "";
        }
    }

    protected final void onDispose()
    {
    }

    public final FileSystem fileSystem;

    public final String alias;

    private final String version;
}
