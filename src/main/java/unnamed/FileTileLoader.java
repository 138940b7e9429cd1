/*
 * Loads map tiles from files of a local tile database, running on the worker thread that
 * TileLoader2 provides. A root request opens "1.rlib" in the store's directory and passes the
 * stream to the listener. A tile job in state 2 opens "<startX>.rlib", skips endX bytes and passes
 * the stream to loadTile. Both paths wrap the stream in a KeyedStreamReader when the database has
 * an alias, and in a plain InputStreamConnector otherwise. openStream keeps the set of paths that
 * were found to exist, so they are not checked again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

final class FileTileLoader extends TileLoader2
{
	private static final Logger log = Logger.forName("prirotor.TileLoader");

	private final LocalTileDatabase source;
	private final Hashtable knownFiles = new Hashtable();

	public FileTileLoader(String basePath, String className) throws DataFormatException
	{
		this(basePath, className, 0);
	}

	public FileTileLoader(String basePath, String className, long alias) throws DataFormatException
	{
		source = LocalTileDatabase.open(basePath, className, alias);
	}

	public boolean supportsDynamicData()
	{
		return false;
	}

	public void requestRoot(String storeName, EventBridge listener)
	{
		try {
			InputStream in = openStream(source.name + '/' + storeName + '/' + "1.rlib");
			try {
				// A null alias means the stream is read as is; otherwise the store name, tile 1
				// and offset 0 are passed with the alias to the keyed reader.
				InputProvider connector = (source.alias == null
						? (InputProvider) new InputStreamConnector(in)
						: (InputProvider) new KeyedStreamReader(in, storeName, 1, 0, source.alias));

				listener.subscribe(connector);
			} finally {
				in.close();
			}
		} catch (Throwable t) {
			log.error("getRoot failed: " + t.getMessage());
			// Any failure, including a missing file, is reported to the listener through
			// subscribeTopic with the exception message.
			listener.subscribeTopic(t.getMessage());
		}
	}

	public void loadDynamicData(String className, FontRef classPath, String[] route, String[] zoomLevel, Object value, ResultListener listener) throws DataFormatException
	{
		throw new DataFormatException("loadDynamicData not implemented for file based access");
	}

	protected void processJob(CacheKey job) throws IOException
	{
		try {
			// Only state 2 is loaded here; state 3 throws, and the outer catch turns the job into
			// state 5.
			switch (job.position) {
				case 2:
					String storeName = job.owner.getStore().getName();
					String fileName = job.startX + ".rlib";
					String filePath = source.name + "/" + storeName + "/" + fileName;

					try {
						InputStream in = openStream(filePath);
						try {
							// endX is used as a byte offset within the file, and the keyed reader
							// receives the same startX and endX.
							in.skip(job.endX);
							loadTile(job, (source.alias == null
											? (InputProvider) new InputStreamConnector(in)
											: (InputProvider) new KeyedStreamReader(in, storeName, job.startX, job.endX, source.alias)
									)
							);
						} finally {
							in.close();
						}
					} catch (IOException e) {
						// not available, just set to null
						loadTile(job, null);
					} catch (Exception e) {
						log.log("error when reading " + filePath, e);
						loadTile(job, null);
					}
					break;
				case 3:
					throw new DataFormatException("Unexpected job status: " + job.position);
			}
		} catch (Throwable t) {
			// mark the job as failed and release its stream
			job.position = 5;
			if (job.stream != null) {
				job.stream.close();
				job.stream = null;
			}
			log.log("TileLoader", t);
		}
	}

	private InputStream openStream(String path) throws IOException
	{
		try {
			// Keys and values are the same path, so contains, which checks values, answers whether
			// the path is cached.
			if (!knownFiles.contains(path)) {
				// A ".tmp" file next to the path is treated as the file being absent.
				if ((source.fileSystem.exists2(path + ".tmp"))) {
					throw new IOException("File not found: " + path);
				}
				if ((source.fileSystem.exists2(path))) {
					knownFiles.put(path, path);
				}
			}
			return source.fileSystem.openInput(path);
		} catch (IOException e) {
			// On any open failure the path is dropped from the cache, so the next call checks it
			// again.
			knownFiles.remove(path);
			throw e;
		}
	}

	public void setStatus(String mapName)
	{
	}

	public ResourceBase getSource()
	{
		return source;
	}

	protected void onStop()
	{
		source.dispose();
	}
}
