package unnamed;

/**
 * A value map keyed by one field of a class; enum fields are keyed by their names.
 */
public final class ValueRow {
	/**
	 * Slots without a stored value hold the default, so get() never has to tell a gap from an
	 * entry.
	 */
	private Object[] values;
	private short keyIndex;
	private short keyType;
	private Object defaultValue;
	private TypeDescriptor keyTable;
	
	public ValueRow(Object def) {
		defaultValue = def;
		values = new Object[4];
		for (int i = 0; i < values.length; i++) {
			values[i] = def;
		}
	}
	
	public final void setKey(TypeDescriptor p_keyTable, String keyName) {
        keyIndex = p_keyTable.indexOfField(keyName);
        AttributeEntry entry = p_keyTable.fields[keyIndex];
		keyTable = entry.defaultValue;
		keyType = entry.type;
	}
	
	/**
	 * A negative index throws ArrayIndexOutOfBoundsException. Growth allocates i + 4 slots:
	 * putting at 10 into 4 slots gives 14, with slots 4 to 13 set to the default before slot 10 is
	 * written.
	 */
	public final void put(int i, Object o) {
		if (i >= values.length) {
			// grow the array, filling the new slots with the default value
			Object[] newO  = new Object[i + 4];
			System.arraycopy(values, 0, newO, 0, values.length);
			for (int k = values.length; k < newO.length; k++) {
				newO[k] = defaultValue;	
			}
			values = newO;
		}
		values[i] = o;
	}
	
	/**
	 * Only null slots take the new default; slots still holding the old default keep it.
	 */
	public final void setDefault(Object defVal) {
		defaultValue = defVal;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) {
				values[i] = defVal;
			}	
		}
	}
	
	public final void putInt(int i, int v) {
		put(i, new Integer(v));	
	}
	
	public final Object get(DataObject data) {
		int i = -1;
		switch (keyType) {
		
		case 0:
			i = data.getInt(keyIndex);
			break;
		case 12:
		case 2:
			i = data.getShort(keyIndex);
			break;
		case 4:
			i = data.getByte(keyIndex);
			break;
		default:
			break;
		}
		
		// A key type outside the cases above leaves i at -1, so every lookup yields the default.
		if (i < 0 || i >= values.length) {
			return defaultValue;	
		}
		return values[i];
	}
	
	/**
	 * Adds a value for a string key. With a key type of 12 the key is looked
	 * up by name in the key table; otherwise it must be a number.
	 */
	public final void putByKey(String key, Object value) throws DataFormatException {
		int i = -1;
		if (keyType == 12) {
			for (int k = 0; k < keyTable.attributes.size; k++) {
				String seg = keyTable.getAttribute((short) k);
				if (seg.equals(key)) {
					i = k;
					break;
				}
			}
		}
		if (i < 0) {
			// Only the first character is checked, so "-1" is rejected here, while "1a" passes and
			// makes parseInt throw NumberFormatException.
			if (key.length() == 0 || key.charAt(0) < '0' || key.charAt(0) > '9') {
				throw new DataFormatException("Invalid key: " + key);
			}
			i = Integer.parseInt(key);
		}
		put(i, value);
	}
}
