/*
 * Holds a map view's geometry (center, extent in map units, pixel size, rotation, tilt) and its
 * ordered layer list, and keeps a projection configured to match. Built from XML, it reads the
 * length unit, then map parameters, dataset registrations and layer tags in document order. Each
 * setter skips unchanged values, bumps the version through setDirty, re-derives the dependent
 * extent from the pixel aspect ratio and reconfigures the projection. Projections work on integers
 * where one step equals rangeX or rangeY map units. copyTo moves a view's geometry from one map to
 * another.
 */
package unnamed;

import java.util.Vector;

public final class GeoMap {
  /**
   * Length unit key: 1000 for metres or 111111111 for degrees from XML, and also 305 or 914
   * through the public constructor.
   */
  int unitCode;
  /**
   * Metres per map unit, derived from unitCode: 1.0, 111000, 0.305 or 0.914.
   */
  public double unitFactor;

  boolean dirty;
  /**
   * Incremented on every setDirty(true); copyTo overwrites it with the source's value.
   */
  public int version;

  public int minScale = 0;
  public int maxScale = Integer.MAX_VALUE;

  public Projection2 transform;

  /**
   * Display pixel size in metres; divided by unitFactor it is passed to each projection as map
   * units per display metre.
   */
  private double pixelWidthMeters = 0.0003;
  public double geoHeight = 0;
  public double geoWidth = 0;
  public int width = 100;
  public int height = 100;
  /**
   * Horizontal over vertical map units per pixel; adaptive mode sets it to 1/cos of the latitude
   * nearest the equator.
   */
  private double cosLatFactor = 1;
  /**
   * Stored negated relative to setRotation's argument; ensureTransform negates it back.
   */
  int rotation = 0;
  /**
   * 90 means untilted; anything below selects a MapProjection.
   */
  double tiltAngle = 90;

  public double centerX;
  public double centerY;
  public int background = 0x00ffffff;

  public Vector layers;

  public GeoResources resources;

  /**
   * Map units per integer projection step, one eighth of a screen pixel.
   */
  private double pixelSize = 1;

  private boolean loLaCenterProjection;
  public boolean locked = false;

  public GeoMap (XmlNode node, GeoResources resources) 
            throws ConfigException {
    // The unit must be set before parsing, because isDegrees is checked while map parameters are
    // read.
    this(lengthUnit(node), resources, (byte)0);
          
    parseLayers(node);    
  }  
  
  /**
   * A missing code means metres; the strings "9001", "9102" and "9122" are matched exactly, the
   * names ignoring case, and anything else fails.
   */
  private static int lengthUnit(XmlNode node) throws ConfigException { 
    int unit; String code;
    
    if ((code = node.getStringOr("lengthUnitCode", null)) == null) {
      unit = 1000;
    } else if (code.equalsIgnoreCase("meter")
                 || code.equalsIgnoreCase("metre")) {
      unit = 1000;
    } else if (code.equals("9001")) {
      unit = 1000;
    } else if (code.equalsIgnoreCase("degree")) {
      unit = 111111111;
    } else if (code.equals("9102")) {
      unit = 111111111;
    } else if (code.equals("9122")) {
      unit = 111111111;
    } else {
      throw new ConfigException("unknown lengthUnitCode '"+code+"'");
    }
    
    return unit; 
  }
  
