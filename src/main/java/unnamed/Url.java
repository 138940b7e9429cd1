package unnamed;

import java.util.EmptyStackException;
import java.util.Stack;

/**
    An absolute http, https, file or resource URL.
*/
public final class Url
{
	/**
	 * Lower case when produced by parse.
	 */
	public final String scheme;

	private final String host;
	/**
	 * -1 for file and resource URLs; 80 or 443 when an http or https address gives none.
	 */
	private final int port;
	/**
	 * Kept without a leading slash; getPath puts it back for resource URLs.
	 */
	private final String path;

	private Url(String scheme, String host, int port, String path)
	{
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.path = path;
	}

	/**
	 * The trailing slash makes resolve treat the last segment as a directory instead of stripping
	 * it.
	 */
	public static Url ofDirectory(String directoryPath)
	{
		return Url.parse(directoryPath + "/");
	}

	/**
	    Parses an absolute address as well as an absolute file path.
	*/
	public static Url parse(String absolutePathOrUrl)
	{
		Preconditions.checkNotNull(absolutePathOrUrl, "absolutePathOrUrl");

		// address with a protocol
		int protocolLength = absolutePathOrUrl.indexOf("://");
		if (protocolLength != -1) {
			String protocol = absolutePathOrUrl.substring(0, protocolLength);
			String pathAfterProtocol = absolutePathOrUrl.substring(protocolLength + "://".length());
			return parseWithProtocol(protocol.toLowerCase(), pathAfterProtocol);
		}
		else if (absolutePathOrUrl.startsWith("file:")) {
			String path = absolutePathOrUrl.substring("file:".length());
			// "file:/C:\x.txt" loses the slash before the drive letter, while "file:/home/x" keeps
			// its leading slash.
			if (path.startsWith("/")) {

				String pathWithWindowsDrive = path.substring(1);
				if (hasDriveLetter(pathWithWindowsDrive)) {
					// e.g. "file:/C:\filename.txt"
					path = pathWithWindowsDrive;
				}
			}
			return Url.fromFilePath(path);
		}
		else {
			// a file
			return Url.fromFilePath(absolutePathOrUrl);
		}
	}

	private static Url fromFilePath(String filePath)
	{
		// A relative path throws; the "localhost/" prefix gives parseWithProtocol a host section
		// to split off before the path.
		boolean isAbsolute = (filePath.startsWith("/")) || Url.hasDriveLetter(filePath);
		if (!isAbsolute) {
			throw new IllegalArgumentException("File path is not absolute " + filePath);
		}

		return Url.parseWithProtocol("file", "localhost/" + filePath);
	}

	private static boolean hasDriveLetter(String path)
	{
		// A letter followed by ':' or '|', so "c|/x" counts as a drive path.
		if (path.length() < 2) {
			return false;
		}

		if (!StringUtil.isLetter(path.charAt(0))) {
			return false;
		}

		char c = path.charAt(1);
		if ((c != ':') && (c != '|')) {
			return false;
		}

		return true;
	}

