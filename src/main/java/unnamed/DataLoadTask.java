package unnamed;

final class DataLoadTask extends LogSession {

	private static final Logger loaderKey = Logger.forName( "prirotor.misc.DataLoaderImpl" );
	private ServiceHandle reader;
	private StorageBase cache;

	DataLoadTask( final ServiceHandle reader, final StorageBase cache ) {
		this.reader = reader;
		this.cache = cache;
	}

	final void loadData( final boolean topLevel ) {
		// The reader is stopped and joined before the cache is closed.
		this.reader.stopAndJoin( true );
		this.cache.close();
	}
}
