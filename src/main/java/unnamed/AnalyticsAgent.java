/*
 * Collects per-session usage statistics for a MIDlet and sends them to a remote HTTP endpoint.
 * startSession resets the counters when the previous session ended more than the timeout ago. It
 * then starts a background run that loads persisted state from a record store, or creates fresh
 * state with a new device id, and then uploads. logEvent and logError fill in-memory counters, and
 * endSession serializes the session into a pending report and persists the state. Mutable state
 * lives in the single instance and is guarded by its monitor; the loaded flag holds back archiving
 * until loading finishes, and the running flag keeps uploads from overlapping.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Singleton that counts events and errors per session, keeps finished session reports in a record
 * store and uploads them over HTTPS on a background thread. Public entry points swallow every
 * Throwable. Only startSession throws, and only for missing arguments.
 */
public final class AnalyticsAgent
        implements Runnable {
    /**
     * Target of every upload in send, opened for writing with timeouts enabled.
     */
    private static String endpointUrl = "https://data.flurry.com/aar.do";
    /**
     * Empty parameter table used when logEvent receives null params, so the event is still
     * encoded, with zero pairs.
     */
    private static final Hashtable defaultParams = new Hashtable();
    private static final AnalyticsAgent instance = new AnalyticsAgent();
    /**
     * Largest gap allowed between one session's end and the next start for the two to be merged
     * into one report: 5 * 60 * 1000 = 300000 ms.
     */
    private static long sessionTimeoutMillis = 5 * 60 * 1000;
    /**
     * Read only when generateDeviceId runs on the background thread, so disableBluetooth affects
     * only device ids generated after it is called.
     */
    private static boolean bluetoothEnabled = true;
    private static boolean eventLoggingEnabled = true;
    /**
     * True between startSession and endSession; a second startSession while it is true is ignored.
     */
    private boolean started = false;
    /**
     * Set once stored or fresh state is in place; volatile because endSession reads it outside the
     * monitor.
     */
    private volatile boolean loaded = false;
    /**
     * Keeps two run threads from uploading at the same time.
     */
    private volatile boolean running = false;
    private String apiKey;
    private String appVersion;
    private String deviceId;
    /**
     * True after any upload got HTTP 200; from then on requests carry only the minimal device
     * properties.
     */
    private boolean acknowledged;
    private long lastUploadTime;
    /**
     * Archived session reports in chronological order; null until run has loaded or created state.
     */
    private Vector pendingReports;
    /**
     * Snapshot of the reports in the last built request, so that send removes exactly those on
     * success even if new reports are archived in the meantime.
     */
    private Vector sentReports;
    private long sessionStartTime;
    /**
     * -1 while a session is open; archiveSession sets it to the elapsed time.
     */
    private long sessionDuration;
    private String lastEvent;

    /**
     * Number of errors recorded during current session.
     */
    private int errorCount;
    /**
     * Maps an event name to a one-element int array, so a count is bumped in place without another
     * put; holds at most 100 names.
     */
    private Hashtable eventCounts = new Hashtable();
    /**
     * Encoded event payloads, capped at 100 entries and 5000 bytes in total.
     */
    private Vector eventPayloads = new Vector();
    /**
     * Cleared when an event payload is dropped because a limit was reached; written into the
     * session report.
     */
    private boolean complete = true;
    /**
     * Running byte total of eventPayloads; pinned at 5000 once a payload did not fit, which blocks
     * all later payloads in the session.
     */
    private int payloadBytes = 0;
    /**
     * Up to 10 entries, each {Long time, name, message, class}.
     */
    private Vector errorLogs = new Vector();

    /**
     * Only the static instance is ever created.
     */
    private AnalyticsAgent() {
    }

    /**
     * The only entry point that throws; failures inside init are swallowed.
     */
    public static void startSession(MIDlet midlet, String apiKey) {
        if (midlet == null || apiKey == null || apiKey.length() == 0) {
            throw new IllegalArgumentException("MIDlet and api key are required");
        } else {
            try {
                instance.init(midlet, apiKey);
            } catch (Throwable ex) {
            }
        }
    }

    public static void endSession() {
        try {
            AnalyticsAgent self = instance;
            boolean end = false;
            // started is flipped under the monitor so that only one of several concurrent
            // endSession calls goes on to archive.
            synchronized (self) {
                if (self.started) {
                    end = true;
                    self.started = false;
                }
            }
            // If the background load has not finished yet, the session is neither archived nor
            // saved.
            if (end && self.loaded) {
                // Archiving must come before saving so that the new report is part of the
                // persisted state.
                self.archiveSession();
                self.saveState();
            }
        } catch (Throwable ex) {
        }
    }

    public static void logEvent(String eventName, Hashtable params) {
        try {
            instance.recordEvent(eventName, params);
        } catch (Throwable ex) {
        }
    }

    public static void logError(String name, String message, String throwable) {
        try {
            instance.recordError(name, message, throwable);
        } catch (Throwable ex) {
        }
    }

    /**
     * A version set before startSession takes precedence over the MIDlet-Version attribute.
     */
    public static void setAppVersion(String version) {
        synchronized (instance) {
            instance.appVersion = version;
        }
    }

    public static void disableBluetooth() {
        synchronized (instance) {
            bluetoothEnabled = false;
        }
    }

    /**
     * Calls made while a session is started do nothing. When the time since the previous session
     * ended exceeds sessionTimeoutMillis, all per-session counters are reset and a thread is
     * started to load stored state and try an upload.
     */
    private synchronized void init(MIDlet midlet, String apiKey) {
        if (!started) {
            started = true;
            this.apiKey = apiKey;
            if (appVersion == null) {
                String ver = midlet.getAppProperty("MIDlet-Version");
                // Falls back to the MIDlet-Version attribute, then to Unknown.
                appVersion = ver != null ? ver : "Unknown";
            }
            long now = System.currentTimeMillis();
            // Example: a session that started at 1000000 ms and lasted 60000 ms, followed by a
            // start at 1400000 ms, gives a gap of 340000 > 300000, so a new session begins.
            if (sessionDuration < 0
                    || now - (sessionStartTime + sessionDuration) > sessionTimeoutMillis) {
                sessionStartTime = now;
                sessionDuration = -1L;
                lastEvent = "";
                eventCounts.clear();
                eventPayloads.removeAllElements();
                complete = true;
                payloadBytes = 0;
                errorCount = 0;
                errorLogs.removeAllElements();
                // Each fresh session starts its own thread; run skips loading if state is already
                // loaded.
                new Thread(this).start();
            } else {
                // Resuming: the counters are kept and the report archived at the previous end is
                // dropped, because the next endSession archives a replacement covering the span
                // from the unchanged sessionStartTime.
                pendingReports.removeElementAt(pendingReports.size() - 1);
            }
        }
    }

    private synchronized void recordEvent(String event, Hashtable params) {
        // truncate event name
        String eventName = truncate(event);
        if (eventName.length() == 0) {
            return;
        }
        // update counter
        int[] counter = (int[]) eventCounts.get(eventName);
        if (counter == null) {
            if (eventCounts.size() < 100) {
                (counter = new int[1])[0] = 1;
                eventCounts.put(eventName, counter);
            }
        } else {
            counter[0]++;
        }
        // verify that event logging is enabled and the payload limits are not reached
        if (eventLoggingEnabled
                && (eventPayloads.size() < 100)
                && (payloadBytes < 5000)) {
            if (params == null) {
                params = defaultParams;
            }
            // Events with more than 10 parameters are not stored, and complete stays unchanged.
            if (params.size() <= 10) {
                // encode event parameters
                byte[] encodedPayload = encodeEvent(eventName, params);
                // Example: with 4900 bytes stored, a 150-byte payload gives 5050 > 5000, so it is
                // dropped, the total is pinned at 5000 and later events fail the check above.
                if ((encodedPayload.length + payloadBytes)
                        <= 5000) {
                    // add encoded payload
                    eventPayloads.addElement(encodedPayload);
                    payloadBytes += encodedPayload.length;
                } else {
                    payloadBytes = 5000;
                    complete = false;
                }
            }
        } else {
            complete = false;
        }
    }

    /**
     * Creates a flurry event data payload for a single session event.
     *
     * @param eventName	the event name
     * @param params the event parameters
     * @return
     * byte[] encoded payload for a single session event
     */
    private static byte[] encodeEvent(String eventName, Hashtable params) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(eventName);
            // The count is taken before the loop and one pair is written per key, so the number of
            // pairs matches it.
            out.writeShort(params.size());
            for (Enumeration keys = params.keys(); keys.hasMoreElements();) {
                String key;
                String value;
                try {
                    key = (String) keys.nextElement();
                    value = (String) params.get(key);
                } catch (ClassCastException ex) {
                    // A non-String key or value is written as an empty pair, which keeps the pair
                    // count correct.
                    key = value = "";
                }
                out.writeUTF(truncate(key));
                out.writeUTF(truncate(value));
            }
            out.close();
            return bytes.toByteArray();
        } catch (IOException ex) {
        }
        return new byte[0];
    }

    /**
     * Records error details for error logs
     *
     * @param name error name
     * @param errorMessage error message
     * @param errorClass throwable
     */
    private synchronized void recordError(String name, String errorMessage, String errorClass) {
        // Every call is counted, but details are kept only for the first 10.
        errorCount++;
        if (errorLogs.size() < 10) {
            Object[] log = new Object[4];
            log[0] = new Long(System.currentTimeMillis());
            log[1] = truncate(name);
            log[2] = truncate(errorMessage);
            log[3] = truncate(errorClass);
            errorLogs.addElement(log);
        }
    }

    /**
     * Generates a device identifier from the best available source.
     */
    private static String generateDeviceId() {
        // Sources are tried in this order: IMEI properties, Bluetooth address, IMSI, then the
        // current time in hex. The prefix records which source was used. Candidates shorter than 8
        // characters are skipped.
        // try imei
        for (Enumeration e = splitList("IMEI,phone.imei,com.nokia.IMEI,com.nokia.mid.imei,com.sonyericsson.imei,com.motorola.IMEI,com.samsung.imei,com.siemens.imei,"); e.hasMoreElements();) {
            String imei;
            if (((imei = System.getProperty((String) e.nextElement())) != null)
                    && (imei.length() >= 8)) {
                return new StringBuffer().append("IMEI").append(imei).toString();
            }
        }
        // try bluetooth MAC address
        if (bluetoothEnabled && isClassAvailable("javax.bluetooth.LocalDevice")) {
            try {
                String btaddr = LocalDevice.getLocalDevice().getBluetoothAddress();
                if ((btaddr != null) && (btaddr.length() >= 8) && !btaddr.equals("012345678900")) {
                    return new StringBuffer().append("BT").append(btaddr).toString();
                }
            } catch (Exception ignore) {
            } catch (Throwable ignore) {
            }
        }
        // try imsi
        String imsi = System.getProperty("IMSI");
        if ((imsi != null) && (imsi.length() >= 8)) {
            return new StringBuffer().append("IMSI").append(imsi).toString();
        }
        // fall back to the current time in hex
        String sess = Long.toString(System.currentTimeMillis(), 16);
        return new StringBuffer().append("ID").append(sess).toString();
    }

    /**
     * Adds the property name and value if it is available
     *
     * @param list the parameter list
     * @param key the property name
     */
    private static void addProperty(Vector list, String key) {
        String value = System.getProperty(key);
        // Absent or empty properties add nothing, which keeps the list in key/value pairs.
        if ((value != null) && (value.length() > 0)) {
            list.addElement(key);
            list.addElement(value);
        }
    }

    /**
     * Creates a collection of device information
     *
     * @return
     * Vector
     */
    private Vector collectDeviceInfo() {
        Vector list = new Vector();
        // After a successful upload, only two identifying properties are sent.
        if (acknowledged) {
            // add minimal device parameters
            addProperty(list, "device.model");
            addProperty(list, "microedition.platform");
            return list;
        }
        // add memory and storage capacities
        list.addElement("runtime.total.memory");
        list.addElement(Long.toString(Runtime.getRuntime().totalMemory()));
        list.addElement("storage.available");
        list.addElement(Integer.toString(getAvailableStorage()));
        // add system properties
        for (Enumeration e = splitList("audio.encodings,bluetooth.api.version,CellID,CHAPI-Version,com.nokia.mid.cellid,com.nokia.mid.countrycode,com.nokia.mid.networkid,com.nokia.network.access,com.sonyericsson.net.cellid,com.sonyericsson.net.lac,com.sonyericsson.net.mcc,commports.maxbaudrate,default.timezone,device.model,device.software.version,fileconn.dir.memorycard,fileconn.dir.memorycard.name,fileconn.dir.photos,fileconn.dir.photos.name,fileconn.dir.private,fileconn.dir.tones,fileconn.dir.tones.name,fileconn.dir.videos,fileconn.dir.videos.name,IMEI,IMSI,microedition.chapi.version,microedition.commports,microedition.configuration,microedition.encoding,microedition.global.version,microedition.hostname,microedition.io.file.FileConnection.version,microedition.jtwi.version,microedition.locale,microedition.location.version,microedition.m3g.version,microedition.media.version,microedition.pim.version,microedition.platform,microedition.profiles,microedition.sip.version,microedition.smartcardslots,microedition.timezone,MSISDN,phone.cid,streamable.contents,supports.audio.capture,supports.mixing,supports.recording,supports.video.capture,video.encodings,video.snapshot.encodings,wireless.messaging.sms.smsc,wireless.messaging.mms.mmsc,"); e.hasMoreElements();) {
            addProperty(list, (String) e.nextElement());
        }
        // add api support status
        for (Enumeration e = splitList("javax.bluetooth.LocalDevice,javax.microedition.content.ContentHandler,javax.microedition.global.ResourceManager,javax.microedition.io.SocketConnection,javax.microedition.io.file.FileConnection,javax.microedition.location.Location,javax.microedition.media.control.VideoControl,javax.microedition.media.control.RecordControl,javax.microedition.payment.TransactionModule,javax.microedition.pim.PIM,javax.microedition.sip.SipConnection,javax.microedition.sip.SipServerConnection,javax.obex.Operation,javax.wireless.messaging.MessageConnection,javax.wireless.messaging.TextMessage,javax.wireless.messaging.MultipartMessage,"); e.hasMoreElements();) {
            // Unlike properties, every API name adds a pair, with the value true or false.
            String api = (String) e.nextElement();
            list.addElement(api);
            list.addElement(isClassAvailable(api) ? "true" : "false");
        }
        return list;
    }

    private static boolean isClassAvailable(String api) {
        boolean result = false;
        try {
            // Only the outcome matters; any throwable means the class counts as unavailable.
            Class.forName(api);
            result = true;
        } catch (ClassNotFoundException ignore) {
        } catch (Exception e) {
        } catch (Error e) {
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * Turns agent database information to a flurry data upload payload.
     *
     * @return
     * byte[] report data payload
     */
    private synchronized byte[] buildRequest()
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(5);
        out.writeShort(5);
        out.writeShort(8);
        // Request layout: three header shorts, send time, key, version, device id, last upload
        // time, session start, device pairs, then the reports.
        out.writeLong(System.currentTimeMillis());
        out.writeUTF(apiKey);
        out.writeUTF(appVersion);
        out.writeUTF(deviceId);
        out.writeLong(lastUploadTime);
        out.writeLong(sessionStartTime);
        // write device info
        Vector deviceInfo = collectDeviceInfo();
        // Pair count: the list holds keys and values in turn, so its size is halved; for example,
        // 10 strings give 5.
        out.writeShort(deviceInfo.size() / 2);
        for (Enumeration e = deviceInfo.elements(); e.hasMoreElements();) {
            out.writeUTF((String) e.nextElement());
        }
        // write pending report data
        int numReports = pendingReports.size();
        out.writeShort(numReports);
        // Snapshot taken under the monitor; send uses it to delete only these reports.
        sentReports = new Vector(numReports);
        for (Enumeration e = pendingReports.elements(); e.hasMoreElements();) {
            byte[] report = (byte[]) e.nextElement();
            // Reports are appended back to back without lengths, each in the layout written by
            // archiveSession.
            out.write(report);
            sentReports.addElement(report);
        }
        return bytes.toByteArray();
    }

    /**
     * Sends report data to the analytics endpoint.
     *
     * @param data report data payload
     * @return
     * true if data was sent
     */
    private boolean send(byte[] data) throws IOException {
        boolean result = false;
        HttpConnection con
                = (HttpConnection) Connector.open(endpointUrl, Connector.WRITE, true);
        try {
            con.setRequestMethod(HttpConnection.POST);
            con.setRequestProperty("Content-Type", "application/octet-stream");
            con.setRequestProperty("Content-Length", Integer.toString(data.length));
            con.setRequestProperty("Connection", "close");
            OutputStream out = ((OutputConnection) con).openOutputStream();
            out.write(data);
            out.flush();
            out.close();
            int code = con.getResponseCode();
            synchronized (this) {
                // Any other status leaves the reports pending for a later attempt.
                if (code == HttpConnection.HTTP_OK) {
                    acknowledged = true;
                    // discard stored reports
                    for (Enumeration e = sentReports.elements(); e.hasMoreElements();) {
                        // Byte arrays compare by identity, so only the exact instances that were
                        // sent are removed, never later reports with equal content.
                        pendingReports.removeElement(e.nextElement());
                    }
                    result = true;
                }
                sentReports = null;
            }
        } finally {
            // Closed even when writing or reading the status throws; the exception still reaches
            // run.
            con.close();
        }
        return result;
    }

    private synchronized void restoreState(DataInputStream in)
            throws IOException {
        // verify state version
        if (in.readUnsignedShort() < 2) {
            return;
        }
        // check that this agent has the same api key that stored the data
        if (!in.readUTF().equals(apiKey)) {
            return;
        }
        // restore contextual information
        deviceId = in.readUTF();
        acknowledged = in.readBoolean();
        lastUploadTime = in.readLong();
        // process pending report payloads
        pendingReports = new Vector();
        // A zero length marks the end; serializeState writes it after the reports.
        for (int length; (length = in.readUnsignedShort()) != 0;) {
            byte[] data = new byte[length];
            in.readFully(data);
            // convert to chronological ordering
            pendingReports.insertElementAt(data, 0);
        }
        // update state
        loaded = true;
    }

    /**
     * Reports are written newest first, so when the 16384-byte limit is reached the oldest ones
     * are dropped.
     */
    private synchronized byte[] serializeState() throws IOException {
        ByteArrayOutputStream bytes
                = new ByteArrayOutputStream(16384);
        DataOutputStream out = new DataOutputStream(bytes);
        // write storage magic number and version
        out.writeShort(46586);
        out.writeShort(2);
        // write context information
        out.writeUTF(apiKey);
        out.writeUTF(deviceId);
        out.writeBoolean(acknowledged);
        out.writeLong(lastUploadTime);
        // add stored payload data in reverse chronological order
        for (int i = pendingReports.size() - 1; i >= 0; i--) {
            byte[] report = (byte[]) pendingReports.elementAt(i);
            int length = report.length;
            // The 4 bytes cover this report's length short and the final terminator. Example: with
            // 16000 bytes written, a 400-byte report needs 16404 > 16384, so it and all older
            // reports are left out.
            if (length + bytes.size() + 4 > 16384) {
                break;
            }
            out.writeShort(length);
            out.write(report);
        }
        // add payload terminator
        out.writeShort(0);
        return bytes.toByteArray();
    }

    /**
     * Stores agent configuration, previous session data and pending report data
     * into persistent storage.
     */
    private void saveState() throws IOException, RecordStoreException {
        byte[] data = serializeState();
        // The record is always padded to the full 16384 bytes; the zero terminator stops parsing
        // before the padding.
        byte[] store = new byte[16384];

        System.arraycopy(data, 0, store, 0, data.length);

        RecordStore rms
                = RecordStore.openRecordStore("flurry.sdk.agent", true);
        try {
            // The store holds a single record, addressed as id 1, which is also the record run
            // reads.
            if (rms.getNumRecords() == 0) {
                rms.addRecord(store, 0, store.length);
            } else {
                rms.setRecord(1, store, 0, store.length);
            }
        } finally {
            rms.closeRecordStore();
        }
    }

    /**
     * Check the available persistent storage capacity
     *
     * @return
     * storage capacity
     */
    private static int getAvailableStorage() {
        // Stays 0 when the store cannot be opened.
        int available = 0;
        try {
            RecordStore agentStore;
            agentStore = RecordStore.openRecordStore("flurry.sdk.agent", true);
            available = agentStore.getSizeAvailable();
            agentStore.closeRecordStore();
        } catch (RecordStoreException ignore) {
        }
        return available;
    }

    private synchronized void archiveSession()
            throws IOException {
        // The duration runs from the start time kept across resumed sessions, so a resumed session
        // produces one longer report.
        sessionDuration = System.currentTimeMillis() - sessionStartTime;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(appVersion);
        out.writeLong(sessionStartTime);
        out.writeLong(sessionDuration);
        out.writeUTF(lastEvent);
        out.writeBoolean(false);
        // write session event data
        out.writeShort(eventCounts.size());
        for (Enumeration e = eventCounts.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            int[] counter = (int[]) eventCounts.get(key);
            out.writeUTF(key);
            out.writeInt(counter[0]);
        }
        out.writeShort(eventPayloads.size());
        // The payloads delimit themselves through encodeEvent's format, so they need no length
        // prefix.
        for (Enumeration e = eventPayloads.elements(); e.hasMoreElements();) {
            out.write((byte[]) e.nextElement());
        }
        out.writeBoolean(complete);
        // write error data
        out.writeInt(errorCount);
        out.writeShort(errorLogs.size());
        for (Enumeration e = errorLogs.elements(); e.hasMoreElements();) {
            Object[] log = (Object[]) e.nextElement();
            out.writeLong(((Long) log[0]).longValue());
            out.writeUTF((String) log[1]);
            out.writeUTF((String) log[2]);
            out.writeUTF((String) log[3]);
        }
        // add to pending reports
        pendingReports.addElement(bytes.toByteArray());
    }

    public final void run() {
        boolean success = false;
        try {
            // State is loaded once; later threads go straight to the upload.
            if (!loaded) {
                try {
                    byte[] data = null;
                    RecordStore agentStore
                            = RecordStore.openRecordStore("flurry.sdk.agent", true);
                    try {
                        if (agentStore.getNumRecords() > 0) {
                            data = agentStore.getRecord(1);
                        }
                    } finally {
                        agentStore.closeRecordStore();
                    }
                    if (data != null) {
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                        // Data that does not begin with the storage magic number causes the whole
                        // store to be deleted.
                        if (in.readUnsignedShort() == 46586) {
                            restoreState(in);
                        } else {
                            RecordStore.deleteRecordStore("flurry.sdk.agent");
                        }
                    }
                } catch (Throwable ignore) {
                }
                // Reached when there was no record, the data was rejected or anything threw: state
                // starts over with a new device id.
                if (!loaded) {
                    synchronized (this) {
                        acknowledged = false;
                        lastUploadTime = sessionStartTime;
                        deviceId = generateDeviceId();
                        pendingReports = new Vector();
                        loaded = true;
                    }
                }
            }
            synchronized (this) {
                // Only the thread that sets running uploads; a thread that finds it already set
                // does nothing.
                if (!running) {
                    success = running = true;
                }
            }
            if (success) {
                long interval = 0;
                if (interval > 0L) {
                    Thread.sleep(interval);
                }
                byte[] requestData = buildRequest();
                // State is saved only after a successful upload shrinks the pending list;
                // otherwise the reports wait in memory for endSession to save them.
                if (send(requestData)) {
                    saveState();
                }
            }
        } catch (Throwable t) {
        }
        // Cleared only by the thread that set it, even after an exception.
        if (success) {
            running = false;
        }
    }

    /**
     * Splits comma separated values into a vector and returns an enumeration
     *
     * @param csv comma separated values
     */
    private static Enumeration splitList(String csv) {
        Vector list = new Vector();
        // Only text followed by a comma becomes an element, so every list passed here ends with a
        // comma. Example: a,b, gives a and b, while a,b gives only a.
        for (int start = 0, comma; (comma = csv.indexOf(',', start)) >= 0;) {
            list.addElement(csv.substring(start, comma));
            start = comma + 1;
        }
        return list.elements();
    }

    /**
     * Truncates string to length suitable for serialization
     *
     * @param string string to truncate
     */
    private static String truncate(String string) {
        // At 255 chars of up to three modified UTF-8 bytes each, writeUTF stays far below its
        // 65535-byte limit; null becomes an empty string.
        if (string == null) {
            return "";
        } else if (string.length() > 255) {
            // truncate string
            string = string.substring(0, 255);
        }
        return string;
    }
}