	private static Url parseWithProtocol(String protocol, String pathAfterProtocol)
	{
		int firstSlash = pathAfterProtocol.indexOf("/");

		if ((protocol.equals("http")) || (protocol.equals("https"))) {
			// An http address without a slash gets an empty path, e.g. "example.org" has path "".
			if (firstSlash == -1) {
				return Url.parseHttp(protocol, pathAfterProtocol, "");
			}
			return Url.parseHttp(protocol, pathAfterProtocol.substring(0, firstSlash), pathAfterProtocol.substring(firstSlash + 1));
		}
		else if (protocol.equals("file")) {
			if (firstSlash == -1) {
				throw new IllegalArgumentException("Incomplete file URL " + protocol + "://" + pathAfterProtocol);
			}
			String hostname = pathAfterProtocol.substring(0, firstSlash);
			String remainingPath = pathAfterProtocol.substring(firstSlash + 1).replace('\\', '/');

			// Backslashes are already '/', then "C|" becomes "c:" and gets a trailing slash,
			// giving "c:/"; "C:/Dir" becomes "c:/dir".
			if (Url.hasDriveLetter(remainingPath)) {
				// drive paths are stored in lower case
				remainingPath = Url.stripLeadingSlash(remainingPath.toLowerCase());
				remainingPath = remainingPath.charAt(0) + ":" + remainingPath.substring(2);

				if (remainingPath.length() == 2) {
					remainingPath += "/";
				}
			}

			// The host must be empty or "localhost" in any case.
			if ((hostname.length() > 0) && (!hostname.equalsIgnoreCase("localhost"))) {
				throw new IllegalArgumentException("Remote file URLs not allowed");
			}
			return new Url("file", "",
				-1,
				Url.removeDotSegments(remainingPath));
		}
		else if (protocol.equals("resource")) {
			if (StringUtil.isEmpty(pathAfterProtocol)) {
				throw new IllegalArgumentException("Resource path is missing.");
			}

			// Colons, whitespace, backslashes and "!|?#" are rejected anywhere in a resource path.
			int illegalCharIndex = StringUtil.indexOfAny(pathAfterProtocol, ": \t\n\r\\!|?#");
			if (illegalCharIndex != -1) {
				char illegalChar = pathAfterProtocol.charAt(illegalCharIndex);
				throw new IllegalArgumentException("Resource paths may not contain the character " + illegalChar);
			}

			pathAfterProtocol = Url.removeDotSegments(pathAfterProtocol);

			return new Url("resource", "", -1,
				pathAfterProtocol.substring(1));
		}
		else {
			throw new IllegalArgumentException("Unknown protocol " + protocol);
		}
	}

	private static String stripLeadingSlash(String absolutePath)
	{
		if (absolutePath.startsWith("/")) {
			return absolutePath.substring(1);
		}
		return absolutePath;
	}

	private static Url parseHttp(String protocol, String hostSection, String pathSection)
	{
		if ((!protocol.equals("http")) && (!protocol.equals("https"))) {
			throw new IllegalArgumentException("Unknown protocol " + protocol);
		}
		int defaultPort = (protocol.equals("http")) ? 80 : 443;
		// The port colon is searched after any '@', so "user:pw@host:81" yields port 81 and not
		// the password; after a ']' the colon following it is used, e.g. "[::1]:8080" gives 8080.
		// A non-numeric port throws NumberFormatException.
		int colon = hostSection.indexOf(':', hostSection.indexOf('@') + 1);

		int closingIpv6 = hostSection.indexOf("]");
		if (closingIpv6 != -1) {
			colon = hostSection.indexOf(":", closingIpv6);
		}
		if (colon == -1) {
			return Url.create(protocol, hostSection, defaultPort, pathSection);
		}
		String hostname = hostSection.substring(0, colon);
		String portStr = hostSection.substring(colon + 1);
		int port = Integer.parseInt(portStr);
		return Url.create(protocol, hostname, port, pathSection);
	}

	private static Url create(String scheme, String host,
	                   int port, String path)
	{
		return new Url(scheme, host, port, Url.stripLeadingSlash(Url.normalizePath(path)));
	}

	private static String normalizePath(String path)
	{
		int protocolLength = path.indexOf("://");
		if (protocolLength != -1) {
			String prefix = path.substring(0, protocolLength + "://".length());
			if (prefix.equalsIgnoreCase("file://")) {
				// don't replace the file system root
				int rootEnd = path.indexOf('/', prefix.length());
				if (rootEnd != -1) {
					prefix = path.substring(0, rootEnd + 1);
				}
			}
			path = path.substring(prefix.length());
			return prefix + Url.normalizePath(path);
		}
		else {
			return Url.removeDotSegments(path);
		}
	}

