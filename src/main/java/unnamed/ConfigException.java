package unnamed;

/**
 * A map configuration that cannot be used: a missing or malformed element or attribute.
 */
public class ConfigException extends Exception {

	public ConfigException() {
	}

	public ConfigException(String message) {
		super(message);
	}

}
