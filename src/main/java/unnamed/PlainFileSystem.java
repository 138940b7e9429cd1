package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Filesystem over FileConnection. Every path is prefixed with name, turned into a file URL and
 * normalized.
 */
public final class PlainFileSystem extends FileSystem
{
	private static final Logger log = Logger.forName("com.mivalor.filesystem.PlainFileSystem");

	/**
	 * Creates a new plain filesystem object.
	 * @param basePath the path prefix used for all I/O operations.
	 */
	public PlainFileSystem(String basePath)
	{
		super(basePath);
	}

	static String identity(String path)
	{
		return path;
	}

	/**
	 * Lists all the entries under given directory that match the pattern and
	 * are visible or all if <tt>includeHidden</tt> is <tt>true</tt>.
	 *
	 * All entries added to <tt>dirs</tt> or <tt>files</tt> end with forward slash if those are directories.
	 *
	 * @param path the directory path.
	 * @param pattern the pattern.
	 * @param includeHidden if true hidden or invisible files are included
	 * @param dirs a Vector to receive the found directories or null.
	 * @param files a Vector to receive the found files or null.
	 */
	public final void listEntries(String path, String pattern,
								  boolean includeHidden, Vector dirs, Vector files) throws IOException
	{
		if (!path.endsWith("/")) path = path + '/';

		final FileConnection fc = openReadConnection(path);
		try {
			final Enumeration list = fc.list("*", includeHidden);
			while (list.hasMoreElements()) {
				final String child = list.nextElement().toString();
				// Dot entries are skipped unless includeHidden is set. When dirs is null,
				// directory entries fall through to files and are matched with their slash.
				if (child.startsWith(".") && !includeHidden) {
					continue;
				} else if (child.endsWith("/") && dirs != null) {
					// The trailing slash is removed only for matching, and the stored entry keeps
					// it.
					if (StringUtil.matches(child.substring(0, child.length() - 1), pattern)) {
						dirs.addElement(child);
					}
					continue;
				}
				if (files != null) {
					if (StringUtil.matches(child, pattern)) {
						files.addElement(child);
					}
				}
			}
		} finally {
			fc.close();
		}
	}

	/**
	 * Checks whether the filesystem object at the given path exists.
	 *
	 * @return <tt>true</tt> if the filesystem object exists.
	 */
	public boolean exists2(String path)
	{
		try {
			FileConnection fc = openReadConnection(path);
			try {
				return fc.exists();
			} finally {
				fc.close();
			}
		} catch (IOException e) {
			// Any I/O failure is logged and counts as not existing.
			log.log("failed to check if path exists: " + path, e);
			return false;
		}
	}

    public boolean isDirectory2(String path) throws IOException {
		final FileConnection fc = openReadConnection(path);
		try {
			return fc.isDirectory();
		} finally {
			fc.close();
		}
	}

	/**
	 * Opens and returns an input stream to read from this filesystem object.
	 *
	 * @return an open input stream.
	 */
	public final InputStream openInput(String path) throws IOException
	{
		// Under the Generic Connection Framework the returned stream stays usable after the
		// connection is closed. The caller closes it.
		final FileConnection fc = openReadConnection(path);
		try {
			return fc.openInputStream();
		} finally {
			fc.close();
		}

	}

	public final OutputStream openAppendOutput(String path) throws IOException
	{
		final FileConnection fc = openReadWrite(path);
		// A missing file is created as by openOutput. Otherwise writing starts at the current end.
		if (!fc.exists()) {
			fc.close();
			return openOutput(path);
		}

		try {
			return fc.openOutputStream(fc.fileSize());
		} finally {
			fc.close();
		}
	}

	/**
	 * Opens and returns an output stream to write to this filesystem object.
	 *
	 * @return an open output stream.
	 */
	public final OutputStream openOutput(String path) throws IOException
	{
		final FileConnection fc = openReadWrite(path);

		try {
			// Existing files are emptied, and new ones get their parent directories first.
			if (fc.exists()) {
				fc.truncate(0);
			} else {
				makeDirs(path.substring(0, path.lastIndexOf('/') + 1));
				fc.create();
			}
			return fc.openOutputStream();
		} finally {
			fc.close();
		}
	}

	protected final long fileLength(String path) throws IOException
	{
		FileConnection fc = openReadConnection(path);
		try {
			long fileSize;
			// A size of -1 (missing or unreadable) is reported as 0.
			return (fileSize = fc.fileSize()) == -1L ? 0 : fileSize;
		} finally {
			fc.close();
		}
	}

	/**
	 * Creates all the directories required to allow creating a file or directory at the given path.
	 *
	 * @param path the path.
	 */
	public final boolean makeDirs(String path)
	{
		try {
			// Creates each prefix ending in a slash, in order: "a/b/c" creates "a/" and "a/b/" but
			// never "c". Failures are logged and return false.
			for (int i = path.indexOf('/'); i != -1; i = path.indexOf('/', i + 1)) {
				FileConnection fc = openReadWrite(path.substring(0, i + 1));
				try {
					if (!fc.exists()) {
						fc.mkdir();
					}
				} finally {
					fc.close();
				}
			}
			return true;
		} catch (IOException t) {
			log.log("failed to create dir " + path, t);
			return false;
		} catch (IllegalArgumentException t) {
			log.log("failed to create dir " + path, t);
			return false;
		}
	}

	public final void deleteFile(String path) throws IOException
	{
		final Vector files = new Vector();
		final Vector dirs = new Vector();

		// Contents go first because a non-empty directory cannot be deleted.
		listEntries(path, null, true, dirs, files);
		deleteTrees(path, files);
		files.removeAllElements();
		deleteFiles(path, dirs);

		final FileConnection fc = openReadWrite(path);
		try {
			fc.delete();
		} finally {
			fc.close();
		}
	}

	public final long deleteTree(String path) throws IOException
	{
		final FileConnection fc = openReadWrite(path);
		long fileSize;
		try {
			// The size is read before deletion and returned.
			fileSize = fc.fileSize();
			fc.delete();
		} finally {
			fc.close();
		}
		return fileSize;
	}

	private String toFileUrl(String path)
	{
		return FileSystem.normalizePath("file:///" + name + path);
	}

	private FileConnection openReadWrite(String path) throws IOException
	{
		return (FileConnection) Connector.open(toFileUrl(path), Connector.READ_WRITE);
	}

	private FileConnection openReadConnection(String path) throws IOException
	{
		return (FileConnection) Connector.open(toFileUrl(path), Connector.READ);
	}
}
