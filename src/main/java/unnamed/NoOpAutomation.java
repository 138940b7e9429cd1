/*
 * Automation that ignores events and errors; localize returns the system property named by the
 * text, or null when none is set.
 */
package unnamed;

final class NoOpAutomation implements Automation {

	public void event(final Object rid, final Object hint,
			final Object cookie, final Object detail) {
	}

	public void error(final Object rid, final Object details,
			final Object cookie, final String error) {
	}

	public String localize(final String txt) {
		return System.getProperty(txt);
	}

}
