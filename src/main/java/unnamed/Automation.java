package unnamed;

/**
 * The automation hook that AutomationFactory hands out: a ResultListener that can also look up
 * device values by name.
 */
public interface Automation extends ResultListener {
	String localize(String key);
}
