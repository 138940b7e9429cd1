/*
 * Non-instantiable subclass of IntArrayDecoder that adds no members of its own.
 */
package unnamed;

final class LayoutHelper extends IntArrayDecoder {

	private LayoutHelper() {}
		
}
