/*
 * Turns a geodata dataset into a drawable, pickable map layer. The XML constructor resolves the
 * dataset, the info keys, the level settings and a chain of wrapping filter nodes. Before each
 * draw or pick, updateIterator derives an expanded query rectangle and a level of detail, then
 * builds a cursor or keeps the current one; lock guards the cursor, bounds and dirty state. draw,
 * pick, pickSingle and onCollect walk a cursor and finish with onAttach, which unhooks the filter
 * chain and drops the cursor so the next update builds a new one. Subclasses do the actual
 * painting in drawIterator.
 */
package unnamed;

/**
 * Base class for a drawable layer rendered from geodata.
 * Handles loading of datasets and performing pick/draw operations on them.
 */
public abstract class GeoLayerBase extends MapObject
{
    private static final Logger log = Logger.forName("prirotor.map.PriroTorLayer");
    /**
     * Monitor shared by openDataset, updateIterator, onAttach and both pick paths; Java monitors
     * are reentrant, so pick can call updateState while already holding it.
     */
    protected final Object lock = new Object();
    protected Dataset2 dataset = null;
    protected final GeoResources provider;
    private final String databaseName;
    private String datasetName = null;
    private String key = null;
    protected String className;
    private WrapperNode filter;
    /**
     * A value of -1 means no cap; computeLevel and onCollect clamp only when it is zero or more.
     */
    private int fixedMaxLevel = -1;
    /**
     * Multiplies world units per pixel before the level lookup in computeLevel.
     */
    private double resolutionFactor = 1.0;
    private boolean visible2 = true;
    /**
     * Passed to openIterator on asynchronous builds: updateIterator stores the listener in it, and
     * hide sets its value to false.
     */
    private final BooleanEvent renderParams = new BooleanEvent();
    protected BaseCursor iterator;
    /**
     * Lazily built field indices for values, filled on the first valueAt call; Short.MAX_VALUE
     * marks a name the class could not resolve.
     */
    private short[] infoIndices = null;
    /**
     * Once set, openDataset never retries and keeps throwing DataFormatException.
     */
    private boolean failed = false;
    private boolean highDensity = false;
    private boolean reversed = false;
    /**
     * Last query rectangle as min x, min y, max x, max y in dataset units; updateIterator compares
     * a new request with it to decide whether to rebuild.
     */
    private final int[] bounds = new int[4];
    public String sourcePath;

