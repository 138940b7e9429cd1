/*
 * Assembles a world map from a GeoDatabase. createProjection builds a GeoMap with a fixed unit
 * scale and length unit. applyProjection sets that map's zoom range, center, zoom percent and
 * color, and rejects any map whose length unit differs from the one createProjection uses. The
 * inherited createAndApply calls createProjection and then applyProjection. populateWorld is a
 * separate public call that fills a given map with layers, added through map.addOverlay in the
 * order written. Every layer built there, except the route layer, gets the lookupTable passed to
 * the constructor; the Base1SDb layers share the scale field, and the static showOutline flag is
 * read when the red road overlays are built.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;

/**
 * Builds the world map layers and its projection.
 */
public final class WorldMapBuilder extends ProjectionSetup {

    /**
     * Unit scale passed to the created map.
     */
    private static final long UNIT_SCALE = (1L << 32) / 100000;


    /**
     * A LookupTable passed to every layer.
     */
    private final LookupTable lookupTable;

    /**
     * Scale of the Base1SDb layers.
     */
    private long scale = 3L << 32;

    /**
     * Passed to the sticky flag of the red road overlays.
     */
    public static boolean showOutline = true;

    /**
     * Creates a world map builder with the given <code>LookupTable</code>
     */
    public WorldMapBuilder(final LookupTable lookupTable) {
        // Kept final and passed unchanged to each ShapeLayer, PathOverlay, MapImageRequest,
        // SymbolLayer and LabelRenderer built in populateWorld and addLandUseLayer.
        this.lookupTable = lookupTable;
    }

    /**
     * Creates the map, using degrees as length unit.
     *
     * @return new map (unmodified).
     */
    protected final GeoMap createProjection() {
        // UNIT_SCALE is (1L << 32) / 100000 in long integer division: 4294967296 / 100000 = 42949,
        // with the fraction dropped. The second argument, 111111111, is the exact value
        // applyProjection demands in map.lengthUnit, so the two numbers must change together.
        return new GeoMap(UNIT_SCALE, 111111111);
    }

