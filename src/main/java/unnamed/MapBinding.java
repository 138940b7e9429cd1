package unnamed;

// ISMap script object that exposes the map view to scripts (center coordinates, scale, bounds, settings).
public final class MapBinding extends ISObject {
  // Reference to the MapComponent instance backing this binding.
  private final MapComponent owner;

  public MapBinding(MapComponent owner) {
    this.owner = owner;
  }

  // Read map properties from the bound MapComponent.
  public final ISObject lookup(String name, ISObject arg, ISObject def) throws CodedException {
    try
    {
      // The map is read once per lookup, and every property below is taken from it.
      GeoMap map = owner.layers.map;

       // centerX
      if(name == "centerX")
        return new RoundedNumber(map.centerX);
      // centerY
      if(name == "centerY")
        return new RoundedNumber(map.centerY);
      // scale
      if(name == "scale")
        return new IntValue(map.transform.getResolution());

      // xmin
      if(name == "xmin") {
        // getGeoBounds fills two arrays. xmin and ymin take index 0 and 1 of the first; the second
        // is scratch.
        double[] lb = new double[2];
        map.getGeoBounds(lb, new double[2]);
        return new RoundedNumber(lb[0]);
      }

      // ymin
      if(name == "ymin") {
        double[] lb = new double[2];
        map.getGeoBounds(lb, new double[2]);
        return new RoundedNumber(lb[1]);
      }

      // xmax
      if(name == "xmax") {
        // xmax and ymax take index 0 and 1 of the second array.
        double[] ub = new double[2];
        double[] lb = new double[2];
        map.getGeoBounds(lb, ub);
        return new RoundedNumber(ub[0]);
      }

      // ymax
      if(name == "ymax") {
        double[] ub = new double[2];
        double[] lb = new double[2];
        map.getGeoBounds(lb, ub);
        return new RoundedNumber(ub[1]);
      }

      // infoAt: return textual info at a map point for one category or the default categories.
      if(name == "infoAt") {
         // Use the given category or the default address categories.
        String category;
        // A missing or empty category queries street, city, state and country. getInfoFor joins
        // the non-blank results with ", ".
        if("".equals(category = arg.getString("category", "")))
          return new StringValue(owner.getInfoFor(new String[]{"street", "city", "state", "country"}, arg.getDouble("x", 0), arg.getDouble("y",0)));
        else
          return new StringValue(owner.getInfo(category, arg.getDouble("x", 0), arg.getDouble("y", 0)));
      }

      // animate: determine whether animation is enabled in settings.
      if(name == "animate") {
        // Settings are returned as the strings "true" or "false", not as numbers. A missing
        // "animate" entry counts as true.
        boolean state = owner.appState.mapSettings.getBool("animate", true);
        return new StringValue(state?"true":"false");
      }

      // showKeyboardGuide: guide visibility flag.
      if(name == "showKeyboardGuide")  {
        boolean state = owner.controls.showGuide;
        // The controller's current flag is only the default. A stored setting overrides it.
        state = owner.appState.mapSettings.getBool("showKeyboardGuide", state);
        return new StringValue(state?"true":"false");
      }

       // db: map database option retrieved from mapSettings.
      if(name == "db") {
        // A missing "mapDb" entry reads as 1.
        return new IntValue(owner.appState.mapSettings.getInt("mapDb", 1));
      }
    }
    catch(Exception e)
    {
      // Any failure, including one from a getter, becomes CodedException code 1 with the property
      // name in the message.
      throw new CodedException("map." + name + " failed: " + e.getMessage(), 1);
    }

    // Names not matched above fall through to the base object.
    return super.lookup(name, arg, def);
  }

  // Update map properties on the bound MapComponent.
  public final void setEntry(String property, ISObject value) {
    try
    {
      GeoMap map = owner.layers.map;
      boolean state;

       // centerX
      if(property == "centerX") {
        map.setCenterX(value.toDouble());
        return;
      }

      // centerY
      if(property == "centerY") {
        map.setCenterY(value.toDouble());
        return;
      }

      // scale
      if(property == "scale") {
        // Writing "scale" passes the integer to setGeoWidthInPixels. Reading it returns
        // transform.getScale().
        map.setGeoWidthInPixels(value.toInt());
        return;
      }

       // animate: store the user setting and update the controls
      if(property == "animate")  {
        state = value.toBool();
        // saveSetting logs and swallows its own failures, so the controls are updated even if
        // persisting fails.
        MapComponent.saveSetting(owner, "animate", new StringValue(state));
        owner.controls.setEnabled(state);
        return;
      }

      // showKeyboardGuide: store and apply guide visibility
      if(property == "showKeyboardGuide")  {
        state = value.toBool();
        MapComponent.saveSetting(owner, "showKeyboardGuide", new StringValue(state));
        owner.controls.showGuide = state;
        // Refreshing the layers makes the guide change visible at once.
        owner.layers.onFrameComplete();
        return;
      }
      // db
      if(property == "db")  {
        // The value is stored as given and is not applied to the map here.
        MapComponent.saveSetting(owner, "mapDb", value);
        return;
      }

      // This call is inside the try, so base failures get the same "map." prefix and code 1.
      super.setEntry(property, value);

    }
     catch(Exception e)
     {
       // rethrow lets the checked CodedException escape, although setEntry declares no exceptions.
       throw rethrow(new CodedException("map." + property + " failed: " + e.getMessage(), 1));
     }
  }

  // Type name of this script object.
  protected final String toDebugString() {
    return "ISMap";
  }

  // Throws a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked, so the compiler accepts throwing any Throwable. The
    // RuntimeException return type lets callers write "throw rethrow(...)".
    throw (T) thrown;
  }
}
