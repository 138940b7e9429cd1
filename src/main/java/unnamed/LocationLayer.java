/*
 * Map layer that shows the GPS position marker and an address marker, and drives GPS and Bluetooth
 * through the event callback. Events from GpsProvider and BluetoothManager arrive at event, which
 * collects BluetoothGpsReader instances in devices, picks and saves the working device, and moves
 * the marker on each fix. setEntry and lookup expose the locator mode and the actions used by
 * scripts, and setLocatorEnabled loads the saved device lazily into gpsSettings. The devices list
 * is locked in event and disconnectDevices, where one thread may add readers while another stops
 * them.
 */
package unnamed;

import java.util.Vector;

public final class LocationLayer extends MapLayer implements ResultListener {
  /**
   * Only these two strings are ever assigned to currentIcon, so updateIcon can compare by
   * reference.
   */
  private final String idleIconPath =
      AppScriptHandler.getSymbolsUrl() + "/loc_idle.png";
  private final String correctedIconPath =
      AppScriptHandler.getSymbolsUrl() + "/loc_corr.png";
  final MapComponent mapView;
  private final Vector devices = new Vector();
  private final AccountController controller;
  boolean locatorEnabled = false;
  boolean locatorFollow = false;
  boolean locatorCourseFollow = false;
  private String currentIcon = null;
  private BluetoothGpsReader connectedDevice = null;
  /**
   * Holds gpsDevice and gpsDeviceAlias; loaded from "BluetoothDevices" by setLocatorEnabled or
   * created by setWorkingGpsDevice.
   */
  private PropSet gpsSettings = null;
  final MapLabel locatorMarker;
  final MapLabel addressMarker;
  private final SymbolLayer locationLabel;
  private final SymbolLayer addressLabel;

  public LocationLayer(ServerClient server,
                       AccountController controller,
                       MapComponent mapView) {
    super(mapView, server, false, "location layer");
    this.controller = controller;
    GeoMap map = mapView.layers.map;

    // Both registrations deliver their notifications through event.
    GpsProvider.getInstance().addListener(this);
    BluetoothManager.addListener(this);

    this.mapView = mapView;
    this.locationLabel = new SymbolLayer(map.resources);
    this.locationLabel.name = "Location";
    this.locatorMarker = new MapLabel();
    // Markers start off screen until a fix or an address gives them a position.
    this.locatorMarker.setPosition(-100, -100);
    this.locationLabel.addChild(this.locatorMarker);

    this.addressMarker = new MapLabel();
    this.addressMarker.setPosition(-100, -100);
    this.addressMarker.font = null;

    this.addressLabel = new SymbolLayer(map.resources);
    this.addressLabel.name = "Address";
    this.addressLabel.secondary = true;
    this.addressLabel.addChild(this.addressMarker);

    this.addItem(this.locationLabel);
    this.addItem(this.addressLabel);

    map.addLayer(this.locationLabel);
    map.addLayer(this.addressLabel);

    // The layer stays hidden until the first fix or an address request calls setVisible(true).
    this.setVisible(false);
    this.setAlwaysVisible(true);
  }

  /**
   * Writes the current map centre and height to "Location" and the three locator flags, as 0 or 1,
   * to "GPS"; a failed save is logged, not thrown.
   */
  public final void reset() {
    PropSet location = new PropSet();
    location.setEntry("x", new RoundedNumber(this.mapView.layers.map.centerX));
    location.setEntry("y", new RoundedNumber(this.mapView.layers.map.centerY));
    location.setEntry("h", new NumberValue(this.mapView.layers.map.geoHeight));

    PropSet gpsSettings = new PropSet();
    gpsSettings.setEntry("locatorEnabled", new IntValue(this.locatorEnabled ? 1 : 0));
    gpsSettings.setEntry("locatorFollow", new IntValue(this.locatorFollow ? 1 : 0));
    gpsSettings.setEntry("locatorCourseFollow", new IntValue(this.locatorCourseFollow ? 1 : 0));

    try {
      PlatformUtils.saveSettings("Location", location);
      PlatformUtils.saveSettings("GPS", gpsSettings);
    } catch (Exception error) {
      DebugCanvas.logException("LocationInfo", error);
    }
  }