    /**
     * Adds the world map layers, the labels and the route layer to the map.
     *
     * @param database map database to read the layer data from
     * @param map      map to add the layers to
     */
    public final void populateWorld(final GeoDatabase database, final GeoMap map) {
        // Create fonts
        Font font12 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // All four fonts use the proportional face: font12 and bigfont12 are SIZE_MEDIUM, plain
        // and bold; font16 and bigfont16 are SIZE_SMALL, plain and italic.
        Font bigfont12 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font font16 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font bigfont16 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        // The leading slash makes the path relative to the class path root.
        // Class.getResourceAsStream returns null when the resource is absent, and that value goes
        // to FontTable as is.
        InputStream fontStream = getClass().getResourceAsStream("/res/futural.jhf");
        FontTable futural = new FontTable("futural", fontStream);
        // futural is the font for the Transportation0 road-name, OtherRoad and Ferry labels below,
        // and both setNarrow calls run before any of those labels is created.
        futural.setNarrowV();
        futural.setNarrowH();

        // Attribute keys and values
        String[] admin = new String[]{"country"};
        // Each key array pairs position by position with its value array, and the pair goes to
        // setKeysAndValues: admin with adminVal on AdmArea layers, city with cityVal on
        // BuiltUpArea layers, road with roadVal on road overlays. The same array instances are
        // shared by several layers.
        String[] adminVal = new String[]{"COUNTRY"};
        String[] city = new String[]{"city"};
        String[] cityVal = new String[]{"NAME"};
        String[] road = new String[]{"street"};
        String[] roadVal = new String[]{"NAME"};

        // Insert world map overlays
        Component overlay;
        // The Component-typed local overlay is reassigned for each new layer, as are land, lake,
        // waytry, way2 and label. Each block therefore works on the layer it has just built.
        ShapeLayer land = new ShapeLayer(database, "WorldBase0", "Land", lookupTable, 0xEBEBDC);
        overlay = land;
        // The WorldBase0 land layer gets draw mode 1; the WorldBase1 land layer below gets 0.
        land.getData().setDrawMode((byte) 1);
        overlay.setMaxWidth(20000000);
        map.addOverlay(overlay);

        ShapeLayer lake = new ShapeLayer(database, "WorldBase0", "Lake", lookupTable, 0xA5C3D7);
        overlay = lake;
        overlay.setMaxWidth(20000000);
        map.addOverlay(overlay);

        PathOverlay border = new PathOverlay(database, "WorldBase0", "Border", lookupTable, 1, 0xF5B4B4);
        border.setPriority(500000);
        overlay = border;
        overlay.setMaxWidth(20000000);
        map.addOverlay(overlay);

        // Unlike the WorldBase0 layers, this one sets priority 20000000, scale 1L << 30
        // (1073741824, a quarter of 1L << 32) and max zoom 3 instead of a max width.
        land = new ShapeLayer(database, "WorldBase1", "Land", lookupTable, 0xEBEBDC);
        overlay = land;
        land.getData().setDrawMode((byte) 0);
        overlay.setPriority(20000000);
        land.setScale(1L << 30);
        land.setMaxZoom(3);
        map.addOverlay(overlay);

        MapImageRequest builtUpPoints = new MapImageRequest(database, "WorldBase1", "BuiltUpPoint", lookupTable);
        builtUpPoints.setMarkerSize(5);
        builtUpPoints.setColor(0xE1E1C8);
        builtUpPoints.setPriority(20000000);
        builtUpPoints.setScale(1L << 30);
        map.addOverlay(builtUpPoints);

        // Labels the same WorldBase1 BuiltUpPoint features as the marker layer above, with the
        // same priority and scale, but with max width 100000000, five times the 20000000 of the
        // WorldBase0 layers.
        LabelRenderer label = new LabelRenderer(database, "WorldBase1", "BuiltUpPoint", lookupTable, "name",
                0, font16);
        label.setPriority(20000000);
        label.setMaxWidth(100000000);
        label.setScale(1L << 30);
        map.addOverlay(label);


        // Every Base0 area layer below sets max zoom 0 and max width 20000. Only AdmArea and
        // BuiltUpArea also get key/value pairs.
        ShapeLayer me = new ShapeLayer(database, "Base0", "AdmArea", lookupTable, 0xEBEBDC);
        land = me;
        land.setMaxZoom(0);
        land.setMaxWidth(20000);
        land.setKeysAndValues(admin, adminVal);
        map.addOverlay(land);

        ShapeLayer wood = new ShapeLayer(database, "Base0", "Woodland", lookupTable, 0xD7E6C3);
        land = wood;
        // Woodland is both hidden and disabled, as are the CityMap Building layer and the Base1SDb
        // Woodland layer.
        land.setVisible(false);
        land.disable();
        land.setMaxZoom(0);
        land.setMaxWidth(20000);
        map.addOverlay(land);

        ShapeLayer urban = new ShapeLayer(database, "Base0", "BuiltUpArea", lookupTable, 0xE1E1C8);
        land = urban;
        land.setMaxZoom(0);
        land.setMaxWidth(20000);
        land.setKeysAndValues(city, cityVal);
        map.addOverlay(land);

        me = new ShapeLayer(database, "Base0", "OtherPark", lookupTable, 0xB9DCAF);
        land = me;
        land.setMaxZoom(0);
        land.setMaxWidth(20000);
        map.addOverlay(land);

        me = new ShapeLayer(database, "Base0", "OtherLandUse", lookupTable, 0xD7D7D7);
        land = me;
        land.setMaxZoom(0);
        land.setMaxWidth(20000);
        map.addOverlay(land);

        ShapeLayer lake0 = new ShapeLayer(database, "Base0", "Water", lookupTable, 0xA5C3D7);
        land = lake0;
        land.setMaxZoom(0);
        land.setMaxWidth(20000);
        map.addOverlay(land);

        // The CityMap Building layer uses max width 8000, below the 20000 of the Base0 area
        // layers.
        ShapeLayer building = new ShapeLayer(database, "CityMap", "Building", lookupTable, 0xC8C8C8);
        building.setVisible(false);
        building.disable();
        land = building;
        land.setMaxZoom(0);
        land.setMaxWidth(8000);
        land.setColorFor("BUILDCLASS");
        land.pickOne(2, 0xE6D7AA);
        map.addOverlay(land);

        PathOverlay waytry = new PathOverlay(database, "Base0", "Water", lookupTable, 1, 0x96A0C8);
        waytry.setMaxZoom(0);
        waytry.setMaxWidth(6000);
        // The filter chain is built from the inside out: ringLinks has a null parent, simpleLinks
        // wraps it, and a TileLevelIterator wraps simpleLinks before becoming the filter of this
        // disabled Water path overlay.
        LinkRefReader ringLinks = new LinkRefReader(null, "rings");
        LinkRefReader simpleLinks = new LinkRefReader(ringLinks, "links");
        waytry.setFilter(new TileLevelIterator(simpleLinks));
        waytry.disable();
        map.addOverlay(waytry);

        waytry = new PathOverlay(database, "Base0", "River", lookupTable, 1, 0xA5C3D7);
        overlay = waytry;
        waytry.setMaxZoom(0);
        overlay.setMaxWidth(20000);
        map.addOverlay(overlay);

        waytry = new PathOverlay(database, "Base0", "RegionBorder", lookupTable, 1, 0xF5B4B4);
        overlay = waytry;
        waytry.setMaxZoom(0);
        overlay.setMaxWidth(20000);
        map.addOverlay(overlay);

        waytry = new PathOverlay(database, "Base0", "CountryBorder", lookupTable, 4, 0xF5B4B4);
        overlay = waytry;
        waytry.setMaxZoom(0);
        overlay.setMaxWidth(20000);
        map.addOverlay(overlay);

        // Each Base1SDb layer uses priority 20000, max width 500000 and the scale field, which
        // starts at 3L << 32 = 12884901888.
        land = new ShapeLayer(database, "Base1SDb", "AdmArea", lookupTable, 0xEBEBDC);
        overlay = land;
        overlay.setPriority(20000);
        overlay.setMaxWidth(500000);
        land.setScale(scale);
        land.setKeysAndValues(admin, adminVal);
        map.addOverlay(overlay);

        land = new ShapeLayer(database, "Base1SDb", "Woodland", lookupTable, 0xD7E6C3);
        overlay = land;
        land.setVisible(false);
        overlay.disable();
        overlay.setPriority(20000);
        overlay.setMaxWidth(500000);
        land.setScale(scale);
        map.addOverlay(overlay);

        land = new ShapeLayer(database, "Base1SDb", "BuiltUpArea", lookupTable, 0xE1E1C8);
        overlay = land;
        overlay.setPriority(20000);
        overlay.setMaxWidth(500000);
        land.setScale(scale);
        land.setKeysAndValues(city, cityVal);
        map.addOverlay(overlay);

        land = new ShapeLayer(database, "Base1SDb", "OtherPark", lookupTable, 0xB9DCAF);
        overlay = land;
        overlay.setPriority(20000);
        overlay.setMaxWidth(500000);
        land.setScale(scale);
        map.addOverlay(overlay);

        land = new ShapeLayer(database, "Base1SDb", "OtherLandUse", lookupTable, 0xD7D7D7);
        overlay = land;
        overlay.setPriority(20000);
        overlay.setMaxWidth(500000);
        land.setScale(scale);
        map.addOverlay(overlay);

        lake = new ShapeLayer(database, "Base1SDb", "Water", lookupTable, 0xA5C3D7);
        overlay = lake;
        overlay.setPriority(20000);
        overlay.setMaxWidth(500000);
        lake.setScale(scale);
        map.addOverlay(overlay);

        waytry = new PathOverlay(database, "Base1SDb", "River", lookupTable, 1, 0xA5C3D7);
        overlay = waytry;
        overlay.setPriority(20000);
        overlay.setMaxWidth(500000);
        waytry.setScale(scale);
        map.addOverlay(overlay);


        waytry = new PathOverlay(database, "Base1SDb", "RegionBorder", lookupTable, 1, 0xF5B4B4);
        overlay = waytry;
        overlay.setPriority(20000);
        overlay.setMaxWidth(500000);
        waytry.setScale(scale);
        map.addOverlay(overlay);

        waytry = new PathOverlay(database, "Base1SDb", "CountryBorder", lookupTable, 4, 0xF5B4B4);
        overlay = waytry;
        overlay.setPriority(20000);
        overlay.setMaxWidth(500000);
        waytry.setScale(scale);
        map.addOverlay(overlay);


        // The Transportation0 Ferry and Railway overlays are disabled and use scale 1L << 30 with
        // max width 40000. OtherRoad uses 1L << 31 = 2147483648 with max width 12000.
        waytry = new PathOverlay(database, "Transportation0", "Ferry", lookupTable, 1, 0x64A0C8);
        overlay = waytry;
        waytry.setScale(1L << 30);
        overlay.setMaxWidth(40000);
        overlay.disable();
        map.addOverlay(overlay);

        waytry = new PathOverlay(database, "Transportation0", "Railway", lookupTable, 1, 0x646464);
        overlay = waytry;
        waytry.setScale(1L << 30);
        overlay.setMaxWidth(40000);
        overlay.disable();
        map.addOverlay(overlay);

        PathOverlay way3 = new PathOverlay(database, "Transportation0", "OtherRoad", lookupTable, 1, 0xf0f0f0);
        overlay = way3;
        way3.setScale(1L << 31);
        overlay.setMaxWidth(12000);
        overlay.setKeysAndValues(road, roadVal);
        overlay.disable();
        map.addOverlay(overlay);

        PathOverlay way2 = new PathOverlay(database, "Transportation0", "Road", lookupTable, 9, 0xFFFFFF);
        // The FUNC_CLASS index comes from the Road type of this overlay's data. It is reused by
        // every later CategoryFilter on Transportation0 roads, including the road-name label
        // filter.
        short functionalClassAttr = way2.getData().findType("Road").getAttributeIndex("FUNC_CLASS");
        // The three Road overlays split FUNC_CLASS values 0 to 7 by which values each filter
        // leaves unset. This one leaves 5, 6 and 7 and draws white; the next leaves 2, 3 and 4
        // with 0xDCDC64; the third leaves 0 and 1 with 0xEBC84B. These are the colors
        // setRoadClasses gives the same classes.
        CategoryFilter filter = new CategoryFilter(functionalClassAttr);
        filter.setCategory((short) 0, false);
        filter.setCategory((short) 1, false);
        filter.setCategory((short) 2, false);
        filter.setCategory((short) 3, false);
        filter.setCategory((short) 4, false);
        way2.setFilter(filter);
        way2.setMaxZoom(0);
        way2.setMaxWidth(6000);
        way2.setKeysAndValues(road, roadVal);
        map.addOverlay(way2);

        way2 = new PathOverlay(database, "Transportation0", "Road", lookupTable, 11, 0xDCDC64);
        filter = new CategoryFilter(functionalClassAttr);
        filter.setCategory((short) 0, false);
        filter.setCategory((short) 1, false);
        filter.setCategory((short) 5, false);
        filter.setCategory((short) 6, false);
        filter.setCategory((short) 7, false);
        way2.setFilter(filter);
        way2.setMaxZoom(0);
        way2.setMaxWidth(6000);
        way2.setKeysAndValues(road, roadVal);
        map.addOverlay(way2);

        way2 = new PathOverlay(database, "Transportation0", "Road", lookupTable, 11, 0xEBC84B);
        filter = new CategoryFilter(functionalClassAttr);
        filter.setCategory((short) 2, false);
        filter.setCategory((short) 3, false);
        filter.setCategory((short) 4, false);
        filter.setCategory((short) 5, false);
        filter.setCategory((short) 6, false);
        filter.setCategory((short) 7, false);
        way2.setFilter(filter);
        way2.setMaxZoom(0);
        way2.setMaxWidth(6000);
        way2.setKeysAndValues(road, roadVal);
        map.addOverlay(way2);

        // This red overlay has max zoom 1, priority 6000 and max width 40000. setRoadClasses(5, 5,
        // 5) gives classes 0 to 4 the value 5 and classes 5 to 7 the value 1.
        way2 = new PathOverlay(database, "Transportation0", "Road", lookupTable, 1, 0xff0000);
        way2.setMaxZoom(1);
        setRoadClasses(way2, 5, 5, 5);
        way2.setScale(1L << 30);
        way2.setPriority(6000);
        way2.setMaxWidth(40000);
        way2.setKeysAndValues(road, roadVal);
        // showOutline is copied here as a boolean value, so changing the static flag after
        // populateWorld has run leaves the overlays already added unchanged.
        way2.setSticky(showOutline);
        map.addOverlay(way2);

        PathOverlay ferry = new PathOverlay(database, "T1SD", "Ferry", lookupTable, 1, 0x64A0C8);
        overlay = ferry;
        ferry.setScale(1L << 33);
        overlay.setPriority(40000);
        overlay.setMaxWidth(100000);
        map.addOverlay(overlay);

        PathOverlay railway = new PathOverlay(database, "T1SD", "Railway", lookupTable, 1, 0x646464);
        overlay = railway;
        railway.setScale(1L << 33);
        overlay.setPriority(40000);
        overlay.setMaxWidth(200000);
        map.addOverlay(overlay);

        // With (3, 2, 1), classes 0 to 2 get 3, class 3 gets 2, and classes 4 to 7 get 1. The
        // scale 7L << 30 = 7516192768 lies between 1L << 32 and 1L << 33.
        way2 = new PathOverlay(database, "T1SD", "Road", lookupTable, 1, 0xff0000);
        way2.setScale(7L << 30);
        setRoadClasses(way2, 3, 2, 1);
        way2.setPriority(40000);
        way2.setMaxWidth(200000);
        way2.setKeysAndValues(road, roadVal);
        way2.setSticky(showOutline);
        map.addOverlay(way2);

        // setRoadClasses(1, 1, 1) gives all eight classes the value 1. Of the red road overlays,
        // only this one sets neither a sticky flag nor key/value pairs.
        way2 = new PathOverlay(database, "Transportation2", "Road", lookupTable, 1, 0xff0000);
        setRoadClasses(way2, 1, 1, 1);
        way2.setScale(1L << 33);
        way2.setPriority(200000);
        way2.setMaxWidth(20000000);
        map.addOverlay(way2);

        // WorldBase0 BuiltUpPoint features get both this symbol layer and the bold label layer
        // below, each with priority 500000 and max width 20000000.
        SymbolLayer symbolLayer = new SymbolLayer(database, "WorldBase0", "BuiltUpPoint", lookupTable);
        symbolLayer.setMarkerSize(8);
        symbolLayer.setColor(0xe1e1c8);
        symbolLayer.setPriority(500000);
        symbolLayer.setMaxWidth(20000000);
        map.addOverlay(symbolLayer);

        // Insert labels
        label = new LabelRenderer(database, "WorldBase0", "BuiltUpPoint", lookupTable, "name",
                0, bigfont12);
        label.setPriority(500000);
        label.setMaxWidth(20000000);
        map.addOverlay(label);

        // Add the route layer
        RouteLayer routeLayer = new RouteLayer(0xD21D61, map);
        App.getInstance().getStorage().putImage("i:pinlime.png", routeLayer, "i:pinlime.png");
        App.getInstance().getStorage().putImage("i:pinred.png", routeLayer, "i:pinred.png");
        routeLayer.setVisible(true);
        map.addOverlay(routeLayer);

        routeLayer.setSpeed(100000);

        // The Base0 label layers all use max zoom 0 and max width 20000. Spacing and alignment
        // vary by type: 4 with TABLE_B for water, 5 with TABLE_C for land use and parks, and 18
        // with TABLE_B for settlement centers.
        label = new LabelRenderer(database, "Base0", "Water", lookupTable, "NAME", 0x323282, bigfont16);
        label.setMaxWidth(20000);
        label.setAlignment(LabelAlignment.TABLE_B);
        label.setSpacing((short) 4);
        label.setMaxZoom(0);
        map.addOverlay(label);

        label = new LabelRenderer(database, "Base0", "OtherLandUse", lookupTable, "NAME", 0x646464, bigfont16);
        label.setMaxWidth(20000);
        label.setAlignment(LabelAlignment.TABLE_C);
        label.setSpacing((short) 5);
        label.setMaxZoom(0);
        map.addOverlay(label);

        label = new LabelRenderer(database, "Base0", "Park", lookupTable, "NAME", 0xC88282, bigfont16);
        label.setMaxWidth(20000);
        label.setAlignment(LabelAlignment.TABLE_C);
        label.setSpacing((short) 5);
        label.setMaxZoom(0);
        map.addOverlay(label);

        label = new LabelRenderer(database, "Base0", "OtherPark", lookupTable, "NAME", 0x328232, bigfont16);
        label.setMaxWidth(20000);
        label.setAlignment(LabelAlignment.TABLE_C);
        label.setSpacing((short) 5);
        label.setMaxZoom(0);
        map.addOverlay(label);

        label = new LabelRenderer(database, "Base0", "SettlementCenter", lookupTable, "NAME",
                0, bigfont12);
        label.setMaxWidth(20000);
        label.setAlignment(LabelAlignment.TABLE_B);
        label.setSpacing((short) 18);
        label.setMaxZoom(0);
        map.addOverlay(label);

        label = new LabelRenderer(database, "Transportation0", "Road", lookupTable, "NAME", 0,
                futural);
        label.setScale(1L << 31);
        label.setMaxZoom(1);
        label.setMaxWidth(20000);
        // The NAME index used by UpperCaseText is looked up on this label's own Road type, not on
        // the overlay that supplied functionalClassAttr.
        label.setLabelSource(new UpperCaseText(label.getData().findType("Road").getAttributeIndex("NAME")));
        map.addOverlay(label);

        label = new LabelRenderer(database, "Transportation0", "Road", lookupTable, "NAME", 0,
                futural);
        label.setMaxZoom(1);
        label.setPriority(20000);
        label.setMaxWidth(40000);
        label.setLabelSource(new UpperCaseText(label.getData().findType("Road").getAttributeIndex("NAME")));
        // This filter sets FUNC_CLASS values 4 to 7 to false and leaves 0 to 3 unset. The label
        // with it has priority 20000 and max width 40000, whereas the unfiltered road-name label
        // above uses scale 1L << 31 and max width 20000.
        CategoryFilter stori = new CategoryFilter(functionalClassAttr);
        stori.setCategory((short) 4, false);
        stori.setCategory((short) 5, false);
        stori.setCategory((short) 6, false);
        stori.setCategory((short) 7, false);
        label.setFilter(stori);
        map.addOverlay(label);

        label = new LabelRenderer(database, "Transportation0", "Road", lookupTable, "ROUTE_NUMBER", 0x646464,
                bigfont12);
        label.setMaxWidth(40000);
        label.setMaxZoom(1);
        label.setSpacing((short) 12);
        label.setAlignment(LabelAlignment.TABLE_B);
        map.addOverlay(label);

        label = new LabelRenderer(database, "Transportation0", "OtherRoad", lookupTable, "NAME",
                0, futural);
        label.setMaxWidth(10000);
        label.setScale(1L << 31);
        label.setSpacing((short) 8);
        map.addOverlay(label);

        label = new LabelRenderer(database, "Transportation0", "Ferry", lookupTable, "NAME", 0x505050, futural);
        label.setMaxWidth(20000);
        map.addOverlay(label);

        // Each call adds a Base1SDb NAME label for one type with the same color, priority, width,
        // scale, alignment and spacing, all in bigfont16. Only the type name differs between the
        // three calls.
        addLandUseLayer(database, map, "OtherLandUse", bigfont16);
        addLandUseLayer(database, map, "Park", bigfont16);
        addLandUseLayer(database, map, "OtherPark", bigfont16);


        label = new LabelRenderer(database, "Base1SDb", "SettlementCenter", lookupTable, "NAME",
                0, bigfont12);
        label.setPriority(20000);
        label.setMaxWidth(500000);
        label.setScale(scale);
        label.setAlignment(LabelAlignment.TABLE_B);
        label.setSpacing((short) 18);
        // α is the DISPCLASS index of this label's SettlementCenter type, and it feeds both
        // settlement filters. The first filter sets 9 to 12 false and goes with bigfont12 and
        // spacing 18; the second sets 0 to 8 false and goes with font12 and spacing 17. The two
        // sets do not overlap and together cover 0 to 12.
        short α = label.getData().findType("SettlementCenter").getAttributeIndex("DISPCLASS");

        stori = new CategoryFilter(α);
        stori.setCategory((short) 9, false);
        stori.setCategory((short) 10, false);
        stori.setCategory((short) 11, false);
        stori.setCategory((short) 12, false);

        label.setFilter(stori);
        map.addOverlay(label);

        label = new LabelRenderer(database, "Base1SDb", "SettlementCenter", lookupTable, "NAME",
                0, font12);
        label.setPriority(20000);
        label.setMaxWidth(500000);
        label.setScale(scale);
        label.setAlignment(LabelAlignment.TABLE_B);
        label.setSpacing((short) 17);

        stori = new CategoryFilter(α);
        stori.setCategory((short) 0, false);
        stori.setCategory((short) 1, false);
        stori.setCategory((short) 2, false);
        stori.setCategory((short) 3, false);
        stori.setCategory((short) 4, false);
        stori.setCategory((short) 5, false);
        stori.setCategory((short) 6, false);
        stori.setCategory((short) 7, false);
        stori.setCategory((short) 8, false);

        label.setFilter(stori);
        map.addOverlay(label);

        // T1SD route numbers share scale 1L << 33 with the T1SD ferry and railway overlays, and
        // priority 40000 and max width 200000 with the T1SD road overlay.
        label = new LabelRenderer(database, "T1SD", "Road", lookupTable, "ROUTE_NUMBER", 0x646464, bigfont12);
        label.setScale(1L << 33);
        label.setPriority(40000);
        label.setMaxWidth(200000);
        label.setSpacing((short) 12);
        label.setAlignment(LabelAlignment.TABLE_B);
        map.addOverlay(label);
    }

