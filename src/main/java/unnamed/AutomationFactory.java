/*
 * Lazily creates one Automation and caches it in a static field; every path ends with a
 * NoOpAutomation. A Throwable other than ClassNotFoundException is first logged as a warning with
 * its class and message.
 */
package unnamed;

public final class AutomationFactory {
	private static Automation automation;

	public static Automation getAutomation() {
		if (automation == null) {
	
			try {
				// keeps the ClassNotFoundException handler reachable
				if (false) {
					throw (ClassNotFoundException) null;
				}
				automation =	new NoOpAutomation();
			} catch	(ClassNotFoundException	e) {
				automation = new NoOpAutomation();
					
			} catch	(Throwable	e) {
				DebugCanvas.logWarning("AutomationImpl could not be instantiated" + ": " + e.getClass().getName() + " - " + e.getMessage());
				automation = new NoOpAutomation();
			}
		}
	
		return automation;
	}

}
