/*
 * Holds one part of a route as a DataBlock laid out by a schema shared by all parts. The schema is
 * built once, on the first constructor call. Accessors read that block's arrays by position.
 */
package unnamed;

public final class RoutePart {
	private static TypeDescriptor partSchema; // shared data structure
	public DataBlock data; // holds part data
	int partIndex;
	boolean loaded;
	Route route;

	RoutePart(Route r, int p) {
		initSchema();
		partIndex = p;
		route = r;
		loaded = false;
		data = new DataBlock();
		data.init(partSchema);
	}

	/**
	 * Synchronized and null-checked so the shared schema is built once; each field copies its
	 * layout from registered type 0, type 2 or the string type.
	 */
	private synchronized static void initSchema() {
		// return if already initialized
		if (partSchema != null)
			return;

		// init part schema
		TypeDescriptor type = new TypeDescriptor("RoutePart", (short) 2);
		type.copyFieldsFrom("length", TypeRegistry.typeAt(0));
		type.copyFieldsFrom("time", TypeRegistry.typeAt(0));
		type.copyFieldsFrom("seqno", TypeRegistry.typeAt(2));
		type.copyFieldsFrom("type", TypeRegistry.typeAt(2));
		type.copyFieldsFrom("startDir", TypeRegistry.typeAt(2));
		type.copyFieldsFrom("endDir", TypeRegistry.typeAt(2));
		type.copyFieldsFrom("name", TypeRegistry.findType("string"));
		type.copyFieldsFrom("point", TypeRegistry.typeAt(0));
		type.copyFieldsFrom("x", TypeRegistry.typeAt(0));
		type.copyFieldsFrom("y", TypeRegistry.typeAt(0));
		partSchema = type;
		
	}

	public int[] getXCoords() {
		return (int[]) data.arrays[9];
	}

	public int[] getYCoords() {
		return (int[]) data.arrays[10];
	}

	/**
	 * The point count is the length of array 0, the same array getLength indexes.
	 */
	public int getPointCount() {
		return ((int[]) data.arrays[0]).length; 
	}

	public int getLength(int i) {
		return ((int[]) data.arrays[0])[i];
	}

	public int getTime(int i) {
		return ((int[]) data.arrays[1])[i];
	}

	/**
	 * The no-argument form leaves data, route and partIndex unset, so accessors must not be called
	 * on it.
	 */
	public RoutePart() {
	}

}
