/*
 * Builds document and data requests and runs each one as a StreamLoadTask on its own ThreadPool.
 * loadDocument turns a document reference into an idoc or GetDoc URL with session parameters.
 * openRequest wraps an HTTP source with a keyed source and a cache backed by config. Each task
 * carries a MapElement whose event object tells the kind of result. addElapsed sums the reported
 * times under the instance lock.
 */
package unnamed;

import java.util.Hashtable;

public final class PageLoader {
	private final StorageBase config;

	private final String baseUrl;
	private final String idocBaseUrl;
	private final ResultListener callback;

	private final ThreadPool queue = new ThreadPool(3, "Loader");
	
	private long elapsed = 0;

	/**
	 * Event markers placed in the MapElement of a request: IDOC_EVENT for documents and
	 * STRING_DATA_EVENT for loadWithCallback.
	 */
	public static final Object DATA_SERIAL_EVENT = "DATA SERIAL EVENT";
	public static final Object STRING_DATA_EVENT = "STRING DATA EVENT";
	public static final Object IDOC_EVENT = "IDOC EVENT";

	public PageLoader(ResultListener result,
			StorageBase config) {
		this.config = config;
		this.callback = result;
		baseUrl = AppScriptHandler.getServerUrl(); 
		idocBaseUrl = AppScriptHandler.getServerUrl();
	}

	public final void loadPage(String url, PageEventHandler dataObject, int itemId, byte actionType) {
		loadDocument(url, null, dataObject, "page loaded event", itemId, actionType);
	}

	public final void loadDocument(String documentURL, PropSet reloadParams, PageEventHandler dataObject,
			Object orig, int index, byte actionType) {
		MapElement request = new MapElement(orig, dataObject, IDOC_EVENT, Session.getLocale());
		request.index = index;
		
		// append reload parameters to the document URL
		UrlBuilder url = UrlBuilder.fromBase(documentURL);
		try {
			// When adding the reload parameters fails, the failure is logged and the request goes
			// on without them.
			ViewportScroller.copyAttributes(reloadParams, url);
		}
		catch(Exception ex) {
		    DebugCanvas.logException("Failed to add idoc reload parameter", ex);
		}
		
		String documentUrlStr = url.toString();
		
		if (documentUrlStr.startsWith("idoc:///")) {
		    url = UrlBuilder.fromBase(idocBaseUrl + documentUrlStr.substring(7));
		}
		else if (documentUrlStr.startsWith("i:") || documentUrlStr.startsWith("s:")) {
		    // "i:" and "s:" references are resolved first, and the resolved form is both the id
		    // and the request key; cache mode 3 becomes 1.
		    url = UrlBuilder.fromBase(baseUrl + "/GetDoc");
			
			documentURL = AppScriptHandler.resolveUrl(documentUrlStr);
			url.param("id", documentURL);

			if (actionType == 3) {
                actionType = 1;
            }
		}
		else {
		    // Any other reference is sent unchanged as the id, and request.key keeps the original
		    // documentURL.
		    url = UrlBuilder.fromBase(baseUrl + "/GetDoc");
			url.param("id", documentUrlStr);
		}
		request.key = documentURL;
		
		String premiumId = Session.getPremiumId();
		String downloadSource = Session.getDownloadSource();
		// premiumId and downloadSource are added only when they are non-empty.
		url.param("_sid", Session.getSessionId())
		    .paramIf("premiumId", premiumId, !UiStrings.isNullOrEmpty(premiumId))
		    .paramIf("downloadSource", downloadSource, !UiStrings.isNullOrEmpty(downloadSource))		    
		    .param("midletVersion", Session.getMidletVersion());
		
		String urlCopy = url.toString();
		Hashtable requestHeaders = new Hashtable();
		
		requestHeaders.put("Accept-Language", Session.getLocale());
		
		// Documents use retry count 2, while loadWithCallback uses 1 and cache mode 4 keyed by the
		// URL itself.
		StreamSource connection = openRequest(urlCopy, requestHeaders, 2, documentURL, actionType);
		queue.submit(new StreamLoadTask(this, connection, urlCopy, request));
	}

	public final void loadWithCallback(String url, ResultListener callbackFn, Object userData) {
		Hashtable requestHeaders = new Hashtable();
		
		requestHeaders.put("Accept-Language", Session.getLocale());
		
		StreamSource connection = openRequest(url, requestHeaders, 1, url, 4);
		MapElement dataInfo = new MapElement(userData, callbackFn, STRING_DATA_EVENT, Session.getLocale());
		
		queue.submit(new StreamLoadTask(this, connection, url, dataInfo));
	}

	/**
	 * Layers from inside out: the HTTP source, a KeyedStreamSource that reports to this loader,
	 * then CachingResource with the given key and mode.
	 */
	private StreamSource openRequest(String url, Hashtable headers, int retryCount,
	        String cacheKey, int cacheMode) {
		Url parsedUrl = Url.parse(url);
		StreamSource connection = HttpSource.create(parsedUrl, null, headers, retryCount);
		connection = new KeyedStreamSource(connection, this);
		connection = CachingResource.wrap(connection, config, cacheKey, cacheMode);

		return connection;
	}

	public final void redirect(String url) {
		config.deleteRecord2(url);
	}
	
	public final void reload() {
		config.clear();
	}
	
	public final void shutdown() {
		queue.jobQueue.close();
	}

	/**
	 * Each call creates a new ThreadPool and gives it to the DataSender it runs.
	 */
	public static void enqueueTask(String url, String userData) {
		ThreadPool queue = new ThreadPool();
		queue.submit(new DataSender(url, userData, queue));
	}

	public synchronized final void addElapsed(long elapsed) {
		this.elapsed += elapsed;
	}

	static ResultListener getCallback(PageLoader loader) {
		return loader.callback;
	}
}