	/**
	 * "a/./b/../c" keeps a, "", c, joins to "a//c" and collapses to "a/c"; "a/../../b" pops an
	 * empty stack and throws. A path ending in "/", "/." or "/.." keeps a trailing slash.
	 */
	private static String removeDotSegments(String path)
	{
		String[] segments = StringUtil.split(path, '/');
		Stack keepSegments = new Stack();

		for (int i = 0; i < segments.length; i += 1) {
			if (segments[i].equals("..")) {
				try {
					keepSegments.pop();
				}
				catch (EmptyStackException e) {
					throw new IllegalArgumentException("Path, " + path + ", references above root");
				}
			}
			else if (segments[i].equals(".")) {
				keepSegments.push("");
			}
			else {
				keepSegments.push(segments[i]);
			}
		}

		String normalizedPath = StringUtil.join(keepSegments, "/");

		if ((path.endsWith("/")) || (path.endsWith("/.")) || (path.endsWith("/.."))) {
			normalizedPath += "/";
		}

		return Url.replaceAll(normalizedPath, "//", "/");
	}

	private static String replaceAll(String source, String oldValue, String newValue)
	{
		int index;
		// Searching restarts from the beginning after each replacement, so "///" becomes "//" and
		// then "/".
		while ((index = source.indexOf(oldValue)) != -1) {
			String beforeMatch = source.substring(0, index);
			String afterMatch = source.substring(index + oldValue.length());
			source = beforeMatch + newValue + afterMatch;
		}
		return source;
	}

	/**
	    Returns the path part; resource paths get a leading slash.
	*/
	public final String getPath()
	{
		if (scheme.equals("resource")) {
			return "/" + path;
		}

		return path;
	}

	/**
	    @returns a human-readable String describing this URL
	*/
	public final String toString()
	{
		return scheme + "://" + host + portPart() + "/" + path;
	}

	private String portPart()
	{
		// Only a non-default http or https port appears in the string; file and resource URLs
		// never show one.
		if (scheme.equals("http")) {
			if (port == 80) {
				return "";
			}

			return ":" + port;
		}

		if (scheme.equals("https")) {
			if (port == 443) {
				return "";
			}

			return ":" + port;
		}

		return "";
	}

	/**
	    Makes a relative URL into an absolute URL, using this URL as base.
	*/
	public final Url resolve(String urlString)
	{
		// Only the four schemes checked by hasScheme count as absolute; anything else is resolved
		// as a path.
		if (Url.hasScheme(urlString)) {
			// assume it's already an absolute URL
			return Url.parse(urlString);
		}

		String basePath = scheme + "://" + host + portPart() + "/";

		String url;
		if (urlString.startsWith("/")) {
			// Unix-style absolute path
			url = basePath + urlString;
		}
		else if (scheme.equals("file") && hasDriveLetter(urlString)) {
			// Windows path with drive letter
			url = basePath + urlString;
		}
		else {
			// a relative path
			String relativePart = urlString;
			String resolvedPath = getPath();
			if (!path.endsWith("/")) {
				// the URL doesn't point to a directory
				// strip the filename and move up one folder
				relativePart = "/../" + relativePart;
			}
			url = basePath + resolvedPath + relativePart;
		}
		return Url.parse(url);
	}

	/**
	    @returns true if the given object is a Url with the same string form.
	*/
	public final boolean equals(Object obj)
	{
		// Comparison uses the rebuilt string, so an explicit default port does not make two URLs
		// differ.
		if (obj instanceof Url) {
			Url other = (Url)obj;
			return toString().equals(other.toString());
		}
		else {
			return false;
		}
	}

	public final int hashCode()
	{
		return toString().hashCode();
	}


	/**
	    @returns true if this URL includes a protocol, false if it valid only in the context of a base URL.
	*/
	public static boolean hasScheme(String path)
	{
		Preconditions.checkNotNull(path, "path");

		return (path.toLowerCase().startsWith("file://"))
			|| (path.toLowerCase().startsWith("http://"))
			|| (path.toLowerCase().startsWith("https://"))
			|| (path.toLowerCase().startsWith("resource://"));
	}
}