  /**
   * Changes the icon and repaints only when the chosen path differs from the current one, and
   * repaints only if asked.
   */
  final void updateIcon(boolean repaint, boolean corrected) {
    String iconPath = (corrected) ? this.correctedIconPath : this.idleIconPath;
    if (iconPath != this.currentIcon) {
      this.locatorMarker.title = iconPath;
      this.currentIcon = iconPath;
      if (repaint) {
        this.mapView.canvas.repaint();
      }
    }
  }

  public final void event(Object source, Object arg0, Object arg1, Object arg2) {
    // Sources are matched by reference to string literals, so a string with equal text built at
    // run time does not match any branch.
    if (source == "Bluetooth device found event") {
      // New devices are ignored while GPS is inactive or while the connected device still works.
      if (GpsProvider.getInstance().isActive() == false) {
        return;
      }

      if (this.connectedDevice != null && this.connectedDevice.isWorking()) {
        return;
      }

      String address = arg0.toString();
      String name = arg1.toString();

      synchronized (this.devices) {
        // A reader is added only when no existing one matches the name or the address. The
        // one-second sleep runs inside the lock, so disconnectDevices waits for it.
        if (this.findDevice(address, name) == null) {
          BluetoothGpsReader device = new BluetoothGpsReader(address, name,
                                                             GpsProvider.staleMillis);
          this.devices.addElement(device);
          try {
            Thread.sleep(1000L);
          } catch (InterruptedException interruptedException) {
          }
        }
      }
    } else if (source == "Bluetooth search started event") {
      // Starting a search stops and removes every reader except the connected one, waiting for
      // each to stop.
      this.disconnectDevices(true, true);
    } else if (source == "Bluetooth search finished event" ||
               source == "Bluetooth device connecting event" ||
               source == "Bluetooth device disconnected event") {
    } else if (source == "GPS device") {
      String address = arg0.toString();
      String name = arg1.toString();

      // findDevice returns null when the chosen device was never added to devices.
      this.connectedDevice = this.findDevice(address, name);
      // The chosen device ends discovery and is persisted. Its address is stored as gpsDevice and
      // its name as gpsDeviceAlias.
      BluetoothManager.shutdown();
      this.setWorkingGpsDevice(address, name);
    } else if (source == "GPS location update event") {
      // arg2 carries the fix; a null fix leaves the marker in place but shows the idle icon.
      GpsFix fix = (GpsFix)arg2;
      if (fix != null) {
        // Map coordinates are degrees, x = longitude, y = latitude.
        double longitude = fix.longitude;
        double latitude = fix.latitude;
        int heading = fix.course;
        this.setGpsLocation(longitude, latitude, heading);
      }
      this.updateIcon(true, fix != null);
    } else if (source != "GPS activated event") {
      // Reached for every source except "GPS activated event", which is ignored. Deactivation
      // stops every reader without waiting.
      if (source == "GPS deactivated event") {
        this.disconnectDevices(false, false);
      } else if (source == DataLoader.IMAGE_EVENT) {
        ((MapLabel)arg0).icon = (ImageBuffer)arg2;
      } else {
        DebugCanvas.logWarning("Uknown LocationInfo event: " + source);
      }
    }
  }