  /**
   * Parse a GeoMap tag in an XML dataset.
   * 
   * @param node the XmlNode representing the GeoMap tag.
   * @throws ConfigException 
   */
  private void parseLayers(XmlNode node) throws ConfigException {
    // The GeoMap tag's own attributes are read first; a later MapParameters child overrides only
    // the attributes it carries.
    parseMapParameters(node);

    XmlNode layer; String name;
    try {
      XmlNode[] children = node.getAllChildren();
      for (int i = 0; i < children.length; i++) {
        layer = children[i];
        name = layer.getName3();

        if (name.equals("MapParameters")) {
          parseMapParameters(layer);
        } else if (name.equals("GeoDatabase")) {
          try {
            resources.loader.addDatabase(layer);
          } catch (DataFormatException e) {
            // DataFormatException is rethrown as ConfigException carrying its text; the same holds
            // for datasets below.
            throw new ConfigException(e.toString());
          }
        } else if (name.equals("GeoDataset")) {
          try {
            resources.loader.addDataset(layer);
          } catch (DataFormatException e) {
            throw new ConfigException(e.toString());
          }
        } else if (name.equalsIgnoreCase("Labeler")) {
          // Matched ignoring case, unlike the other tags; every Labeler feeds the one LabelLayout
          // kept by resources.
          resources.update().visit(layer);
        } else {
          try {
            MapObject object;
            // createLayer returns null for unrecognised tag names, so those children are ignored.
            if ((object = createLayer(name, layer)) != null) {          
              this.addLayer(object);
            }
          } catch (SkipLayerException cnt) {
          }
        }
      }
    } catch (ConfigException ex) {
      throw ex;
    }
  }
  
  /**
   * Maps a tag name to its layer class; SkipLayerException passes through, any other failure
   * becomes a ConfigException, and unknown names give null.
   */
  private MapObject createLayer(String name, XmlNode layer)
            throws SkipLayerException, ConfigException {
    try {
      if (name.equals("CustomLayer"))   
          { return new SymbolLayer(layer, resources); }
        else if (name.equals("LineLayer") || name.equals("FatLineLayer"))   
          { return new LineStyleLayer(layer, resources);   
        } else if (name.equals("PolygonLayer"))  
          { return new ColorStyle(layer, resources);  
        } else if (name.equals("LabelLayer") || name.equals("LabelLayer2")) 
          { return new LabelElement(layer, resources); 
        } else if (name.equals("SymbolLayer"))   
          { return new SymbolLayer2(layer, resources);  
        } else if (name.equals("RouteLayer"))    
          { return new RouteLayer(layer, resources);
        } else if (name.equals("Layer"))
          { return ((LayerFactory)Class.forName(
                      layer.getString("factory")).newInstance()).create(layer, resources); 
          }                   
    } catch (SkipLayerException cnt) { throw cnt;
    } catch (Exception ex) { throw new ConfigException(ex.toString()); }
    
    return null;     
  }

  /**
   * Copy parameters from a MapParameters tag in an XML dataset.
   * @param node the XmlNode representing the MapParameters tag.
   */
  private void parseMapParameters(XmlNode node) {
    // Every attribute defaults to the current value, so absent ones keep earlier settings; width
    // and height are assigned directly, without marking dirty or updating resolution.
    width = node.getInt("width", width);
    height = node.getInt("height", height);
    this.pixelWidthMeters = node.getDouble("displayPixelWidthM", pixelWidthMeters);
    this.centerX = node.getDouble("geoCenterX", centerX);
    this.centerY = node.getDouble("geoCenterY", centerY);
    if (node.hasProperty("widthHeightRatio")) {
      String value = node.getString("widthHeightRatio");
      // "adaptive" makes cosLatFactor depend on latitude; any other value is read as a fixed
      // ratio.
      if (value.equals("adaptive")) {
        loLaCenterProjection = true;
      } else {
        cosLatFactor = node.getDouble("widthHeightRatio", cosLatFactor);
      }
    }
    // An explicit loLaCenterProjection attribute overrides what widthHeightRatio set.
    this.loLaCenterProjection = node.getBoolean("loLaCenterProjection", loLaCenterProjection);
    minScale = node.getInt("minScale", minScale);
    maxScale = node.getInt("maxScale", maxScale);
    if (node.getStringOr("projection", "").equalsIgnoreCase("adaptive")) {
      if (this.isDegrees()) {
        loLaCenterProjection = true;
      } else {
        // Unchecked, so parseLayers' ConfigException handling does not stop it reaching the
        // caller.
        throw new IllegalArgumentException(
                "Cannot use LoLaCenterProjection with length unit != DEGREE");
      }
    }

    // With both extents given they are taken as they are; with only one, its setter derives the
    // other from the pixel aspect.
    if (node.hasProperty("geoWidth") && node.hasProperty("geoHeight")) {
      this.geoWidth  = node.getDouble("geoWidth", geoWidth);
      this.geoHeight = node.getDouble("geoHeight",geoHeight);
    } else {
      if (node.hasProperty("geoWidth")) {
        setGeoWidth(node.getDouble("geoWidth", geoWidth));
      }
      if (node.hasProperty("geoHeight")) {
        setGeoHeight(node.getDouble("geoHeight", geoHeight));
      }
    }
    this.background = ObjectLayer.parseColor(node, "background", background);

    // Scale is a resolution, as the script's map.scale sets it. It is applied last, so it overrides
    // the extents; the current resolution is the default.
    if (node.hasProperty("scale")) {
      // Example: scale 10000, height 100 and 0.0003 m pixels in metres give geoHeight 10000 × 100
      // × 0.0003 / 1 = 300 units.
      setGeoWidthInPixels((int)node.getDouble("scale", transform.getResolution()));
    }
  }

