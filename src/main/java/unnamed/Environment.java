package unnamed;

/**
 * Common type of the displayed and loaded elements. Each role has an interface of its own:
 * Screen (showing, painting, input), LogHandler (logging), XmlNode (settings lookup and child
 * elements), StreamSource (opening a stream), InputProvider (loading tile data), MapHandler (map
 * input), LayerFactory (building layer objects), Sortable (ordering) and RouteStep (route steps).
 */
public interface Environment {
}