    /**
     * Reads the layer from XML; the dataset is resolved here, so a missing dataset fails
     * construction with SkipLayerException rather than failing later at draw time.
     */
    GeoLayerBase( XmlNode xml, GeoResources provider ) throws DataFormatException, ConfigException, SkipLayerException
    {
        super( xml );

        synchronous = false;
        // An empty database name is kept as is; only a non-empty one goes through xml.resolve.
        String dbName = xml.getStringOr("database","");
		if (dbName.length() > 0)
			dbName = xml.resolve(dbName);
        this.databaseName = dbName;
        String key = xml.getStringOr("key","");
        String name = xml.getStringOr("dataset", null);
        // The key defaults to an empty string and the dataset name may be null; the lookup uses
        // the provider parameter because the field is not yet assigned.
        dataset = provider.loader.getDataset(dbName, key, name);
        if ( dataset == null ) {
            throw new SkipLayerException("Dataset required by layer is not available!");
        }
        this.provider = provider;

		className = xml.getStringOr("className", null);
        // A layer with an empty name takes className, which may itself be null.
        if (this.name.equals(""))
            this.name = className;

        String infoAttr = xml.getStringOr("infoAttribute", "");
        // The single-attribute form uses the same string as category and attribute, and Info
        // children are then not read.
        if ( infoAttr.length() > 0 ) {
            Logger.forName("prirotor.map.PriroTorLayer").info("infoAttribute attribute in layer configuration is deprecated - consider using the Info element instead.");
            setKeys(new String[] { infoAttr }, new String[] { infoAttr });
        }
        else {
            XmlNode[] infoNodes = xml.getChildren("Info");
            readInfo(infoNodes);
        }

        resolutionFactor = xml.getDouble("resolutionFactor",resolutionFactor);
        // fixMaxLevel wins over fixedMaxLevel; if neither is given the cap stays at -1.
        fixedMaxLevel = xml.getInt("fixMaxLevel",xml.getInt("fixedMaxLevel",fixedMaxLevel));

        // Evaluate optional filters
        XmlNode[] filterNodes = xml.getAllChildren();
        // Each recognised child wraps the current this.filter as its inner node, so the chain is
        // built in document order and the last filter element ends up at the top.
        for (int i = 0; i < filterNodes.length; i++)
        {
            String s = filterNodes[i].getName3();
            if (s.equals("AttributeFilter"))
            {
                XmlNode n = filterNodes[i];
                String attribute = n.getStringOr("attribute", null);

                String op = n.getStringOr("op", null);
                int opcode;
                // op must be present; it is matched case-insensitively, and any other text raises
                // ConfigException.
                if (op.equalsIgnoreCase("EQ"))
                    opcode = 0;
                else if (op.equalsIgnoreCase("NEQ"))
                    opcode = 1;
                else if (op.equalsIgnoreCase("GT"))
                    opcode = 4;
                else if (op.equalsIgnoreCase("GTE"))
                    opcode = 5;
                else if (op.equalsIgnoreCase("LT"))
                    opcode = 2;
                else if (op.equalsIgnoreCase("LTE"))
                    opcode = 3;
                else if (op.equalsIgnoreCase("MATCH"))
                    opcode = 6;
                else if (op.equalsIgnoreCase("IN"))
                    opcode = 7;
                else if (op.equalsIgnoreCase("NIN"))
                    opcode = 8;
                else
                    throw new ConfigException("Unknown operator in attribute filter, " + op);

                // Scalar operators take value as one string; the others split it at the first
                // character of separator, so value "a b c" with the default space gives three
                // items.
                if (AttributeFilter.isScalarOperator(opcode))
                {
                    String value = n.getStringOr("value", null);

                    this.filter = new AttributeFilter(this.filter, attribute, opcode, value);
                }
                else
                {
                    String value = n.getStringOr("value", null);
                    String separator = n.getStringOr("separator", " ");

                    this.filter = new AttributeFilter(this.filter,
                                                      attribute, opcode,
                                                      StringUtil.split(value, separator.charAt(0)));
                }
            }
            else if (s.equals("RefToFilter"))
            {
                XmlNode n = filterNodes[i];
                this.filter = new AttributeRefCursor
                    (this.filter, n.getStringOr("attribute", null));
            }
            else if (s.equals("UniqueFilter"))
            {
                XmlNode n = filterNodes[i];
                // Without attributes the reference count range is 1 to 0x7fff, which is 32767.
                this.filter = new TileIterator
                    (this.filter,
                     n.getInt("minRefs", 1),
                     n.getInt("maxRefs", 0x7fff));
            }
            else if (s.equals("Picker"))
            {
                XmlNode n = filterNodes[i];
                double size[] = new double[] { n.getDouble("x",0.0), n.getDouble("y",0.0) };
                double distance = n.getDouble("radius",0.0);

                // The picker offsets and radius are given in world units and divided by the
                // dataset scales, truncating toward zero; x=55 with an x scale of 10 gives an
                // offset of 5. The radius uses the y scale.
                int offs[] = new int[]
                    { (int) (size[0] / dataset.getScale(0)), (int) (size[1] / dataset.getScale(1)), };
                this.filter = new PathMatcher
                    (this.filter, offs,
                     (int) (distance / dataset.getScale(1)), (byte) 0);
            }
        }
    }

    private final void readInfo( XmlNode[] infoNodes ) throws ConfigException
    {
        // The two arrays are index-aligned; with no Info children both are empty and setKeys gets
        // zero keys.
        String categories[] = new String[ infoNodes.length ];
        String attributes[] = new String[ infoNodes.length ];
        for (int i = 0; i < infoNodes.length; i++) {
            XmlNode node = infoNodes[i];
            String category = node.getStringOr("category", null);
            String attr = node.getStringOr("attribute", null);
            if ( category == null || attr == null )
                throw new ConfigException("Info-tag requires both category and attribute values.");
            categories[i] = category;
            attributes[i] = attr;
        }
        setKeys(categories, attributes);
    }

    /**
     * Leaves dataset, className and filter null; the dataset is loaded later by openDataset using
     * the names given to setDataset.
     */
    protected GeoLayerBase( String databaseName, GeoResources provider )
    {
        this.databaseName = databaseName;
        synchronous = false;
        this.provider = provider;
    }

    /**
     * Forcibly restrict the maximum view level that can be shown with this layer.
     * If the view is zoomed in further, the layer renders as if it was at this
     * maximum level instead.
     *
     * @param maxLevel the maximum view level where this layer will be shown
     */
    public final void setMaxLevel( int maxLevel ) {
        fixedMaxLevel = maxLevel;
    }