  public final boolean isDegrees() {
    return this.unitCode == 111111111;
  }

  /**
   * Shares the other map's resources and its very layers Vector, so layers added to one appear in
   * both; geometry stays at defaults until copyTo.
   */
  GeoMap (GeoMap other) {
    super();
    locked = other.locked;

    this.resources = other.resources;
    this.unitCode = other.unitCode;
    this.unitFactor = other.unitFactor;
    this.layers = other.layers;

    // Placeholder; updateResolution in copyTo may swap in another projection class.
    this.transform = new RotatedProjection();
  }

  public GeoMap (int unitCode, GeoResources resources, byte dummy) {
    super();
    
    this.resources = resources;
    this.unitCode = unitCode;
    // Codes outside the four listed fail here, so unitFactor is always set when construction
    // succeeds.
    switch (unitCode) {
      case 111111111:
        this.unitFactor = 111000;
        break;
      case 305:
      case 914:
        this.unitFactor = ((double)unitCode) / 1000;
        break;
      case 1000:
        this.unitFactor = 1.0;
        break;
      default:
        throw new IllegalArgumentException("No such length unit.");
    }

    this.layers = new Vector();

    this.transform = new RotatedProjection();
  }
  
  public final void setRotation(int rotation) {
    // Example: setRotation(30) stores -30, and a repeat call with 30 returns here without marking
    // dirty.
    if (this.rotation == -rotation) { return; }
    setDirty(true);
    this.rotation = -rotation;
    updateResolution();
  }  
  
  /**
   * Picks the latitude nearest the equator in the visible band and stores 1/cos of it, clamped at
   * 65 degrees.
   */
  private void updateCosFactor() {
    double latitude;  
        
    // The product of the band's edges is negative only when they straddle the equator, and then
    // latitude 0 is used.
    if ((latitude = (centerY - geoHeight/2.0) * (centerY + geoHeight/2.0)) < 0) {
      latitude = 0;
    } else if (centerY < 0) {
      // Otherwise the edge nearer zero: center 50 with height 10 gives 45, so the factor is 1/cos
      // 45° ≈ 1.414.
      latitude = centerY + geoHeight/2.0;
    } else {
      latitude = centerY - geoHeight/2.0;
    }
    
    if (Math.abs(latitude) > 65.0) {
      // A latitude below -65 also becomes +65; cosine is symmetric, so the factor is the same.
      latitude = 65.0;
    }
    
    this.cosLatFactor = 1.0/Math.cos(latitude*Math.PI/180.0);
  }

  /**
   * Keeps geoHeight fixed and widens or narrows geoWidth to the new pixel aspect; the other
   * dimension and center setters follow the same steps.
   */
  public final void setWidth(int width) {
    if (this.width == width) { return; }    
    setDirty(true);    
    this.width = width;
    updateGeoWidth();
    updateResolution();
  }

  public final void setHeight(int height) {
    if (this.height == height) return;    
    setDirty(true);    
    this.height = height;
    updateGeoWidth();
    updateResolution();
  }

