package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads iDoc documents and images from the server and parses iDoc
 * documents into symbolic form.
 *
 */
public final class DocumentLoader
implements ResultListener {

    /** Key of the parse event. */
    static final Object PARSE_KEY = new Object();

    /** Key to the iDoc parse handler. */
    public static final Object DOC_KEY = new Object();

    /** Key of the loaded feature data. */
    public static final Object LOADED_KEY = new Object();

    /** parser state */
    private final FlaggedNode parser;

    /** iDoc server. */
    private final String serverUrl;

    /** the iDocc base URL */
    private final String idocBaseUrl;

    private String sessionId;

    private final String language;

    /** the data loader for the network communication */
    private final DataLoader network;

    /** heap of symbolic table lookup objects by id */
    private final LookupTable context;

    /**
     * Creates new Idoc loader.
     *
     * @param context     the storage for symbolic info
     * @param language    an optional user preferred language, sent with
     *                    each iDoc request if not empty
     * @param record      flag passed to the parser state
     * @param sessionId   if set, this id will be sent as session parameter
     */
    public DocumentLoader(final LookupTable context,
            			  final String language,
                          final boolean record,
                          final String sessionId) {
        this.context = context;
        this.language = language;
        // The parser state holds the store and settings shared by all documents this loader
        // parses.
        this.parser = new FlaggedNode(record);
        this.serverUrl = App.getAppUrl();
        this.idocBaseUrl = App.getAppUrl();
        this.network = DataLoader.getInstance();
        this.sessionId = sessionId;
    }

    /**
     * Initiates an iDoc request.
     *
     * @param resource      the resource id, which is sent as param to the
     *                      server
     * @param completion    the completion listener
     * @param data          user custom data
     * @param eventType     the event code stored with the request
     * @param priority      the network priority
     */
    public final void load(final String resource,
                           final ResultListener completion,
                           final Object data,
                           final short eventType,
                           final byte priority) {
        loadWithParams(resource, null, completion, data,
                       eventType, priority);
    }

    /**
     * Loads an iDoc from the server and parse it into symbolic representation.
     *
     * @param resource      the resource which identifies the iDoc
     * @param params        an optional parameter list (e.g. most relevant
     *                      location)
     * @param completion    an event listener, which will be called upon
     *                      request  completion
     * @param data          user custom data
     * @param eventType     the event code stored with the request
     * @param priority      the network priority
     */
    public final
        void loadWithParams(final String resource,
                            final PropSet params,
                            final ResultListener completion,
                            final Object data,
                            final short eventType,
                            byte priority) {
        // Tagging the call with DOC_KEY makes event() send the returned bytes to parsing instead
        // of straight to the listener.
        PendingCall previousReq =
            new PendingCall(data, completion, DocumentLoader.DOC_KEY);

        // Create request path.
        QueryBuilder url = new QueryBuilder(resource);

        // Add parameters.
        if (params != null) {
            // Each parameter is added separately; one that fails is logged and skipped, and the
            // rest are still sent.
            for (int index = 0; index < params.size; ++index) {
                try {
                    String name = params.keys[index];
                    String value = params.values[index].toStr();
                    url.setParam(name, value, true);
                } catch (Exception ex) {
                    Logger.error("Failed to add idoc "
                                 + "reload parameter", ex);
                }
            }
        }

        String path = url.toString();
        if (path.startsWith("idoc:///")) {
            // Replace the idoc:/// prefix with configured local base URL.
            url = new QueryBuilder(this.idocBaseUrl + path.substring(7));
        } else if (path.startsWith("i:")) {
            // "i:" resources are page ids relative to the pages URL. Example: "i:home" is
            // requested from GetDoc with id set to the pages URL followed by "/home". Priority 3
            // is replaced by 1 for these requests.
            path = path.substring(2);
            url = new QueryBuilder(this.serverUrl + "/GetDoc");
            path = App.getPagesUrl() + "/" + path;
            url.setParam("id", path, true);
            if (priority == 3) {
            priority = 1;
            }
        } else {
            // Any other path is passed unchanged as the id parameter.
            url = new QueryBuilder(this.serverUrl + "/GetDoc");
            url.setParam("id", path, true);
        }

        previousReq.code = eventType;
        previousReq.label = resource;
        // Session id and language are added after the URL is chosen, so they apply to all three
        // URL forms.
        if (this.sessionId != null) {
            url.setParam("_sid", this.sessionId, true);
        }

        // Set preferred language if applicable.
        if (this.language != null &&
            this.language.length() > 0) {
            url.setParam("lang", this.language, true);
        }

        String requestString = url.toString();
        // This loader is the network listener, and results come back through event() with the
        // PendingCall.
        this.network.enqueue(requestString,
                             null,
                             false,
                             resource,
                             priority,
                             this,
                             previousReq);
    }

    /**
     * Retrieves an image from the given URL.
     *
     * @param imageUrl      an url, which points to any valid device image
     *                      source
     * @param completion    an async import module, which handles the return of
     *                      the loaded image
     * @param previousReq   the object as to be passed back to the image import
     *                      module
     */
    public final void loadImageDefault(final String imageUrl,
                                       final ResultListener completion,
                                       final Object previousReq) {
        loadImage(imageUrl, completion, previousReq, 
        		  (byte) 1, 0, 0);
    }

    /**
     * Retrieves an image from the given URL.
     * 
     * @param imageUrl      an url, which points to any valid device image
     *                      source
     * @param completion    an async import module, which handles the return of
     *                      the loaded image
     * @param previousReq   the object as to be passed back to the image import
     *                      module
     * @param priority 		the network priority
     * @param maxWidth 		an maximum width for the image
     * @param maxHeight		an maximum height for the image
     */
    public final void loadImage(final String imageUrl,
                                final ResultListener completion,
                                final Object previousReq,
                                final byte priority,
                                final int maxWidth,
                                final int maxHeight) {
        QueryBuilder query =
        	new QueryBuilder(App.getAppUrl() + "/GetImage");
        String path;
        // "i:" images are symbol names. A name with no dot gets ".png" appended, and width and
        // height are sent as 0. Example: "i:pin" becomes the symbols URL followed by "/pin.png".
        if (imageUrl.indexOf("i:") == 0) {
            path = App.getSymbolsUrl() + '/'
                   + imageUrl.substring(2);
            if (imageUrl.indexOf('.') < 0) {
                path += ".png";
            }

            query.setParam("url", path, true);
            query.setIntParam("width", 0);
            query.setIntParam("height", 0);
        } else {
            query.setParam("url", imageUrl, true);
            query.setIntParam("width", maxWidth);
            query.setIntParam("height", maxHeight);
        }
            
        // The cache key is taken before the session id is added, so the same image maps to one
        // cache entry across sessions.
        String cacheKey = query.toString();  // without session id
    	if (this.sessionId != null) {
    		query.setParam("_sid", this.sessionId, true);
    	}
    	network.requestImage(query.toString(), cacheKey, priority,
                             completion, previousReq);
    }

    /**
     * Session id may be set after creating the loader.
     *
     * @param sessionId   session id
     */
    public final void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Posts a server request.
     *
     * @param resource      the resource id, which is sent as param to the
     *                      server
     * @param completion    the completion listener
     * @param data          user custom data
     */
    public final void postRequest(final String resource,
                                  final ResultListener completion,
                                  final Object data) {
        // The dataEvent tag makes event() pass the raw response to the listener unparsed.
        PendingCall previousReq =
        	new PendingCall(data, completion, DataLoader.dataEvent);

        // Sent at priority 4 with no resource label.
        this.network.enqueue(resource,
                             null,
                             false,
                             null,
                             (byte) 4,
                             this,
                             previousReq);
    }
    
    /**
     * Requests the data at the given URL.
     * @param clientUrl     the URL
     * @param completion    the completion listener
     */
    public final void fetchText(final String clientUrl,
                                final ResultListener completion) {
        PendingCall previousReq =
        new PendingCall(null, completion, DataLoader.dataEvent);
        this.network.requestData(clientUrl, null, false, this,
                                 previousReq);
    }    

    /**
     * Removes the given url from the cache.
     *
     * @param url   an absolute record resource url
     */
    public final void removeFromCache(final String url) {
        network.getCache().onError(url);
    }

    /**
     * removes all caches objs.
     *
     */
    public final void clearCache() {
        network.getCache().onReset();
    }

    /**
     * Handles an idoc event.
     *
     * @param code    an event code, either <code>PARSE_KEY</code> or
     *                 <code>DataLoader.dataEvent</code>
     * @param data     the event recipient (an PendinCall instance)
     * @param location   the location (which originated the load request)
     * @param info    DataLoader.dataEvent - event data contains bytes fo the doc
     *                 PARSE_KEY  - event data contains symbolic data
     */
    public final void event(final Object code,
                            final Object data,
                            final Object location,
                            final Object info) {
        PendingCall pending = (PendingCall) data;

        // Parse raw IDoc data into symbolic record form.
        boolean parsed = false;
        try {
            // Raw responses tagged dataEvent that have a listener are forwarded at once. DOC_KEY
            // responses are reposted as PARSE_KEY through callSerially, so parsing runs in that
            // later call.
            if (DataLoader.dataEvent == code) {
                // A dataEvent request without a listener matches neither branch, and its data is
                // dropped.
                parsed = pending.data == DataLoader.dataEvent &&
                         pending.listener != null;

                if (parsed) {
                    pending.listener.event(DataLoader.dataEvent,
                                           pending.sender,
                                           location,
                                           info);

                    return;
                }

                // Post symbolic parse event.
                if (pending.data == DocumentLoader.DOC_KEY) {
                    parsed = true;
                    App.getInstance().callSerially(DocumentLoader.PARSE_KEY,
                                                                       data,
                                                                       location,
                                                                       info,
                                                                       this);
                }

                if (parsed) {
                    return;
                }
            } else if (DocumentLoader.PARSE_KEY == code) {
                if (this.parseDocument(pending, info)) {
                    return;
                }
            }

        } catch (Throwable th) {
            // Failures in a listener or in parsing are logged and reported to the listener
            // through error().
            String message = th.getMessage();
            Logger.error("Loader", th);
            if (pending != null) {
                error(code, data, location, message);
            }
        }
    }

    /**
     * Handles an idoc error.
     *
     * @param data     the event recipient (an IdocLoader.PendingCall instance)
     * @param code    an event code, either <code>PARSE_KEY</code> or
     *                 <code>DataLoader.dataEvent</code>
     * @param location   the location (which originated the load request)
     * @param error      the error event data
     */
    public final void error(final Object code,
                            final Object data,
                            final Object location,
                            final String error) {
        PendingCall pending = (PendingCall) data;
        // The listener receives the caller's custom data (sender) instead of the PendingCall.
        // Requests without a listener are ignored.
        if (pending.listener != null) {
            pending.listener.error(code,
                                   pending.sender,
                                   location,
                                   error);
        }
    }

    /**
     * Parses the given record data or loads the feature array from an
     * initialized record store.
     *
     * @param previousReq the previously created call object
     * @param data        the loose symbolic data
     *
     * @return <code>true<code> if the data were handled
     * @throws IOException if an I/O error has occurred
     */
    private boolean parseDocument(final PendingCall previousReq,
                                  final Object data)
          throws IOException {
        // Only DOC_KEY requests are parsed here.
        if (previousReq.data != DocumentLoader.DOC_KEY) {
            return false;
        }

        byte[] content = (byte[]) data;
        InputStream input = new ByteArrayInputStream(content);
        try {
            // Parsing happens in the OverlayReader constructor, between startUpdate and
            // finishUpdate on the shared store.
            this.parser.store.startUpdate();
            OverlayReader reader;
            try {
                reader =
                new OverlayReader(this.context,
                                           this.parser.store,
                                           previousReq.code,
                                           previousReq.label,
                                           this.parser.settings,
                                           (ByteArrayInputStream) input);
            } finally {
                this.parser.store.finishUpdate();
            }
            // When the custom data is a String[][], rows 0 and 1 are appended as buttons to the
            // parsed table state.
            if (previousReq.sender instanceof String[][]) {
                // Add button state to look up table.
                String[][] param = (String[][]) previousReq.sender;
                PageBuilder.appendButtons(reader.tableState,
                                        param[0],
                                        param[1],
                                        true,
                                        App.getInstance().getResources());
            }

            // Without a listener, the parse result is only kept in the store.
            if (previousReq.listener == null) {
                return true;
            }

            LayerInfo appearance =
                reader.parsed ?
                reader.defaultStyle : null;
            // LOADED_KEY is sent before DOC_KEY, and only when the reader parsed a default style.
            if (appearance != null) {
                previousReq.listener.event(DocumentLoader.LOADED_KEY,
                                           previousReq.sender,
                                           previousReq.label,
                                           appearance);
            }

        	ResultListener callback =
                		previousReq.listener;
        	Object doneKey =
        			DocumentLoader.DOC_KEY;
        	Object result =
        			previousReq.sender;
        	String pageUrl = 
        			previousReq.label;
        	// Consumers read these by position: folder path, file name, name, description, min
        	// scale, max scale.
        	Object[] parts = {
        			reader.folderPath,
        			reader.fileName,
        			reader.name,
        			reader.description,
        			new Integer(reader.minScale),
        			new Integer(reader.maxScale),
        	};                                   
        			
        	callback.event(doneKey,
                           result,
                           pageUrl,
                           new ListView(reader.version,
                        			   reader.tableState,
                        			   reader.features,
                        			   parts,
                        			   false));
            AutomationProvider.getAutomation();
            new StringBuffer().append("idoc ").append(previousReq.label).toString();
        } finally {
            // The stream is closed even when parsing throws. An IOException then reaches event(),
            // which logs it.
            input.close();
        }
        
        return true;
    }

}