  /**
   * When the cell id's kind differs from the last one recorded, the previous cell is closed with
   * its stored coordinates and the new cell is appended with the current ones. The coordinates and
   * lastLocatorTime are then updated on every call.
   */
  private void setGpsLocation(double longitude, double latitude, int heading) {
    SessionManager server = this.server.sessionManager;
    LabeledValue position;
    if ((position = PlatformUtils.getCellId()) != null) {
      String kind = (server.lastPosition != null) ? server.lastPosition.kind : "";
      if (kind.equals(position.kind) == false) {
        if (server.lastPosition != null) {
          server.appendPoint(server.lastPosition, server.longitude, server.latitude);
        }

        server.appendPoint(position, longitude, latitude);
        server.lastPosition = position;
        server.longitude = longitude;
        server.latitude = latitude;
      }
    }

    server.lastLocatorTime = System.currentTimeMillis();
    server.longitude = longitude;
    server.latitude = latitude;
    // The tick is triggered only on the first change, until locatorChanged is cleared.
    if (server.locatorChanged == false) {
      server.locatorChanged = true;
      server.tick(true, false);
    }

    MapComponent canvas = this.mapView;
    CanvasPanel panel = canvas;
    GeoMap map = canvas.layers.map;
    // Marker coordinates are degrees divided by the label scale and truncated; with scale 0.00001,
    // longitude 13.4 becomes 1340000.
    this.locatorMarker.setPosition(
        (int)(longitude / this.locationLabel.scale),
        (int)(latitude / this.locationLabel.scale));
    this.setVisible(true);
    panel.canvas.repaint();
    if (this.locatorFollow) {
      ServerClient client = ServerClient.instance;
      // Following re-centres the map only after more than 30 seconds since
      // ServerClient.instance.lastTimestamp; a negative heading leaves the rotation unchanged.
      long idleTime = System.currentTimeMillis() - client.lastTimestamp;
      if (idleTime > 30000L) {
        map.setCenterX(longitude);
        map.setCenterY(latitude);
        if (heading >= 0 && this.locatorCourseFollow) {
          map.setRotation(heading);
        }
      }
    }
  }

  public final void show() {
    // Clearing lastTimestamp on this.server lets a follow check after this call pass the 30-second
    // wait when it reads the same client.
    this.server.lastTimestamp = 0L;
    GpsProvider provider = GpsProvider.getInstance();
    boolean handled;
    // A fresh fix centres the map and clears rotation; otherwise an available cell id makes the
    // controller send request 4. With neither, a question dialog is shown instead of the map
    // screen.
    if (provider.hasFreshFix() && provider.getLastFix() != null) {
      GpsFix fix = provider.getLastFix();
      MapComponent canvas = this.mapView;
      canvas.layers.map.setCenterX(fix.longitude);
      canvas.layers.map.setCenterY(fix.latitude);
      canvas.layers.map.setRotation(0);
      handled = true;
    } else {
      AccountController controller = this.controller;
      handled = false;
      if (PlatformUtils.getCellId() != null) {
        controller.sendRequest(4);
        handled = true;
      }
    }

    if (!handled) {
      GuiCanvas.getInstance().showQuestionDialog(0, 49, "", 0);
    } else {
      GuiCanvas.getInstance().showScreen("map mode");
    }
  }

  /**
   * Intentionally empty: this layer adds no history entries.
   */
  protected final void pushHistory() {
  }

  public final void setEntry(String key, ISObject value) {
    // Mode to flags: "disabled" turns the locator off, "center" follows, "show" only displays, and
    // "course" follows and rotates. Any other mode enables the locator with the follow flags
    // unchanged.
    if (key == "locatorMode") {
      String mode = value.toStringValue();
      if (mode.equals("disabled")) {
        this.setLocatorEnabled(false);
      } else {
        this.setLocatorEnabled(true);
        if (mode.equals("center")) {
          this.locatorFollow = true;
          this.setCourseFollow(false);
        } else if (mode.equals("show")) {
          this.locatorFollow = false;
          this.setCourseFollow(false);
        } else if (mode.equals("course")) {
          this.locatorFollow = true;
          this.setCourseFollow(true);
        }
      }
    } else {
      super.setEntry(key, value);
    }
  }

  public final void setCourseFollow(boolean courseFollow) {
    // Rotation is reset only when course following is switched from on to off.
    if (courseFollow == false && courseFollow != this.locatorCourseFollow) {
      this.mapView.layers.map.setRotation(0);
    }

    this.locatorCourseFollow = courseFollow;
  }

