/*
 * Gives reader processors that work over Bluetooth GATT a shared base. When services are
 * discovered, it turns on notifications for every characteristic that accepts them and picks a
 * write characteristic as the receive channel. It also queues descriptor writes that enable
 * notifications or indications. The queue is drained one write at a time: onServicesDiscovered
 * starts it, and each onDescriptorWrite callback sends the next, so the shared queue only holds
 * writes not yet handed to the GATT layer. Which descriptors are written and which UUIDs are kept
 * depends on GetPreferedUUIDs from the service's current processor. The remaining callbacks are
 * empty or fixed-result defaults.
 */
package ecm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.net.wifi.p2p.WifiP2pDeviceList;

import exceptions.ExceptionManager;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class CoreECMProcessor implements ICoreECMProcessor{

    /** Descriptor writes waiting their turn: the GATT layer runs one operation at a time. */
    private final Queue<BluetoothGattDescriptor> descriptorsToWrite = new ConcurrentLinkedQueue<BluetoothGattDescriptor>();

    /**
     * Everything sits inside one try, so a failure is published rather than thrown back into the
     * Bluetooth callback. A failure on a single characteristic is caught inside the loop, so the
     * remaining characteristics are still handled.
     */
    public void onServicesDiscovered(BluetoothGatt gatt, int status){
        try {
            ECMService ecmService = ECMService.GetInstance();
            // The preferred UUIDs come from the processor held by the service, which need not be
            // this instance; the default in this class returns null.
            PreferedUUIDs localPreferedUUIDs = ecmService.readerInfo.ECMProcessor.GetPreferedUUIDs();
            PreferedUUIDs foundPreferedUUIDs = null;
            // Writes left over from an earlier discovery are dropped so the chain does not write
            // descriptors from a stale service list.
            descriptorsToWrite.clear();

            List<BluetoothGattService> list = gatt.getServices();
            for (BluetoothGattService service : list){
                if (service != null){
                    ecmService.WriteLog(service.getUuid().toString() + " discovered service", "TYPE: " + service.getType(), enumECMLogType.RAW_DATA);
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics){
                        if (characteristic != null){
                            try {
                                int properties =  characteristic.getProperties();
                                // Turns on local delivery of changes for every characteristic.
                                // Only when this succeeds can the characteristic become the write
                                // candidate or have descriptors queued.
                                boolean notificationSet = gatt.setCharacteristicNotification(characteristic, true);

                                if (notificationSet) {
                                    ecmService.WriteLog(characteristic.getUuid().toString() + " setCharacteristicNotification","OK - Properties: " + properties, enumECMLogType.RAW_DATA);

                                    // Any characteristic with the write property is a candidate,
                                    // whatever other properties it also has.
                                    if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0){
                                        // The first write-capable characteristic seen becomes the
                                        // candidate.
                                        if (foundPreferedUUIDs == null) {
                                            foundPreferedUUIDs = new PreferedUUIDs();
                                            foundPreferedUUIDs.RX_Service = service.getUuid();
                                            foundPreferedUUIDs.RX_Characteristic = characteristic.getUuid();
                                            foundPreferedUUIDs.Properties = properties;
                                        }else{
                                            // A later one replaces it only with a strictly smaller
                                            // property mask, so ties keep the earlier one. For
                                            // example, write only (0x08) replaces read plus write
                                            // (0x0A), since 8 < 10.
                                            if (foundPreferedUUIDs.Properties > properties){
                                                foundPreferedUUIDs.RX_Service = service.getUuid();
                                                foundPreferedUUIDs.RX_Characteristic = characteristic.getUuid();
                                                foundPreferedUUIDs.Properties = properties;
                                            }
                                        }
                                    }

                                    // With a non-empty preferred map, only characteristics named
                                    // in it get a descriptor queued. The map value chooses the
                                    // notification descriptor (0) or the indication descriptor
                                    // (1), and any other value queues nothing.
                                    if (localPreferedUUIDs != null && localPreferedUUIDs.Notifications_Indications_UUID.size() != 0){
                                        // Keys are matched in lower case, which is the form
                                        // UUID.toString produces.
                                        if (localPreferedUUIDs.Notifications_Indications_UUID.containsKey(characteristic.getUuid().toString().toLowerCase())){
                                            int value = localPreferedUUIDs.Notifications_Indications_UUID.get(characteristic.getUuid().toString());
                                            switch (value){
                                                case 0:
                                                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(ecmService.NOTIFY_UUID);
                                                    try {
                                                        // setValue only stores the bytes on the descriptor
                                                        // object; they reach the device later, when the
                                                        // queue gets to this descriptor.
                                                        if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                                            // The Android GATT layer runs one operation at a
                                                            // time, so the write waits its turn in the queue.
                                                            descriptorsToWrite.add(descriptor);
                                                            ecmService.WriteLog(descriptor.getUuid().toString() + " setDescriptor", "OK NOTIFICATION", enumECMLogType.RAW_DATA);

                                                        } else {
                                                            ecmService.WriteLog(descriptor.getUuid().toString() + "setDescriptor", "FAILED NOTIFICATION", enumECMLogType.RAW_DATA);
                                                        }
                                                    }catch (Exception exc){
                                                        ecmService.WriteLog(descriptor.getUuid().toString() + " setDescriptor", "FAILED NOTIFICATION exc: " + exc.getMessage(), enumECMLogType.RAW_DATA);
                                                    }
                                                    break;
                                                case 1:
                                                    descriptor = characteristic.getDescriptor(ecmService.INDICATION_UUID);
                                                    try {
                                                        if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                                                            descriptorsToWrite.add(descriptor);
                                                            ecmService.WriteLog(descriptor.getUuid().toString() + " setDescriptor", "OK INDICATION", enumECMLogType.RAW_DATA);

                                                        } else {
                                                            ecmService.WriteLog(descriptor.getUuid().toString() + " setDescriptor", "FAILED INDICATION", enumECMLogType.RAW_DATA);
                                                        }
                                                    }catch (Exception exc){
                                                        ecmService.WriteLog(descriptor.getUuid().toString() + " setDescriptor", "FAILED INDICATION exc: " + exc.getMessage(), enumECMLogType.RAW_DATA);
                                                    }
                                                    break;
                                            }
                                        }
                                    }else{
                                        // Without a preferred map, every descriptor of the
                                        // characteristic, whatever its UUID, is given the
                                        // notification value and queued.
                                        if (characteristic.getDescriptors() != null) {
                                            for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                                                if (descriptor != null) {
                                                    try{
                                                        if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                                            descriptorsToWrite.add(descriptor);
                                                            ecmService.WriteLog(descriptor.getUuid().toString() + " setDescriptor", "OK NOTIFICATION", enumECMLogType.RAW_DATA);
                                                        }else{
                                                            ecmService.WriteLog(descriptor.getUuid().toString() + "setDescriptor", "FAILED NOTIFICATION", enumECMLogType.RAW_DATA);
                                                        }
                                                    }catch (Exception exc){
                                                        try {
                                                            ecmService.WriteLog(descriptor.getUuid().toString() + " setDescriptor", "FAILED NOTIFICATION exc: " + exc.getMessage(), enumECMLogType.RAW_DATA);
                                                        } catch (Exception logExc){
                                                            ecmService.WriteLog(descriptor.getUuid().toString() + " setDescriptor", "FAILED exc: " + logExc.getMessage(), enumECMLogType.RAW_DATA);
                                                            ExceptionManager.Publish(logExc, this.getClass().getSimpleName(), "setNotificationForCharacteristic.setDescriptor", false);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }else{
                                    // A characteristic whose notification could not be enabled is
                                    // neither a write candidate nor given any descriptor writes.
                                    ecmService.WriteLog(characteristic.getUuid().toString() + " setCharacteristicNotification", "FAILED", enumECMLogType.RAW_DATA);
                                }
                            } catch (Exception exc){
                                ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onServicesDiscovered.setCharacteristics", false);
                            }
                        }
                    }
                }
            }
            // The chain starts only after every descriptor is queued, so each completion callback
            // finds the rest waiting.
            WriteNextDescriptor(gatt);
            // A processor's own UUIDs win even when discovery found a candidate. If no notified
            // characteristic had the write property, foundPreferedUUIDs stays null and so does
            // preferedUUIDs.
            if (localPreferedUUIDs != null){
                ecmService.preferedUUIDs = localPreferedUUIDs;
            }else{
                ecmService.preferedUUIDs = foundPreferedUUIDs;
            }

            if (ecmService.preferedUUIDs != null) {
                try {
                    // Uses the service's stored bluetoothGatt, not the gatt argument. A missing
                    // service or characteristic ends in an exception that is published, not
                    // thrown.
                    BluetoothGattService btGattService = ecmService.bluetoothGatt.getService(ecmService.preferedUUIDs.RX_Service);
                    BluetoothGattCharacteristic rxCharacteristic = btGattService.getCharacteristic(ecmService.preferedUUIDs.RX_Characteristic);
                    ecmService.bluetoothGatt.setCharacteristicNotification(rxCharacteristic, true);
                }catch (Exception exc){
                    ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onServicesDiscovered.setCharacteristicNotification", false);
                }
            }

            // Only reader types with a positive write-command timer start sending commands from
            // here.
            if (ecmService.readerInfo.ReaderType.GetWriteCommandTimerMs() > 0) {
                ecmService.WriteCommand();
            }
        }catch (Exception exc){
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "onServicesDiscovered", false);
        }
    }

    public void onCharacteristicChanged(String characteristicUUID, byte[] buffer) {

    }

    public void onCharacteristicRead(String characteristicUUID, byte[] buffer) {
    }

    /**
     * The default ignores the bytes, only tells the service that vehicle info changed, and always
     * returns false.
     */
    public boolean ProcessBuffer(byte[] buffer) {
        try {
            ECMService.GetInstance().onVehicleInfoChanged();
        }catch (Exception exc){
            ExceptionManager.Publish(exc, this.getClass().getSimpleName(), "ProcessBuffer", false);
        }
        return false;
    }

    public void onSocketConnectionChange(final int state) {}

    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState){

    }

    /**
     * Each completed write, whatever its status, moves the chain on to the next queued descriptor.
     */
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
        WriteNextDescriptor(gatt);
    }

    /** Writes the next queued descriptor the GATT layer takes; its onDescriptorWrite writes the one after. */
    private void WriteNextDescriptor(BluetoothGatt gatt){
        // poll removes the head and gives null on an empty queue, which ends the chain.
        BluetoothGattDescriptor next = descriptorsToWrite.poll();
        // A refused write gets no callback, so the one after it is tried at once.
        while (next != null && !gatt.writeDescriptor(next)) next = descriptorsToWrite.poll();
    }

    public void onCharacteristicWrite(String characteristicsUUID, byte[] buffer){

    }

    public void setIgnitionCheck(){};

    /**
     * The default processor reports ready straight away.
     */
    public boolean ProcessorReady() {
        return true;
    }

    public void ExecuteCommands(){}

    public byte[] GetCommandToSend() {
        return null;
    }

    public void resetProperties(int typeUpdate) {}

    public void onVehicleChanged() {}

    public void updateFirmware()
    {

    }

    /**
     * Returning null makes onServicesDiscovered choose the receive characteristic itself and queue
     * notification writes for all descriptors of notified characteristics.
     */
    public PreferedUUIDs GetPreferedUUIDs(){
        return null;
    }

    public void onDiscoveredPeers(WifiP2pDeviceList peers){}
}
