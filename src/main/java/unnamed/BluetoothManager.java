/*
 * Provides one shared Bluetooth search manager and a static list of result listeners. On its first
 * call, getInstance creates the BluetoothSearch subclass by reflection. If that fails, it falls
 * back to this base class, whose methods do nothing and report Bluetooth as unavailable.
 * notifyListeners sends each event to every registered listener.
 */
package unnamed;

import java.util.Vector;

public class BluetoothManager
{
    /**
     * Created lazily by getInstance and null until then, which shutdown relies on.
     */
    private static BluetoothManager instance;
    /**
     * Created in the static initializer, so addListener and notifyListeners work even before
     * getInstance has run.
     */
    private static Vector listeners;
    
    public static BluetoothManager getInstance() {
        if (BluetoothManager.instance == null) {
            try {
                DebugCanvas.addEntry("init bluetooth module");
                // Loaded by name, so this class still runs where the subclass or the API it
                // depends on is absent; the cast requires it to extend this class.
                BluetoothManager.instance = (BluetoothManager)Class.forName("unnamed.BluetoothSearch").newInstance();
                DebugCanvas.logWithTag("bluetooth enabled", null, null);
            }
            catch (NoClassDefFoundError noClassDefFoundError) {
                DebugCanvas.addEntry(noClassDefFoundError.getClass().getName() + ": " + noClassDefFoundError.getMessage());
                // A missing dependent class falls back to the do-nothing base instance.
                BluetoothManager.instance = new BluetoothManager();
            }
            catch (Throwable t) {
                DebugCanvas.addEntry(t.getClass().getName() + ": " + t.getMessage());
                DebugCanvas.logException("Error during bluetooth search manager setup", t);
                // Any other failure is logged and also falls back, so getInstance never returns
                // null.
                BluetoothManager.instance = new BluetoothManager();
            }
        }
        return BluetoothManager.instance;
    }
    
    /**
     * The base version never has Bluetooth; a subclass can override this.
     */
    public boolean isAvailable() {
        return false;
    }
    
    protected BluetoothManager() {
    }
    
    public void startSearch() {
    }
    
    public void cancel() {
    }
    
    /**
     * Returns without creating an instance if getInstance was never called.
     */
    public static void shutdown() {
        if (BluetoothManager.instance == null) {
            return;
        }
        BluetoothManager.instance.cancel();
    }
    
    /**
     * A listener already present (by equals) is not added again, so it gets each event once.
     */
    public static final void addListener(final ResultListener element) {
        if (BluetoothManager.listeners.contains(element)) {
            return;
        }
        BluetoothManager.listeners.addElement(element);
    }
    
    public static void notifyListeners(final Object o, final Object o2, final Object o3, final Object o4) {
        // The size is read once, so a listener added during notification is not called in this
        // round.
        for (int size = BluetoothManager.listeners.size(), i = 0; i < size; ++i) {
            try {
                ((ResultListener) BluetoothManager.listeners.elementAt(i)).event(o, o2, o3, o4);
            }
            catch (Exception ex) {
                // A failing listener is logged and skipped, so the rest still get the event.
                DebugCanvas.logException("Bluetooth notification failed", ex);
            }
        }
    }
    
    static {
        BluetoothManager.listeners = new Vector();
    }
}
