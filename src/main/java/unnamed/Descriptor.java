/*
 * Mutable holder for a label's text, visibility flag, size and position.
 */
package unnamed;

public class Descriptor
{
	public String label;

	public boolean visible = false;

	public short size;

	public short x, y;
}
