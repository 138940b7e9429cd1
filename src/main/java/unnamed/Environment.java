package unnamed;

/**
 * Common type of the displayed and loaded elements. It declares no members; showing, painting,
 * input, settings lookup, child elements and logging are declared by Screen, XmlNode, LogHandler
 * and the other interfaces of those roles.
 */
public interface Environment {
}