  public final void setLocatorEnabled(boolean enabled) {
    // Only a change of state acts; repeating the current state just refreshes the icon.
    if (enabled && !this.locatorEnabled) {
      this.locatorEnabled = enabled;
      GpsProvider.getInstance().setActive(true);
      // Without an external provider, a saved device address is turned into a new reader that
      // replaces connectedDevice in devices.
      if (!GpsProvider.getInstance().isExternal()) {
        boolean hasDevice;
        if (this.gpsSettings == null) {
          this.gpsSettings = PlatformUtils.loadSettings("BluetoothDevices", (PropSet)null);
        }

        if (this.gpsSettings == null) {
          hasDevice = false;
        } else {
          String address;
          if ((address = this.gpsSettings.getString("gpsDevice", "")).length() == 0) {
            hasDevice = false;
          } else {
            if (this.connectedDevice != null) {
              this.devices.removeElement(this.connectedDevice);
            }

            BluetoothGpsReader device = new BluetoothGpsReader(address, this.getSavedDeviceAlias(),
                                                               GpsProvider.staleMillis);
            this.connectedDevice = device;
            this.devices.addElement(device);
            hasDevice = true;
          }
        }

        // With no saved device, GPS is activated and a Bluetooth search started.
        if (!hasDevice) {
          getCurrentName();
        }
      }
    } else if (!enabled && this.locatorEnabled) {
      this.locatorEnabled = enabled;
      GpsProvider.getInstance().setActive(false);
      this.setVisible(false);
    }

    // The corrected icon needs both an enabled locator and a fresh fix.
    this.updateIcon(true, this.locatorEnabled &&
                              GpsProvider.getInstance().hasFreshFix());
  }

  public final ISObject lookup(String key, ISObject properties, ISObject sourceContext)
      throws CodedException {
    // Keys are compared by reference; action keys return this layer and unknown keys go to the
    // superclass.
    if (key == "searchLocator") {
      getCurrentName();
      return this;
    } else if (key == "locatorName") {
      // Reports "built-in" for an external provider, else the saved alias when Bluetooth is
      // available, else "disabled"; a disabled locator always reports "disabled".
      String result = GpsProvider.getInstance().isExternal()
                          ? "built-in"
                          : BluetoothManager.getInstance().isAvailable()
                                ? this.getSavedDeviceAlias()
                                : "disabled";
      if (!this.locatorEnabled) {
        result = "disabled";
      }
      return new StringValue(result);
    }
    if (key == "locatorMode") {
      String mode = "show";
      if (!this.locatorEnabled) {
        mode = "disabled";
      } else if (this.locatorCourseFollow) {
        mode = "course";
      } else if (this.locatorFollow) {
        mode = "center";
      }
      return new StringValue(mode);
    }
    if (key == "locationFormat") {
      ISObject address = properties.getField("address", properties);
      // Produces "address [x,y]", the bracketed form that geocodeIfNeeded checks for.
      StringBuffer formatted = new StringBuffer().append(address).append(" [");
      String xValue = properties.getString("x", "");
      formatted.append(xValue);
      formatted.append(",");
      String yValue = properties.getString("y", "");
      formatted.append(yValue);
      formatted.append("]");
      return new StringValue(formatted.toString());
    }
    if (key == "geocodeIfNeeded") {
      DebugCanvas.logWithTag("address geocoding", (String)null, (String)null);
      // Only an address without '[' is sent for geocoding, together with its x and y.
      if (properties.getString("address", "").indexOf('[') == -1) {
        RouteOverlay handler = ViewportScroller.findHandler(properties);
        PropSet request = new PropSet();
        request.add("address", properties.getField("address", ISObject.getNullObject()));
        request.add("x", properties.getField("x", ISObject.getNullObject()));
        request.add("y", properties.getField("y", ISObject.getNullObject()));
        this.server.postRequest("geocode", handler, request);
      }
      return this;
    }
    if (key == "locatorPosition") {
      PropSet result = new PropSet();
      GpsFix fix;
      if ((fix = GpsProvider.getInstance().getLastFix()) != null) {
        result.add("x", new RoundedNumber(fix.longitude));
        result.add("y", new RoundedNumber(fix.latitude));
        result.add("speed", new NumberValue(fix.speed));
        result.add("course", new IntValue(fix.course));
        // The fix time is reported in whole seconds.
        result.add("time", new IntValue((int)(fix.time / 1000L)));
      }
      return result;
    }
    if (key == "setAddressInfo") {
      // Only showOnMap equal to 1 places and shows the address marker; otherwise nothing changes.
      boolean visible = properties.getInt("showOnMap", 0) == 1;
      if (visible) {
        double x = properties.getDouble("x", 0.0D);
        double y = properties.getDouble("y", 0.0D);
        String text = properties.getString("address", "");
        this.addressMarker.setPosition(
            (int)(x / this.addressLabel.scale),
            (int)(y / this.addressLabel.scale));
        this.addressMarker.text = text;
        this.setVisible(true);
        this.selectNext();
      }
      return this;
    }
    if (key == "locateMe") {
      this.show();
      return this;
    }
    return super.lookup(key, properties, sourceContext);
  }