  public final void setGeoWidthInPixels(int widthInPixels) {
    // Despite the name, this sets geoHeight: scale times the screen height in display metres,
    // converted to map units.
    setGeoHeight((double)widthInPixels * height * this.pixelWidthMeters / unitFactor);
  }

  public final void setCenterX(double centerX) {
    if (this.centerX == centerX) return;    
    setDirty(true);    
    this.centerX = centerX;
    updateGeoWidth();
    updateResolution();
  }

  public final void setCenterY(double centerY) {
    if (this.centerY == centerY) return;
    setDirty(true);
    this.centerY = centerY;
    updateGeoWidth();
    updateResolution();
  }

  public final void setGeoHeight(double geoHeight) {
    if (this.geoHeight == geoHeight) { return; }    
    setDirty(true);    
    this.geoHeight = geoHeight;
    if (width == 0) {
      // With no pixel width the aspect cannot be used, so the extents are made equal.
      geoWidth = this.geoHeight;
    } else {
      updateGeoWidth();
    }
    updateResolution();
  }

  public final void setGeoWidth(double geoWidth) {
    if (this.geoWidth == geoWidth) { return; }    
    
    setDirty(true);    
    this.geoWidth = geoWidth;
    
    if (width == 0) {
      geoHeight = this.geoWidth;
    } else {
      if (loLaCenterProjection) { updateCosFactor(); }
      // Example: geoWidth 200 at 200 × 100 pixels with factor 1 gives geoHeight 200 × 100 / 200 /
      // 1 = 100.
      geoHeight = this.geoWidth * height / width / cosLatFactor;
    }
    
    updateResolution();
  }

  private void updateGeoWidth() {
    if (loLaCenterProjection) { updateCosFactor(); }
    // Example: geoHeight 10 at 200 × 100 pixels with factor 1.414 gives geoWidth 28.28.
    geoWidth = cosLatFactor / height * (geoHeight * width);
  }

  /**
   * Each array needs at least two slots; they get the lower and upper x and y corners in map
   * units.
   */
  public final void getGeoBounds(double[] min, double[] max) {
    double bounds[] = new double[4];
    projectBounds(transform, bounds);
    min[0] = bounds[0]; min[1] = bounds[1];
    max[0] = bounds[2]; max[1] = bounds[3];
  }

  private void projectBounds (Projection2 layer, double[] callback) {
    int[] bounds = new int[4];
    // Viewport and bounds are in integer steps; multiplying by the range converts them back to map
    // units.
    layer.getViewport(bounds);
    layer.projectBounds(bounds);

    callback[0] = bounds[0] * layer.rangeX;
    callback[1] = bounds[1] * layer.rangeY;
    callback[2] = bounds[2] * layer.rangeX;
    callback[3] = bounds[3] * layer.rangeY;
  }

  public final void pixelToGeo(int px, int py, double[] coords) {
    pixelToGeo(px, py, coords, transform);
  }  
  
  private void pixelToGeo (int px, int py, double[] coords, Projection2 callback) {
    int[] input = new int[] {px, py};    
    int[] modifier = new int[2];
    
    // Screen to integer steps, then each step is scaled by its range into map units.
    callback.unproject(input, modifier);    

    coords[0] = modifier[0] * callback.rangeX;
    coords[1] = modifier[1] * callback.rangeY;
  }

  public final void geoToPixel(double x, double y, int[] mapping) {
    geoToPixel(x, y, mapping, transform);
  }
  
  private void geoToPixel (double x, double y, int[] callback, Projection2 layer) {
    // Map units become integer steps; the cast truncates toward zero and saturates at the int
    // limits.
    int[] temp = new int[] {(int)(x / layer.rangeX), (int)(y / layer.rangeY)};        
    layer.project(temp, callback);    
  }

  public final void drawLayer(MapObject layer, int width, int height, int pickRange, int mask, ObjectList callback) {
    // Refreshes the layer's projection with its own zoom and size factors before picking.
    layer.projection = ensureTransform(layer.projection, layer.getZoomFactor(), layer.getSizeFactor()); 
    layer.pick(width, height, pickRange, mask, callback);
  }

