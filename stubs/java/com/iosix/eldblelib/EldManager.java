// Stand-in for the iOSiX ELD BLE SDK (com.iosix.eldblelib), a device SDK that no package registry
// serves. It holds only what ecm.iosix_ble.ECMProcessor uses, and talks to the ELD over Android BLE:
// ScanForElds scans for 10 s; ConnectToELd connects, subscribes to every notify characteristic and
// hands each record (the bytes after the first of each packet, up to '\n') to the data callback.
// The firmware version is the last field of the records (digits only). An update is a file
// <version>.bin in the app's files folder "eldfirmware"; StartUpdate writes it to the ELD's write
// characteristic in 20-byte pieces.
package com.iosix.eldblelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.UUID;

public class EldManager {

    private static final long SCAN_TIME_MS = 10000;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static EldManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private final LinkedList<BluetoothGattDescriptor> pendingDescriptors = new LinkedList<>();
    private final StringBuilder record = new StringBuilder();
    private String firmwareVersion = "0";

    private EldBleDataCallback dataCallback;
    private EnumSet<EldBroadcastTypes> recordTypes;
    private EldBleConnectionStateChangeCallback stateCallback;

    private EldFirmwareUpdateCallback updateCallback;
    private String updateVersion;
    private byte[] image;
    private int imageOffset;

    private EldManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized EldManager GetEldManager(Context context, String key) {
        if (instance == null) {
            instance = new EldManager(context);
        }
        return instance;
    }

    public void ScanForElds(final EldBleScanCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanResult(null);
            return;
        }
        final ArrayList<String> found = new ArrayList<>();
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String address = result.getDevice().getAddress().replace(":", "");
                if (!found.contains(address)) {
                    found.add(address);
                }
            }
        };
        scanner.startScan(scanCallback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.stopScan(scanCallback);
                callback.onScanResult(found.isEmpty() ? null : found);
            }
        }, SCAN_TIME_MS);
    }

    /** mac: the ELD address without colons. */
    public void ConnectToELd(EldBleDataCallback dataCallback, EnumSet<EldBroadcastTypes> recordTypes,
                             EldBleConnectionStateChangeCallback stateCallback, String mac) {
        this.dataCallback = dataCallback;
        this.recordTypes = recordTypes;
        this.stateCallback = stateCallback;
        StringBuilder address = new StringBuilder();
        for (int i = 0; i + 1 < mac.length(); i += 2) {
            address.append(i == 0 ? "" : ":").append(mac, i, i + 2);
        }
        DisconnectEld();
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address.toString().toUpperCase())
                .connectGatt(context, false, gattCallback);
    }

    public void DisconnectEld() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        writeCharacteristic = null;
        image = null;
    }

    /** Version of the newest image in the "eldfirmware" folder, "0" when there is none. */
    public String CheckFirmwareUpdate() {
        int newest = 0;
        File[] files = new File(context.getFilesDir(), "eldfirmware").listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.matches("\\d+\\.bin")) {
                    newest = Math.max(newest, Integer.parseInt(name.substring(0, name.length() - 4)));
                }
            }
        }
        return String.valueOf(newest);
    }

    public String GetFirmwareVersion() {
        return firmwareVersion;
    }

    public void StartUpdate(EldFirmwareUpdateCallback callback) {
        updateCallback = callback;
        try {
            updateVersion = CheckFirmwareUpdate();
            File file = new File(new File(context.getFilesDir(), "eldfirmware"), updateVersion + ".bin");
            if (gatt == null || writeCharacteristic == null || !file.exists()) {
                callback.onUpdateNotification("Update failed: no ELD or no firmware image");
                return;
            }
            image = Files.readAllBytes(file.toPath());
            imageOffset = 0;
            callback.onUpdateNotification("Update started");
            writeNextChunk();
        } catch (Exception ex) {
            image = null;
            callback.onUpdateNotification("Update failed: " + ex.getMessage());
        }
    }

    private void writeNextChunk() {
        if (image == null) {
            return;
        }
        if (imageOffset >= image.length) {
            image = null;
            firmwareVersion = updateVersion;
            updateCallback.onUpdateNotification("Update completed");
            return;
        }
        int end = Math.min(imageOffset + 20, image.length);
        writeCharacteristic.setValue(Arrays.copyOfRange(image, imageOffset, end));
        imageOffset = end;
        gatt.writeCharacteristic(writeCharacteristic);
    }

    private void writeNextDescriptor(BluetoothGatt g) {
        BluetoothGattDescriptor descriptor = pendingDescriptors.poll();
        if (descriptor != null) {
            g.writeDescriptor(descriptor);
        }
    }

    private void onRecord(String line) {
        String[] fields = line.split(",");
        String version = fields[fields.length - 1].replaceAll("[^0-9]", "");
        if (!version.equals("")) {
            firmwareVersion = version;
        }
        if (dataCallback != null && recordTypes != null && recordTypes.contains(EldBroadcastTypes.ELD_DATA_RECORD)) {
            dataCallback.OnDataRecord(new EldBroadcast(line), EldBroadcastTypes.ELD_DATA_RECORD);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            }
            if (stateCallback != null) {
                stateCallback.onConnectionStateChange(newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            pendingDescriptors.clear();
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        g.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            pendingDescriptors.add(descriptor);
                        }
                    }
                    if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writeCharacteristic = characteristic;
                    }
                }
            }
            writeNextDescriptor(g);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            writeNextDescriptor(g);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value == null || value.length < 2) {
                return;
            }
            record.append(new String(value, 1, value.length - 1, StandardCharsets.US_ASCII));
            int end;
            while ((end = record.indexOf("\n")) >= 0) {
                String line = record.substring(0, end).trim();
                record.delete(0, end + 1);
                if (!line.equals("")) {
                    onRecord(line);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeNextChunk();
            } else if (image != null) {
                image = null;
                updateCallback.onUpdateNotification("Update failed: write status " + status);
            }
        }
    };
}