    /**
     * Does nothing once a dataset is loaded. After an IllegalArgumentException the layer is marked
     * failed, and every later call throws DataFormatException without retrying.
     */
    protected final void openDataset() throws DataFormatException
    {
        if (dataset != null)
            return;
        if (failed)
            throw new DataFormatException("Dataset not open " + name);

        try {
            // datasetName and key come from setDataset and stay null if it was never called.
            Dataset database = provider.loadResource(databaseName, "");
            synchronized ( lock ) {
                dataset = provider.loader.getDatasetOf(database, key, datasetName);
            }
        }
        catch ( IllegalArgumentException e ) {
            // Only IllegalArgumentException marks the layer failed, and it is rethrown as is
            // rather than as DataFormatException.
            failed = true;
            throw e;
        }
    }

    private void mapToDisplay( int x, int y, int out[] )
    {
        // The pixel is written into out and projection.unproject overwrites it in place, giving
        // the point in the coordinates the pick filters compare against.
        out[0] = x;
        out[1] = y;
        projection.unproject(out, out);
    }

    public final boolean acceptsListener( ResultListener listener )
    {
        // Builds without filters and never synchronously; returns true once the cursor has
        // finished loading, and also when the resolution is out of range and there is no cursor at
        // all.
        updateIterator(false, projection, listener, false, false);
        return !dirty;
    }

    public void updateState( boolean reverse, ResultListener callback )
    {
        // Same as acceptsListener but applies the filter chain and builds synchronously only when
        // the synchronous flag is set, which both constructors clear.
        updateIterator(reverse, projection, callback, true, synchronous);
    }

    private void updateIterator(boolean reverse, Projection2 view, ResultListener listener, boolean useFilter, boolean forceSync)
    {
        boolean oldFilterType;

        synchronized (lock)
        {
            int resolution = view.getResolution();
            // Outside the half-open range from minScale to maxScale the layer is not ready, so
            // pick and pickSingle return nothing and draw has no cursor.
            if (resolution < minScale || resolution >= maxScale) {
                ready = false;
                dirty = false;
                iterator = null;
                return;
            }

            boolean refresh = true;

            // True when the current cursor is the top of the filter chain, meaning the last build
            // applied filters.
            oldFilterType = (filter == iterator);

            // All three empty branches leave refresh true and fall through to a full rebuild.
            if (iterator == null) {
                // Don't have it at all
            }
            else if (this.dirty) {
                // Still loading
            }
            else if (reverse != this.reversed && highDensity) {
                // Drawing direction changed on a high-density layer
            }
            else
            {
                int reqBounds[] = new int[4];
                expandArea(view, reqBounds);
                // With unchanged bounds refresh stays true unless computeLevel returns 0; with
                // changed bounds it stays true.
                if (    reqBounds[0] == bounds[0] && reqBounds[1] == bounds[1]
                     && reqBounds[2] == bounds[2] && reqBounds[3] == bounds[3] ) {
                        refresh = this.computeLevel(view) != 0;
                }

                if (!refresh) {
                    // When nothing needs refreshing, the old cursor is kept if there is no filter
                    // or the filter use matches the last build; the XOR is true only when one
                    // build applied filters and the other did not.
                    if (this.filter == null || !(useFilter ^ oldFilterType))
                        return;
                }
            }

            this.reversed = reverse;
            ready = true;
            // If opening fails, ready stays true with no cursor, and the next call tries again
            // through openDataset.
            if (dataset == null)
            {
                try {
                    openDataset();
                }
                catch (DataFormatException e)
                {
                    this.iterator = null;
                    this.dirty = false;
                    log.log("Failed to initialize layer " + name, e);
                    return;
                }
            }

            // bounds is updated before the build, so after a build failure it still holds the new
            // rectangle.
            expandArea(view, bounds);

            int min[] = new int[] { bounds[0], bounds[1] };
            int max[] = new int[] { bounds[2], bounds[3] };

            BaseCursor newIterator;

            int level = computeLevel(view);

            try {
                // Below the dataset's range limit, each span shifted right by level must stay
                // within 200000; level 2 with a span of 1,000,000 gives 250,000 and is rejected.
                if ( min[0] > max[0] || min[1] > max[1] ) throw new DataFormatException("Invalid area!");
                if ( level < this.dataset.getRangeLimit() ) {
                    if ( ((max[0] - min[0]) >> level) > 200000 || ((max[1] - min[1]) >> level) > 200000 )
                        throw new DataFormatException("Invalid area!");
                }
                if (reversed)
                    this.dataset.setPinned(true);

                // Synchronous builds block in getIterator; otherwise openIterator gets
                // renderParams carrying the listener.
                if (forceSync)
                    newIterator = this.dataset.getIterator(className, min, max, level);
                else {
                    renderParams.listener = listener;
                    newIterator = this.dataset.openIterator(className, min, max, level, renderParams);
                }
                // A cursor that is not at or before the requested level marks the layer dirty, and
                // a dirty layer is always rebuilt on the next update.
                this.dirty = ! newIterator.isAtOrBefore(level);

                // When filters are used, the returned cursor is the top of the chain, which is
                // what makes oldFilterType true on the next call.
                if ( useFilter )
                    newIterator = applyFilter(newIterator);
                this.iterator = newIterator;
            }
            catch (DataFormatException e)
            {
                iterator = null;
                dirty = false;
                log.log("PrepareIterator", e );
            }

            // Always unpinned afterwards, including after a DataFormatException caught above, so pinning
            // lasts only for the build.
            this.dataset.setPinned(false);
        }
    }

