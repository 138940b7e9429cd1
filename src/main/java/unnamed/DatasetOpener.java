package unnamed;

/**
 * Marks the object that a DatasetRegistry is created for; the registry opens databases itself.
 */
public interface DatasetOpener {
}