  public final String findText(String data, int x, int y) {
    synchronized(layers) {
      String value;

      // Layers are asked in list order; the first non-null answer wins.
      for (int i = 0; i < layers.size(); i++) {    
        if ((value = ((MapObject) layers.elementAt(i)).lookupValue(data, x, y)) != null) { 
          return value; 
        }
      }

      return null;
    }
  }  
  
  public final void addLayer (MapObject layer) {    
    synchronized(layers) {
      layers.addElement(layer);
      // The projection is set up when the layer is added and changed again only by drawLayer.
      layer.projection = ensureTransform(layer.projection, layer.getZoomFactor(), layer.getSizeFactor());
    }
  }
  
  public final void removeFromMap (MapObject layer) {
    synchronized(layers) {
      layers.removeElement(layer);
    }
  }

  public final MapObject getLayer(int index) {
    // Reads without locking layers; an index outside 0 to size-1 makes elementAt throw.
    return (MapObject)layers.elementAt(index);
  }    

  private void updateResolution() {
    // Example: geoWidth 800 over 100 pixels gives pixelSize 1, eight steps per pixel.
    pixelSize = geoWidth/width/8.0;
    transform = ensureTransform(transform, pixelSize, pixelSize);
  }

  /**
   * Reuses the given projection when it already has the class that tilt and rotation call for,
   * otherwise makes a new one, then configures it.
   */
  final Projection2 ensureTransform (Projection2 original, double rangeX, double rangeY) {
    // Make sure that the correct projection is used
    if (tiltAngle < 90) {
      if (original == null || !(original instanceof MapProjection)) {
        original = new MapProjection();
      }
    } else {
      // Java's % keeps the sign, so stored rotations such as -360 also pick the linear projection.
      if (rotation % 360 == 0) {
        if (original == null || !(original instanceof LinearProjection)) {
          original = new LinearProjection();
        }
      } else {
        if (original == null || !(original instanceof RotatedProjection)) {
          original = new RotatedProjection();
        }
      }
    }
    // A zero range means the caller has no factor of its own, so the map's pixelSize is used for
    // both axes.
    if (rangeX == 0) { rangeY = rangeX = pixelSize; }
    original.configure(centerX, centerY, geoWidth, geoHeight, width, height, rangeX, rangeY, -rotation, tiltAngle, pixelWidthMeters / unitFactor);
    return original;
  }

  public final void setDirty (boolean dirty) {
    // Only true bumps the version; setDirty(false) clears the flag and leaves the version alone.
    if (dirty) { ++version; }   
    this.dirty = dirty;    
  }   
  
  /**
   * Copies the view geometry but not the unit; a unit mismatch is only logged and values are
   * copied unchanged.
   */
  final void copyTo(GeoMap other) {
    // Warn when the coordinate systems differ
    if (this.unitCode != other.unitCode) {        
      Logger.forName("prirotor.map.GeoMap").info("updateCopy(): target GeoMap coordinate system differs from source");
    }

    other.cosLatFactor = this.cosLatFactor;
    other.width = this.width;
    other.height = this.height;
    other.centerX = this.centerX;
    other.centerY = this.centerY;
    other.rotation = this.rotation;
    other.tiltAngle = this.tiltAngle;
    other.loLaCenterProjection = this.loLaCenterProjection;
    other.pixelWidthMeters = this.pixelWidthMeters;
    other.background = this.background;
    other.geoHeight = geoHeight;
    // geoWidth is derived, not copied, so width, height, centerY, cosLatFactor and
    // loLaCenterProjection must be set first.
    other.updateGeoWidth();
    other.setDirty(this.dirty);
    // Set after setDirty so its increment is replaced and both maps report the same version.
    other.version = this.version;

    // Rebuilds the target's projection from the copied geometry.
    other.updateResolution();
  } 

  private GeoMap() {
  }

}
