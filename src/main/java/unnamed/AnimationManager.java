package unnamed;

import java.util.Stack;

/**
 * Handles changing views between different map positions, rotations
 * and zoom levels.
 */
public final class AnimationManager implements ResultListener {

	/** Owning MapView */
	public final MapView owner;
	
	/** Stack of Orientations for random access */
	private final Stack history;

	/** Whether we're running on an emulator which behaves differently in
	 * regards to timer events */
	private final boolean emulated;

	/** Interpolation mode */
	int mode = 0;

	/** Speed that an animation should take */
	private int duration = 500;
	
	
	/**
	 * Create a new interaction manager
	 * 
	 * @param owner
	 */
	public AnimationManager(MapView owner) {
		// detect emulator
		boolean emulated = false;
		// If a property read throws, emulated stays false.
		try {
			String platform = System.getProperty("microedition.platform");
			boolean midp = platform != null && platform.equalsIgnoreCase("microemulator");
			
			String runtime = System.getProperty("java.runtime.name");
			// indexOf > 0 means the text must appear after the very start of the name.
			boolean se    = runtime != null && runtime.indexOf("SE Runtime") > 0;
			boolean sunMe = runtime != null && runtime.indexOf("Standard Edition") > 0;
			
			// The flag decides which of the two timer sources in event drives advance.
			emulated = midp || se || sunMe;
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
		this.owner = owner;
		this.history = new Stack();
		this.emulated = emulated;
	}
	
	
	/**
	 * Start a viewpoint animation.
	 * 
	 * @param x			new center of view
	 * @param y			new center of view
	 * @param zoom		new zoom level
	 * @param angle		new rotation 
	 */
	public final void startAnimation(int x, int y, int zoom, int angle) {
		// A new animation drops any pending one, so only one runs at a time.
		history.removeAllElements();
		GeoMap odv = owner.getModel();
		// Zoom is clamped to the map range, e.g. 500 with maxZoom 400 becomes 400.
		int zv = Math.min(Math.max(zoom, odv.minZoom), odv.maxZoom);
		int[] values = new int[] { x, y, zv, angle };
		
		Orientation o = new Orientation(owner, values, duration, (byte) 0);
		
		history.push(o);
		// Registers for timer events before the first step so later steps follow on their own.
		owner.addListener(this);
		owner.startPainting();
		advance();
	}
	
	
	/**
	 * Gets the current Orientation for this InteractionController.
	 * 
	 * @return 		current Orientation; null if none
	 */
	public final Orientation current() {
		if (history.empty()) {
			return null;
		}

		return (Orientation) history.peek();
	}
	

	/**
	 * @return true if an animation is in progress; false otherwise
	 */
	public final boolean hasAnimation() {
		return !history.empty();
	}
	
	
	/**
	 * Move the current animation step by one and progress to the next (if any).
	 */
	private void advance() {
		Orientation orientation = current();
		if(orientation == null){
			return;
		}
		// on the first step take the start values from the map and set
		// the start time
		if (orientation.changeStamp == -1) {
			GeoMap map = orientation.owner.getModel();
			orientation.lastValues[0] = map.centerX;
			orientation.lastValues[1] = map.centerY;
			orientation.lastValues[2] = map.getZoomPercent();
			orientation.lastValues[3] = Orientation.normalizeAngle(-map.rotation % 360);
			// Shifts the start by 360 so rotation goes the short way, e.g. 350 to 10 becomes -10
			// to 10.
			if (Math.abs(orientation.lastValues[3] - orientation.values[3]) > 180)
				orientation.lastValues[3] += orientation.lastValues[3] < 180 ? 360 : -360;
			// Zoom is interpolated in powers of two: lastCheck is log2(target/start), e.g. 100 to
			// 400 gives 2, so the midpoint of a linear run is 200.
			if (orientation.isChanged(2)) {
				long summand = FixedMath.fromInt(orientation.values[2]);
				summand = FixedMath.divide(summand, FixedMath.fromInt(orientation.lastValues[2]));
				orientation.lastCheck = FixedMath.log2(FixedMath.fromInt(2), summand);
			}

			orientation.changeStamp = System.currentTimeMillis();
		}

		// determine completedness
		long progress = System.currentTimeMillis() - orientation.changeStamp;
		// Elapsed time as a fraction of orientation.stamp, with 24 fraction bits to match the <<
		// 24 values below.
		progress = FixedMath.fromLong(progress);
		progress = FixedMath.divide(progress, orientation.stamp);
		
		boolean done = false;
		// 16777216 is 1 << 24, that is 1.0; from there the exact targets are used, which avoids
		// rounding drift.
		if (progress >= 16777216L) {
			done = true;
			System.arraycopy(orientation.values, 0, orientation.spare, 0,
					orientation.values.length);
		} else {
			if (mode == 1) {
				orientation.spare[0] = FixedMath.toInt(FixedMath
						.cosineInterpolate(progress, (long) orientation.lastValues[0] << 24,
								(long) orientation.values[0] << 24));
				orientation.spare[1] = FixedMath.toInt(FixedMath
						.cosineInterpolate(progress, (long) orientation.lastValues[1] << 24,
								(long) orientation.values[1] << 24));
				if (orientation.isChanged(2)) {
					// 33554432 is 2 << 24, the same base 2 used when lastCheck was computed.
					orientation.spare[2] = FixedMath
							.toInt(orientation.lastValues[2]
									* FixedMath.pow(
											33554432L,
											FixedMath.cosineInterpolate(
													progress, 0, orientation.lastCheck)));
				}
				orientation.spare[3] = FixedMath.toInt(FixedMath
						.cosineInterpolate(progress, (long) orientation.lastValues[3] << 24,
								(long) orientation.values[3] << 24));
			} else if (mode == 2) {
				orientation.spare[0] = FixedMath
						.toInt(FixedMath.cubicInterpolate(progress, (long) orientation.anchors[0] << 24,
								(long) orientation.lastValues[0] << 24,
								(long) orientation.values[0] << 24,
								(long) orientation.anchors[2] << 24));
				orientation.spare[1] = FixedMath
						.toInt(FixedMath.cubicInterpolate(progress, (long) orientation.anchors[1] << 24,
								(long) orientation.lastValues[1] << 24,
								(long) orientation.values[1] << 24,
								(long) orientation.anchors[3] << 24));
				if (orientation.isChanged(2)) {
					orientation.spare[2] = FixedMath
							.toInt(orientation.lastValues[2]
									* FixedMath.pow(33554432L,
											FixedMath.cubicInterpolate(progress, 0, 0,
													orientation.lastCheck, orientation.lastCheck)));
				}
				// Rotation has no anchors, so its endpoints are repeated as outer control points.
				orientation.spare[3] = FixedMath.toInt(FixedMath
						.cubicInterpolate(progress, (long) orientation.lastValues[3] << 24,
								(long) orientation.lastValues[3] << 24,
								(long) orientation.values[3] << 24,
								(long) orientation.values[3] << 24));
			} else {
				// Any other mode value falls back to linear interpolation.
				orientation.spare[0] = FixedMath.toInt(FixedMath.interpolate(progress,
						(long) orientation.lastValues[0] << 24, (long) orientation.values[0] << 24));
				orientation.spare[1] = FixedMath.toInt(FixedMath.interpolate(progress,
						(long) orientation.lastValues[1] << 24, (long) orientation.values[1] << 24));
				if (orientation.isChanged(2)) {
					orientation.spare[2] = FixedMath
							.toInt(orientation.lastValues[2]
									* FixedMath.pow(33554432L,
											FixedMath.interpolate(progress, 0, orientation.lastCheck)));
				}
				orientation.spare[3] = FixedMath.toInt(FixedMath
						.interpolate(progress, (long) orientation.lastValues[3] << 24,
								(long) orientation.values[3] << 24));
			}
		}

		// set orientation
		GeoMap map = orientation.owner.getModel();
		// Only components that differ from the start are written to the map.
		if (orientation.isChanged(0)) {
			map.setCenterX(orientation.spare[0]);
		}
		if (orientation.isChanged(1)) {
			map.setCenterY(orientation.spare[1]);
		}
		if (orientation.isChanged(2)) {
			map.setZoomPercent(orientation.spare[2]);
		}
		if (orientation.isChanged(3)) {
			map.setRotation(orientation.spare[3]);
		}
		map.setChanged(true);

		owner.refreshView();
		
		// clean up orientation
		if (done) {
			history.pop();
		}
		// With no animation left, timer events must stop reaching advance.
		if (history.empty()) {
			owner.removeListener(this);
			owner.stopPainting();
		}
	}
	
	
	public final void event(Object source, Object data1, Object data2, Object data3) {
		// On each device type exactly one of the two timer sources advances the animation.
		if (source == MapView.secondaryLabel) {
			if (!emulated) {
				advance();
			}
		} else if (source == MapView.tertiaryLabel) {
			if (emulated) {
				advance();
			}
		}
	}
	
	
	public final void error(Object source, Object data1, Object data2, String message) {
		// NOP
	}
		
}
