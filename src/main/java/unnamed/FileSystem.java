package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Base of the phone file systems. Paths are relative to name; directory paths end with '/'.
 */
public abstract class FileSystem
{
	private static final String FILE_PREFIX = "file:///";

	protected final String name;

	protected FileSystem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public abstract boolean exists2(String path);

	public abstract void listEntries(String path, String pattern,
			boolean includeHidden, Vector dirs, Vector files) throws IOException;

	public abstract boolean isDirectory2(String path) throws IOException;

	public abstract InputStream openInput(String path) throws IOException;

	public abstract OutputStream openOutput(String path) throws IOException;

	public abstract OutputStream openAppendOutput(String path) throws IOException;

	protected abstract long fileLength(String path) throws IOException;

	/**
	 * Deletes the entry at path together with everything below it.
	 */
	public abstract void deleteFile(String path) throws IOException;

	/**
	 * Deletes a single file and returns the number of bytes freed.
	 */
	public abstract long deleteTree(String path) throws IOException;

	/**
	 * Size of a file, or the sum of all files below a directory.
	 */
	public long getTotalSize(String path) throws IOException
	{
		if (!isDirectory2(path)) {
			return fileLength(path);
		}
		if (!path.endsWith("/")) path = path + '/';

		Vector dirs = new Vector();
		Vector files = new Vector();
		listEntries(path, null, true, dirs, files);
		long total = 0;
		for (int i = 0; i < files.size(); i++) {
			total += fileLength(path + files.elementAt(i));
		}
		for (int i = 0; i < dirs.size(); i++) {
			total += getTotalSize(path + dirs.elementAt(i));
		}
		return total;
	}

	protected void deleteTrees(String dir, Vector files) throws IOException
	{
		if (!dir.endsWith("/")) dir = dir + '/';
		for (int i = 0; i < files.size(); i++) {
			deleteTree(dir + files.elementAt(i));
		}
	}

	protected void deleteFiles(String dir, Vector dirs) throws IOException
	{
		if (!dir.endsWith("/")) dir = dir + '/';
		for (int i = 0; i < dirs.size(); i++) {
			deleteFile(dir + dirs.elementAt(i));
		}
	}

	/**
	 * Reads a whole file as UTF-8 text, without leading and trailing white space.
	 */
	public String readText(String path) throws IOException
	{
		InputStream in = openInput(path);
		try {
			return new String(StreamUtil.readAll(in), "UTF-8").trim();
		} finally {
			in.close();
		}
	}

	/**
	 * Turns backslashes into slashes and collapses repeated slashes after "file:///".
	 */
	public static String normalizePath(String fileUrl)
	{
		fileUrl = fileUrl.replace('\\', '/');
		int start = fileUrl.startsWith(FILE_PREFIX) ? FILE_PREFIX.length() : 0;
		StringBuffer sb = new StringBuffer(fileUrl.length());
		sb.append(fileUrl.substring(0, start));
		char last = start > 0 ? '/' : 0;
		for (int i = start; i < fileUrl.length(); i++) {
			char c = fileUrl.charAt(i);
			if (c == '/' && last == '/') {
				continue;
			}
			sb.append(c);
			last = c;
		}
		return sb.toString();
	}
}
