/*
 * Exposes a map component's view and two of its settings to script code. Reads go through
 * callMethod and writes through setMember, both picking a branch by name and passing unknown names
 * up to ScriptObject. Coordinates cross between script doubles and the map's fixed-point integers
 * through the owner's toFixedPoint and fromFixedPoint. The settings "animate" and
 * "showKeyboardGuide" are saved through MapComponent.saveSettings and also applied to the map
 * controller at once.
 */
package unnamed;

public final class ISMapBinding extends ScriptObject {
	private final MapComponent owner;

	public ISMapBinding(MapComponent owner) {
		this.owner = owner;
	}

	public final ScriptObject callMethod(String methodName, ScriptObject args, ScriptObject var) {
		GeoMap map = owner.mapContext.getMap();
		// Names are compared by reference, so callers pass interned strings
		if(methodName == "centerX") {
			return new NumericText(owner.fromFixedPoint(map.centerX));
		} else {
			if(methodName == "centerY") {
				return new NumericText(owner.fromFixedPoint(map.centerY));
			} else if(methodName == "scale") {
				return new IntValue(map.getZoomPercent());
			} else if(methodName == "xmin") {
				int[] point = new int[2];
				// A single unprojectPoint call fills both arrays; the x and y minimums are read
				// from the first array and the maximums from the second.
				map.unprojectPoint(point, new int[2]);
				return new NumericText(owner.fromFixedPoint(point[0]));
			} else if(methodName == "ymin") {
				int[] point = new int[2];
				map.unprojectPoint(point, new int[2]);
				return new NumericText(owner.fromFixedPoint(point[1]));
			} else if(methodName == "xmax") {
				int[] point = new int[2];
				int[] point2 = new int[2];
				map.unprojectPoint(point, point2);
				return new NumericText(owner.fromFixedPoint(point2[0]));
			} else if(methodName == "ymax") {
				int[] point = new int[2];
				int[] point2 = new int[2];
				map.unprojectPoint(point, point2);
				return new NumericText(owner.fromFixedPoint(point2[1]));
			} else if(methodName == "infoAt") {
				String category = args.getStringMember("category", "");
				// A missing category defaults to the empty string, which joins text from four
				// fixed layers in street-to-country order; any other value looks up that one layer
				// only.
				if("".equals(category)) {
					return new StringValue(
						owner.joinLayerText(new String[] { "street", "city", "region", "country"},
							owner.toFixedPoint(args.getDoubleMember("x", 0.)),
							owner.toFixedPoint(args.getDoubleMember("y", 0.))));
				} else {
					return new StringValue(
						owner.findLayerText(category,
							owner.toFixedPoint(args.getDoubleMember("x", 0.)),
							owner.toFixedPoint(args.getDoubleMember("y", 0.))));
				}
			} else if(methodName == "animate") {
				// The flag comes back as the string "true" or "false", and it is true when nothing
				// has been saved yet.
				boolean value = owner.settings.getBoolean("animate", true);
				return new StringValue(value ? "true" : "false");
			} else if(methodName == "showKeyboardGuide") {
				boolean value = owner.settings.getBoolean("showKeyboardGuide", true);
				return new StringValue(value ? "true" : "false");
			} else {
				return super.callMethod(methodName, args, var);
			}
		}
	}

	public final void setMember(String memberName, ScriptObject value) {
		GeoMap map = owner.mapContext.getMap();
		// Names are compared by reference, so callers pass interned strings
		if(memberName == "centerX") {
			map.setCenterX(owner.toFixedPoint(value.toDouble()));
		} else if(memberName == "centerY") {
			map.setCenterY(owner.toFixedPoint(value.toDouble()));
		} else if(memberName == "scale") {
			map.setZoomPercent(value.toInt());
		} else if(memberName == "animate") {
			boolean flag = value.toBoolean();
			// The value is saved before the controller uses it, so the stored setting and the live
			// behaviour stay the same.
			MapComponent.saveSettings(owner, "animate", flag);
			owner.mapController.setAnimate(flag);
		} else if(memberName == "showKeyboardGuide") {
			boolean flag = value.toBoolean();
			MapComponent.saveSettings(owner, "showKeyboardGuide", flag);
			owner.mapController.keyboardGuide = flag;
			// The guide flag lives only in the controller, so the map context is refreshed here to
			// redraw with the new value.
			owner.mapContext.refresh();
		} else {
 			super.setMember(memberName, value);
		}
	}

	protected final String describe() {
		return "ISMap";
	}
}
