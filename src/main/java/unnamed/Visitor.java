/*
 * Base visitor over XmlNode values; visit does nothing unless overridden.
 */
package unnamed;

public abstract class Visitor {

	public void visit(XmlNode t) { }
}
