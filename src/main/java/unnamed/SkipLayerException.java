package unnamed;

/** Thrown if processing of an xml element has encountered a problem, but
 * custom processing can continue nontheless.
 */
public final class SkipLayerException extends Exception {

  /**
   * GeoMap catches this around layer creation and skips only that layer.
   */
  public SkipLayerException() {
    super();
  }
  
  public SkipLayerException(String message) {
    super(message);
  }
}