    /**
     * Computes display area bounds in object space.
     * This algorithm attempts to account for objects that stick out outside the visible area
     * by appropriately expanding the bounds used to look for those objects.
     *
     * @param view  display area to calculate
     * @param out   integer array with size >= 4 that will contain the result.
     */
    private final void expandArea( Projection2 view, int[] out ) {
        // Get display area in real coordinates
        view.getViewport( out );
        // out now holds the visible rectangle; the clamping below only ever shrinks it.
        view.projectBounds( out );

        // Adjust display area if objects may hang outwards
        if ( view.tilt < 90 ) {
            // We may have objects that hang outwards. Extend the query area a bit.
            int centerX = (int) (projection.originX / dataset.getScale(0));
            // Uses the projection field rather than view. An origin y of 3000 with a y scale of 10
            // gives a center y of 300.
            int centerY = (int) (projection.originY / dataset.getScale(1));
            int rangeSy = (int) ((projection.scaleX / dataset.getScale(1)) * horizonFactor);
            // The y half-span is scaleX over the dataset y scale times horizonFactor; the x
            // half-span scales it by scaleY over scaleX, so equal scales give a square box around
            // the center.
            int rangeSx = (int) (rangeSy * projection.scaleY / projection.scaleX);

            out[0] = Math.max( out[0], centerX - rangeSx );
            out[1] = Math.max( out[1], centerY - rangeSy );
            out[2] = Math.min( out[2], centerX + rangeSx );
            out[3] = Math.min( out[3], centerY + rangeSy );

            // If area is outside the possible object area, make it a single point.
            if ( out[0] > out[2] ) { out[2] = out[0]; }
            // Each axis is handled on its own, so only a collapsed axis becomes a single value.
            if ( out[1] > out[3] ) { out[3] = out[1]; }
        }
    }

    private final int computeLevel( Projection2 view ) {
        // Compute appropriate (lod) level for rendering
        double level = view.scaleX;
        // Level input is world units per pixel times the factor; scaleX 2000 over height 400 gives
        // 5, or 7.5 on a reversed high-density layer where the factor rises from 1.0 to 1.5.
        double factor = resolutionFactor;
        if (highDensity && reversed)
            factor += 0.5;

        level = factor * level / view.getHeight();
        int l = dataset.getLevelForScale(level);

        // The cap applies after the dataset lookup, so zooming in past it reuses the capped level.
        if ((fixedMaxLevel >= 0) && (l > fixedMaxLevel))
            l = fixedMaxLevel;

        return l;
    }

    private BaseCursor applyFilter( BaseCursor it ) throws DataFormatException
    {
        if (filter == null)
            return it;

        // Walks down from the top while the inner node allows splitting and puts the cursor in
        // place of the first inner link that is null or does not; the same chain objects are
        // reused on every build and onAttach undoes this link.
        WrapperNode p = filter;
        while (p.inner != null && p.inner.allowsSplit())
            p = (WrapperNode) p.inner;
        p.inner = it;
        filter.unwrapAndClose();
        return filter;
    }

    /**
     * Converts dataset coordinates to world coordinates using the dataset scales.
     */
    public final void toCoordinates( int coord[], double out[] )
    {
        // Requires a loaded dataset. Coordinates (3, 4) with scales 10 and 20 give (30, 80).
        double scaleX = dataset.getScale( 0 );
        double scaleY = dataset.getScale( 1 );
        out[0] = coord[ 0 ] * scaleX;
        out[1] = coord[ 1 ] * scaleY;
    }

