package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;

/**
 * single access point for plain- and block-file io
 * keeps one cached instance per directory
 */
public final class PathRegistry {

	private static final Hashtable dirCache = new Hashtable();

	private static final Hashtable blockCache = new Hashtable();

	private PathRegistry() {
	}

	/**
	 * get a PlainFileSystem for the supplied directory
	 */
	public static PlainFileSystem getDirectory(String dir) {

		synchronized (dirCache) {

			// Backslashes become slashes, so "a\b" and "a/b" map to one cached instance.
			dir =
				PlainFileSystem.identity(dir).replace(
					'\\',
					'/');

			// A name without any slash gets one appended, e.g. "data" becomes the key "data/".
			if (dir.indexOf('/') == -1) {
				dir = dir + '/';
			}

			PlainFileSystem result =
				(PlainFileSystem) dirCache.get(dir);
			if (result == null) {
				result =
					new PlainFileSystem(dir);
				dirCache.put(dir, result);
			}

			return result;
		}

	}

	/**
	 * get a file-system object for the supplied file
	 */
	public static FileSystem openBlockFile(String file, long defaultCacheSize) {
		// A size of zero or less skips the block cache and returns the plain directory itself.
		if (defaultCacheSize > 0) {
			return getBlockCache(getDirectory(file), defaultCacheSize);
		} else {
			return getDirectory(file);
		}

	}

	/**
	 *  get or create cache for supplied directory
	 */
	private static BlockStore getBlockCache(
		PlainFileSystem dir,
		long cacheSize) {

		// sanity
		if (cacheSize <= 0) {
			throw new IllegalArgumentException(
				"Invalid block size, has to be > 0");
		}

		// There is one BlockStore per directory. The size given when it is first created sticks,
		// and later sizes are ignored.
		synchronized (blockCache) {
			BlockStore result =
				(BlockStore) blockCache.get(dir);
			if (result == null) {
				result =
					new BlockStore(dir, cacheSize);
				blockCache.put(dir, result);
			}

			return result;
		}
	}

	/**
	* get names of available filesystem roots
	*/
	public static String[] getRootNames() {
		Vector roots = new Vector();

		Enumeration en = FileSystemRegistry.listRoots();
		while (en.hasMoreElements()) {
			roots.addElement(en.nextElement().toString());
		}

		// copy to array
		String[] result = new String[roots.size()];
		roots.copyInto(result);
		return result;
	}

	/**
	 * extract root name from path
	 */
	public static String getRootPrefix(String path) {

		String prefix = "file:///";

		int start = path.startsWith(prefix) ? prefix.length() : 0;

		return path.substring(
			start,
			Math.max(start, path.indexOf('/', start) + 1));

	}

}