    /**
     * Sets the zoom limits, center, zoom and color of the map and turns on auto scaling. The map must use degrees as
     * length unit.
     */
    public final void applyProjection(final GeoMap map) {
        // The zoom range 1000 to 200000000 is written as fields, while the starting zoom percent
        // goes through setZoomPercent. maxColor 0xA5C3D7 equals the color of the lake, water and
        // river layers.
        map.maxZoom = 200000000;
        map.minZoom = 1000;
        map.setCenterX(1197067);
        map.setCenterY(5770628);
        map.setZoomPercent(10000);
        map.maxColor = 0xA5C3D7;
        // This check runs after the fields above are written, so a map that fails it has already
        // had its zoom, center and color changed when the IllegalArgumentException is thrown. A
        // map from createProjection passes, since it is built with 111111111.
        if (map.lengthUnit != 111111111) {
            throw new IllegalArgumentException(
                    "Cannot use LoLaCenterProjection with length unit != DEGREE");
        }
        map.autoScale = true;
    }

    // * * * * * * * * * * private methods * * * * * * * * * *

    /**
     * Adds a name label layer for the given Base1SDb feature type to the map.
     */
    private void addLandUseLayer(final GeoDatabase database, final GeoMap map, final String name,
                                 final Font font) {
        // 6579300 equals 0x646464, the gray given to the ROUTE_NUMBER labels. The layer reads the
        // NAME attribute of the named Base1SDb type.
        LabelRenderer label = new LabelRenderer(database, "Base1SDb", name, lookupTable, "NAME",
                6579300, font);

        // Priority, max width, alignment and spacing are assigned as fields here, while scale goes
        // through setScale with the shared scale field, as for the other Base1SDb layers.
        label.priority = 20000;
        label.maxWidth = 500000;
        label.setScale(scale);
        label.alignment = LabelAlignment.TABLE_C;
        label.spacing = 5;
        map.addOverlay(label);
    }

    /**
     * Sets widths and colors of the road segments by functional class.
     */
    private static void setRoadClasses(final PathOverlay res, final int fnc_class_first,
                                       final int fnc_class_second, final int fnc_class_third) {
        // FUNC_CLASS goes to setText before the eight setSegment calls, one for each class 0 to 7.
        // Classes 0 and 1 get the first value with 0xEBC84B, class 2 gets the first value with
        // 0xDCDC64, classes 3 and 4 get the second and third values with 0xDCDC64, and classes 5
        // to 7 get 1 with white.
        res.setText("FUNC_CLASS");
        res.setSegment(0, fnc_class_first, 0xEBC84B);
        res.setSegment(1, fnc_class_first, 0xEBC84B);
        res.setSegment(2, fnc_class_first, 0xDCDC64);
        res.setSegment(3, fnc_class_second, 0xDCDC64);
        res.setSegment(4, fnc_class_third, 0xDCDC64);
        res.setSegment(5, 1, 0xffffff);
        res.setSegment(6, 1, 0xffffff);
        res.setSegment(7, 1, 0xffffff);
    }

}
