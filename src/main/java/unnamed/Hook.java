/*
 * Base callback whose every method does nothing and returns null or 0, so subclasses override only
 * the calls they handle.
 */
package unnamed;

public class Hook {

	public byte[] getPayload(String mime) {
		return null;
	}

	public void onText(String text) {
	}

	public void onEvent(String what, int txn) {
	}

	public void onError(String msg) {
	}

	public void onPacket(String mime, byte flag, byte[] data) {
	}

	public void onReset() {
	}

	public void onClose() {
	}

	public void setMode(int mode) {
	}

	public int getCount() {
		return 0;
	}
}