    public final boolean hasContent()
    {
        // Only hide clears this flag; nothing here sets it back.
        return visible2;
    }

    public final void hide()
    {
        visible2 = false;
        // Also reaches asynchronous builds through renderParams.
        renderParams.value = new Boolean(false);
    }

    /**
     * Set the entire filter chain. The chain consists of WrapperNodes, each of which transforms
     * the incoming object stream.
     * 
     * @param chain Filter chain to apply, or null
     */
    public final void setFilter( WrapperNode chain )
    {
        this.filter = chain;
    }

    /**
     * Returns the current top of the filter chain, or null if no filters are used.
     *
     * @return Topmost node, the one which takes in unfiltered stream.
     */
    public final WrapperNode getFilter() {
        return filter;
    }

    /**
     * Detaches the filter chain from the current iterator and drops the iterator.
     */
    public final void onAttach()
    {
        synchronized (lock)
        {
            // Same walk as applyFilter, so the link cleared is the one that holds the cursor;
            // dropping the iterator forces the next update to rebuild.
            WrapperNode p = filter;
            if (filter != null)
                while (p.inner != null && p.inner.allowsSplit())
                    p = (WrapperNode) p.inner;
            if (p != null)
                p.inner = null;
            iterator = null;
        }
    }

    public final void draw( GraphicsPainter g )
    {
        // Without a cursor nothing is drawn and onAttach is not called.
        if ( iterator == null )
            return;
        try {
            drawIterator(g, iterator);
        }
        catch (DataFormatException e)
        {
            log.log("draw", e );
        }
        finally
        {
            // Runs even after an exception, so the cursor never outlives one draw.
            onAttach();
        }
    }

    public abstract void drawIterator( GraphicsPainter g, BaseCursor it ) throws DataFormatException;

    /**
     * Gets the underlying dataset, opening it first if necessary.
     *
     * @return dataset, or null.
     */
    public final Dataset2 getDataset()
        throws DataFormatException
    {
        if (dataset == null)
            openDataset();
        return dataset;
    }

    public final void setClassName(String name)
    {
        this.className = name;
    }

    public final void onCollect( ObjectList result )
    {
        if (dataset == null) {
            try {
                openDataset();
            }
            catch (DataFormatException e) {
                log.log("Failed to initialize layer " + name, e);
                return;
            }
        }

        // Covers the whole index range, with max widened by one on each axis; this path does not
        // take lock.
        int[] min = dataset.getMinIndex();
        int[] max = dataset.getMaxIndex();
        max[0] += 1;
        max[1] += 1;
        // The level comes from getClassSize and is clamped by the same cap as computeLevel.
        int level = dataset.getClassSize(className);
        if ((fixedMaxLevel >= 0) && (level > fixedMaxLevel))
            level = fixedMaxLevel;
        try {
            BaseCursor iter = dataset.openIterator(className, min, max, level, null);
            // Filters are always applied here, whatever the last updateIterator build did.
            iter = applyFilter(iter);
            Projection obj = iter.getEntry();
            // getEntry supplies the object that moveTo fills; a fresh entry is fetched after each
            // add, so the list never holds the same object twice.
            while (iter.moveTo( obj ))
            {
                result.add(obj);
                obj = iter.getEntry();
            }
        }catch (DataFormatException e)
        {
            log.log("No iterator", e);
        }
        onAttach();
    }

    private Object pickSingle(int root_x, int root_y)
    {
        // Needs both the pickable flag and a layer whose last update found the resolution in
        // range.
        if (!(pickable && ready))
            return null;

        int min[] = new int[2];
        int max[] = new int[2];

        synchronized (lock)
        {
            updateState(false, null);
            if (iterator == null)
                return null;

            // A 20-pixel box around the point; min (100, 200) and max (140, 260) give center (120,
            // 230) and range max(20, 30) = 30.
            mapToDisplay(root_x - 10, root_y - 10, min);
            mapToDisplay(root_x + 10, root_y + 10, max);

            int offsetpos[] = new int[] { (min[0] + max[0]) / 2, (min[1] + max[1]) / 2 };
            int range = Math.max((max[0] - min[0]) / 2, (max[1] - min[1]) / 2);

            PathMatcher m = new PathMatcher(iterator, offsetpos, range, true, true);
            Projection obj = m.inner.getEntry();
            try {
                // Returns only the first match, and the finally block detaches the cursor either
                // way.
                return m.moveTo(obj) ? obj : null;
            }
            catch (DataFormatException e)
            {
                log.log("pickSingle", e);
                return null;
            }
            finally
            {
                onAttach();
            }
        }
    }

