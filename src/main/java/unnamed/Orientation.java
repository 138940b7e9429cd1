package unnamed;

/**
 * The viewport orientation, holding the current view values
 * including the angle.
 *  
 */
public final class Orientation {

	int lastValues[];
	public int values[];
	int spare[];
	
	MapView owner;

	int[] anchors;

	/** Start time as a fixed-point value. */
    long stamp;
	long changeStamp;
	long lastCheck;

	/**
	 * The tag argument is not used by this constructor.
	 */
	public Orientation(MapView owner, int preset[], int startTime, byte tag) {
		this(owner, preset, startTime);
	}

	private Orientation(MapView owner, int preset[], int startTime) {
		super();
		lastValues = new int[4];
		values = new int[4];
		spare = new int[4];
		anchors = new int[4];
		
		this.owner = owner;
		
		// initialize defaults
		System.arraycopy(preset, 0, values, 0, values.length);
		// Maps -90 to 270 and 450 to 90, so the stored angle is always 0 to 359.
		values[3] = normalizeAngle(preset[3] % 360);
		
		// Anchors hold the model size and the starting position (values 0 and 1).
		anchors[0] = this.owner.getModel().width;
		anchors[1] = this.owner.getModel().height;
		anchors[2] = values[0];
		anchors[3] = values[1];
		
		// initialize model state
		changeStamp = -1; 
        stamp = FixedMath.fromInt(startTime);
	}

	/** Return angle from 0-359. Converts negative angles. */
	static int normalizeAngle(int v) {
		if (v < 0)
			return 360 + v;
		return v;
	}

	/** Returns true if a view parameter changed.
	 * @param index the parameter to check for changes. */ 
	final boolean isChanged(int index) {
		// lastValues starts all zeros, so any nonzero value reports as changed until lastValues is
		// written.
		return lastValues[index] != values[index];
	}
	
    /**
     * Returns a script object's handler if it is an ActionField, else null.
     */
    public static ActionField findHandler(final ScriptObject object) {
        // The object must be non-null. Returns null when there is no handler or its value is not
        // an ActionField.
        ScriptObject attribute;
        ActionField result = null;
        if ((attribute = object.callMethod("handler", null, null)) != null
                && attribute.getValue() != null
                && attribute.getValue() instanceof ActionField) {
            result = (ActionField) attribute.getValue();
        }
        return result;
    }
	
    /** Applies a set of properties to a query builder. */
    public static void applyProperties(final PropSet properties,
            final QueryBuilder builder) {
        // A null set does nothing. Keys and values are parallel arrays read up to size.
        if(properties != null) {
            int count = properties.size;
            for(int i=0;i<count;i++) {
                final ScriptObject value = properties.values[i];
                final String text = value.toStr();
                builder.setParam(properties.keys[i], text, true);
            }
        }
    }

    private Orientation() { /* disallow empty constructor */ }
}