  protected final String getObjectName(Object object) {
    if (object == this.locatorMarker) {
      // Turns the marker anchor back into degrees, latitude first, rounded by round5.
      double latitude = this.locationLabel.scale * this.locatorMarker.anchorY;
      double longitude = this.locationLabel.scale * this.locatorMarker.anchorX;
      return (new StringBuffer())
          .append(RoundedNumber.round5(latitude))
          .append(", ")
          .append(RoundedNumber.round5(longitude))
          .toString();
    }
    return super.getObjectName(object);
  }

  /**
   * Activates GPS before starting a Bluetooth search.
   */
  private static void getCurrentName() {
    GpsProvider.getInstance().setActive(true);
    BluetoothManager.getInstance().startSearch();
  }

  private String getSavedDeviceAlias() {
    return this.gpsSettings == null
               ? ""
               : this.gpsSettings.getString("gpsDeviceAlias", "");
  }

  /**
   * Returns the first reader in list order whose name or address matches.
   */
  private BluetoothGpsReader findDevice(String address, String name) {
    for (int i = 0; i < this.devices.size(); i++) {
      BluetoothGpsReader device = (BluetoothGpsReader)this.devices.elementAt(i);
      // The name is compared with the name argument and the address with the address argument. An
      // empty name never matches.
      if (device.getName().length() > 0 && device.getName().equals(name)) {
        return device;
      }

      if (device.getAddress().equals(address)) {
        return device;
      }
    }

    return null;
  }

  /**
   * Iterates backwards so that removeElementAt does not skip the next element. With keepConnected,
   * the connected reader stays and is restarted if unavailable.
   */
  private void disconnectDevices(boolean wait, boolean keepConnected) {
    synchronized (this.devices) {
      for (int i = this.devices.size() - 1; i >= 0; i--) {
        BluetoothGpsReader device = (BluetoothGpsReader)this.devices.elementAt(i);
        if (keepConnected && device.equals(this.connectedDevice)) {
          if (!device.isAvailable()) {
            device.start();
          }
        } else {
          device.stop(wait);
          this.devices.removeElementAt(i);
        }
      }
    }
  }

  /**
   * The chosen device overwrites any saved one; a failed save is logged, not thrown.
   */
  private void setWorkingGpsDevice(String address, String name) {
    if (this.gpsSettings == null) {
      this.gpsSettings = new PropSet();
    }

    this.gpsSettings.setEntry("gpsDevice", new StringValue(address));
    this.gpsSettings.setEntry("gpsDeviceAlias", new StringValue(name));

    try {
      PlatformUtils.saveSettings("BluetoothDevices", this.gpsSettings);
    } catch (Exception exception) {
      DebugCanvas.logException("setWorkingGpsDevice", exception);
    }
  }
}
