/*
 * Holds a type descriptor together with an index and an offset.
 */
package unnamed;

final class FieldRef
{
	TypeDescriptor type;

	int index;
	int offset;

	FieldRef( TypeDescriptor types, int index, int offset )
	{
		this.type = types;
		this.index = index;
		this.offset = offset;
	}
}