    public final void pick( int root_x, int root_y, int width_px, int height_px, ObjectList out )
    {
        if (!(pickable && ready))
            return;

        int min[] = new int[2];
        int max[] = new int[2];
        int offsetpos[] = new int[2];
        int temp[] = new int[2];

        synchronized (lock)
        {
            updateState(false, null);
            if (iterator == null)
                return;

            // Integer halves; a width of 41 gives 20.
            int half_w = width_px / 2;
            int half_h = height_px / 2;

            // All four corners are unprojected and merged into one bounding box, because the
            // projection may rotate or tilt the screen rectangle.
            mapToDisplay(root_x - half_w, root_y - half_h, min);
            max[0] = min[0];
            max[1] = min[1];

            mapToDisplay(root_x - half_w, root_y + half_h, temp);
            min[0] = Math.min(min[0], temp[0]);
            min[1] = Math.min(min[1], temp[1]);
            max[0] = Math.max(max[0], temp[0]);
            max[1] = Math.max(max[1], temp[1]);

            mapToDisplay(root_x + half_w, root_y - half_h, temp);
            min[0] = Math.min(min[0], temp[0]);
            min[1] = Math.min(min[1], temp[1]);
            max[0] = Math.max(max[0], temp[0]);
            max[1] = Math.max(max[1], temp[1]);

            mapToDisplay(root_x + half_w, root_y + half_h, temp);
            min[0] = Math.min(min[0], temp[0]);
            min[1] = Math.min(min[1], temp[1]);
            max[0] = Math.max(max[0], temp[0]);
            max[1] = Math.max(max[1], temp[1]);

            mapToDisplay(root_x, root_y, offsetpos); /* The center */
            int range = Math.max((max[0] - min[0]) / 2, (max[1] - min[1]) / 2);
            PathMatcher m = new PathMatcher(this.iterator, offsetpos, range);

            Projection obj = m.inner.getEntry();
            try
            {
                // The matcher is advanced once before moveTo starts returning matches.
                m.next();
                while (m.moveTo(obj))
                {
                    out.add(obj);
                    obj = m.inner.getEntry();
                }
            }
            catch (DataFormatException e)
            {
                log.log("pickMultiple", e);
            }
        }
        // Runs after the lock is released; the early return for a missing cursor skips it.
        onAttach();
    }

    public void setDataset( String datasetName, String key )
    {
        // Affects only a later openDataset; an already loaded dataset and the failed flag are left
        // as they are.
        this.datasetName = datasetName;
        this.key = key;
    }

    protected final String valueAt( int field, int x, int y )
    {
        boolean oldPickable = pickable;

        // Forces picking on for this lookup so non-pickable layers can still answer; the layer
        // must still be ready.
        pickable = true;
        DataObject obj = (DataObject) pickSingle(x, y);
        pickable = oldPickable;

        if (obj == null)
            return null;

        // The cache is built once and never rebuilt, so later changes to values or className are
        // not reflected. field indexes into values.
        if ( infoIndices == null ) {
            infoIndices = new short[ values.length ];
            for ( int i = 0; i < infoIndices.length; ++i ) {
                TypeDescriptor cls = dataset.getClassByName( className );
                try {
                    infoIndices[i] = cls.indexOfField( values[i] );
                }
                catch ( IllegalArgumentException ex ) {
                    infoIndices[i] = Short.MAX_VALUE;
                    log.log("getInfoAttribute", ex);
                }
            }
        }

        return obj.getAttributeText(infoIndices[field]);
    }

    public final void setHighDensity()
    {
        // There is no way to turn this off; it changes both rebuild decisions and the level
        // factor.
        highDensity = true;
    }

    public final boolean isHighDensity()
    {
        return highDensity;
    }

    protected final boolean isReversed()
    {
        return reversed;
    }

    protected final void clearRenderState()
    {
        // Clears renderParams, the object shared with asynchronous cursor builds.
        renderParams.clear( );
    }

    public final double getZoomFactor()
    {
        // Returns the dataset's x scale; getSizeFactor returns its y scale. Both need a loaded
        // dataset.
        return dataset.getScale( 0 );
    }

    public final double getSizeFactor()
    {
        return dataset.getScale( 1 );
    }
}
