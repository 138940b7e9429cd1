package unnamed;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Busca los dispositivos Bluetooth cercanos y notifica
 * cada dispositivo encontrado como un evento de
 * {@link BluetoothManager}.
 */
public class BluetoothSearch extends BluetoothManager implements Runnable, DiscoveryListener {
   /**
    * wait/notify monitor; run waits here until inquiryCompleted.
    */
   private final Object lock = new Object();
   private boolean inquiryDone = false;
   private boolean searching = false;
   
   /**
    * Devuelve <code>true</code> independientemente de si
    * el dispositivo realmente disponga o no de esta
    * capacidad de búsqueda.
    * @return <code>true</code>
    */
   public final boolean isAvailable() {
       // Always true; a device without Bluetooth fails later, in run, with a finished event
       // carrying false.
       return true;
   }
   
   /**
    * Crea un nuevo hilo en donde se ejecutará la
    * búsqueda.
    * <br>
    * Si previamente se está llevando
    * a cabo una búsqueda, el método es ignorado.
    */
   public final void startSearch() {
       // The flag is set here and cleared only when run ends, so a start call during a search is
       // ignored.
       if(searching) {
           return; // Ignore overlapping searches
       }

       searching = true;
       new Thread(this).start();
   }
   
   /**
    * Interrumpe cualquier búsqueda actual a través
    * de <code>DiscoveryAgent.cancelInquiry()</code>.<br>
    * @see DiscoveryAgent
    */
   public final void cancel() {
       try {
           if(!searching) {
               return;
           }
           // A cancelled inquiry still reaches inquiryCompleted, which releases the waiting run.
           LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(this);
       } catch(final Throwable t) {
           ;
       }
   }
   
   /**
    * Notifica los dispositivos ya conocidos, inicia la
    * búsqueda y espera a que termine.
    * <br><br>
    * En caso de error se notifica el fin de la búsqueda
    * con un objeto de tipo {@link Boolean} y su valor en falso.
    */
   public void run() {
       try {
           notifyListeners("Bluetooth search started event", null, null, null); // disparamos un evento
           
           // Obtenemos una instancia del dispositivo local y hacemos que sea contactable por otros dispositivos.
           final LocalDevice localDevice = LocalDevice.getLocalDevice();
           // The local device also becomes discoverable to others while searching.
           localDevice.setDiscoverable(DiscoveryAgent.GIAC);
           
           // Obtenemos el agente de esta App
           final DiscoveryAgent discoveryAgent = localDevice.getDiscoveryAgent();
           
           // Dispositivos en caché
           final RemoteDevice[] cachedDevices = discoveryAgent.retrieveDevices(DiscoveryAgent.CACHED);
           // Cached and pre-known devices are reported before the inquiry, so one device may be
           // reported more than once.
           for(int i = 0; cachedDevices != null && i < cachedDevices.length; i++) {
               deviceDiscovered(cachedDevices[i], null);
           }
           
           // Dispositivos conocidos
           final RemoteDevice[] knownDevices = discoveryAgent.retrieveDevices(DiscoveryAgent.PREKNOWN);
           for(int i = 0; knownDevices != null && i < knownDevices.length; i++) {
               deviceDiscovered(knownDevices[i], null);
           }
           
           synchronized(lock) {
               inquiryDone = false;
           }
           // Inicia la búsqueda de dispositivos
           discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
           
           synchronized(lock) {
               while(!inquiryDone) {
                   lock.wait();
               }
           }
       } catch(final BluetoothStateException e) {
           // A finished event with Boolean false when Bluetooth is unavailable or fails to start.
           notifyListeners("Bluetooth search finished event", null, null, new Boolean(false));
       } catch(final Throwable t) {
           DebugCanvas.logException("Error while searching for bluetooth devices", t);
           // generate finished event even on error.
           notifyListeners("Bluetooth search finished event", null, null, new Boolean(false));
       }
       searching = false;
   }
   
   /**
    * Notifica la dirección y el nombre del dispositivo
    * encontrado; si no se obtiene el nombre se usa la dirección.
    */
    public void deviceDiscovered(final RemoteDevice remoteDevice, final DeviceClass deviceClass) {
        // Obtener la cadena con la dirección del dispositivo encontrado
        final String address = remoteDevice.getBluetoothAddress();
        String remoteDeviceName = null;
        try {
            // Tries the cached name first without contacting the device, then asks the device, and
            // falls back to the address.
            remoteDeviceName = remoteDevice.getFriendlyName(false);
        } catch(final IOException e) {
        }
        if(remoteDeviceName == null) {
            try {
                remoteDeviceName = remoteDevice.getFriendlyName(true);
            } catch(final IOException e) {
                remoteDeviceName = address;
            }
        }

        // The address is sent as the sender and the name as the context.
        notifyListeners("Bluetooth device found event", address, remoteDeviceName, null);
    }
    
    /**
     * Notifica la finalización de la búsqueda.
     * @param arg0
     * 				El estado de la búsqueda.
     */
    public void inquiryCompleted(final int arg0) {
        synchronized(lock) {
            inquiryDone = true;
            lock.notifyAll();
        }
        
        // Only INQUIRY_ERROR reports false; a completed or cancelled inquiry reports true.
        if(arg0 == DiscoveryListener.INQUIRY_ERROR) {
            notifyListeners("Bluetooth search finished event", null, null, new Boolean(false));
        } else {
            notifyListeners("Bluetooth search finished event", null, null, new Boolean(true));
        }
    }
    
    /**
     * Only device discovery is used; service callbacks are ignored.
     */
    public void servicesDiscovered(final int arg0, final ServiceRecord[] arg1) {
    }
    
    public void serviceSearchCompleted(final int arg0, final int arg1) {
    }
}
