package ecm;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.preference.Preference;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import general.Registry;
import main.MainActivity;
import main.Settings;
import settings.beSetting;
import settings.daSettings;
import testsupport.Harness;

/**
 * The world around the ECM screens in tests: the settings screen reached from the menu, the reader the office
 * selects in OBD_DEVICES, ECMService started as Registry starts it, and the reader itself fed through
 * Robolectric's Bluetooth shadows (a BLE GATT server or an RFCOMM byte stream).
 */
public final class Readers {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Readers() {
    }

    /** Signs in, opens Settings from the menu and taps the entry that opens the given screen; its intent. */
    public static Intent openFromSettings(Class<?> screen) throws Exception {
        MainActivity menu = Harness.signInToMenu("driver1", "driver123");
        GridView grid = menu.findViewById(tracking.solutions.ptdriver.R.id.gridviewMenu);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((JSONObject) grid.getAdapter().getItem(i)).getString("key").equals("settings"))
                Shadows.shadowOf(grid).performItemClick(i);
        Intent next = Harness.started(menu, Settings.class, 5000);
        Activity settings = Robolectric.buildActivity(Settings.class, next).setup().get();
        ListView list = settings.findViewById(android.R.id.list);
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Object item = items.getItem(i);
            if (item instanceof Preference && ((Preference) item).getIntent() != null
                    && screen.getName().equals(((Preference) item).getIntent().getComponent().getClassName()))
                Shadows.shadowOf(list).performItemClick(i);
        }
        Intent opened = Harness.started(settings, screen, 5000);
        if (opened == null) throw new AssertionError(screen.getName() + " not opened from Settings");
        return opened;
    }

    /** The office's OBD_DEVICES setting with this reader selected, then ECMService started as Registry starts it. */
    public static ECMService start(enumReaderType type, String mac, String name) throws Exception {
        Shadows.shadowOf(Harness.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        JSONObject device = new JSONObject().put("DeviceID", mac).put("Name", name).put("DeviceType", type.name())
                .put("DeviceAlias", name).put("IsSelected", 1).put("DeviceTypeID", type.readerID);
        new daSettings().SaveDeviceSetting(new beSetting("OBD_DEVICES", new JSONArray().put(device).toString()));
        Registry.GetInstance().StartBluetoothService();
        Harness.runStartedServices();
        if (!Harness.waitFor(() -> ECMService.GetInstance() != null && ECMService.GetInstance().readerInfo != null
                && ECMService.GetInstance().readerInfo.ReaderType == type, 5000))
            throw new AssertionError("ECMService did not take the reader");
        return ECMService.GetInstance();
    }

    /** A GATT service with the given characteristics, each readable, writable, notifying, with its CCCD. */
    public static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(c,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** The BLE reader the service connects to: offers these services and reports the connection. */
    public static BluetoothGatt connectBle(ECMService service, BluetoothGattService... services) throws Exception {
        if (!Harness.waitFor(() -> service.bluetoothGatt != null, 5000))
            throw new AssertionError("no GATT connection asked for");
        BluetoothGatt gatt = service.bluetoothGatt;
        for (BluetoothGattService s : services)
            Shadows.shadowOf(gatt).addDiscoverableService(s);
        Shadows.shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    /** A GenX6 reader: its command and event services; the service subscribes and sends its first command. */
    public static BluetoothGatt connectGenX(ECMService service) throws Exception {
        return connectBle(service,
                service(ecm.genx6.ECMProcessor.RX_SERVICE_GENX2_UUID, ecm.genx6.ECMProcessor.TX_CHAR_GENX2_UUID,
                        ecm.genx6.ECMProcessor.RX_CHAR_GENX2_UUID),
                service(ecm.genx6.ECMProcessor.RX_SERVICE_EVT_GENX_UUID, ecm.genx6.ECMProcessor.TX_CHAR_HOS_GENERAL_GENX_UUID,
                        ecm.genx6.ECMProcessor.TX_CHAR_HOS_ECM_GENX_UUID, ecm.genx6.ECMProcessor.TX_CHAR_HOS_GPS_GENX_UUID,
                        ecm.genx6.ECMProcessor.TX_CHAR_HOS_VIN_GENX_UUID));
    }

    /** A GenX6 text reply on its response characteristic, ending with the two zero bytes that close it. */
    public static void genXReply(BluetoothGatt gatt, String text) {
        notify(gatt, ecm.genx6.ECMProcessor.RX_SERVICE_GENX2_UUID, ecm.genx6.ECMProcessor.RX_CHAR_GENX2_UUID,
                (text + "\0\0").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    /** A CalAmp reader at the other end of the RFCOMM socket: answers each AT query the app writes as the device does. */
    public static final class CalAmp {
        /** Parameter 2560 (data) per slot; slot 0 holds code 0 (speed), slot 7 code 3 (odometer, metres). */
        public final java.util.Map<String, String> values = new java.util.TreeMap<>();
        public final java.util.List<String> commands = new java.util.ArrayList<>();
        private final java.io.PipedInputStream fromApp;
        private final java.io.PipedOutputStream toApp;
        private final StringBuilder pending = new StringBuilder();

        public CalAmp(ECMService service) throws Exception {
            if (!Harness.waitFor(() -> service.outputs != null, 5000))
                throw new AssertionError("no RFCOMM connection");
            fromApp = Shadows.shadowOf(service.bluetoothSocket).getOutputStreamSink();
            toApp = Shadows.shadowOf(service.bluetoothSocket).getInputStreamFeeder();
            values.put("0", "2235");
            values.put("7", "160934");
        }

        /** Reads what the app wrote and answers each complete command (echo, rows, OK). */
        public void serve() throws java.io.IOException {
            while (fromApp.available() > 0)
                pending.append((char) fromApp.read());
            int end;
            while ((end = pending.indexOf("\r\n")) >= 0) {
                String command = pending.substring(0, end);
                pending.delete(0, end + 2);
                commands.add(command);
                StringBuilder rows = new StringBuilder(command + "\r\n");
                String[] query = command.replace("AT$APP PARAM? ", "").split(",");
                if (command.startsWith("AT$APP PARAM 2560,"))
                    values.put(query[1], query[2]);
                else if (query[0].equals("279") || query[0].equals("280"))
                    for (String slot : values.keySet())
                        rows.append(query[0]).append(',').append(slot).append(',').append(query[0].equals("279") ? "19" : slot.equals("7") ? "3" : slot).append("\r\n");
                else if (query[0].equals("2560")) {
                    for (String slot : values.keySet())
                        if (query[1].equals("*") || query[1].equals(slot))
                            rows.append("2560,").append(slot).append(',').append(values.get(slot)).append("\r\n");
                } else if (command.equals("ativ"))
                    rows.append("VIN:1FTFW1ET5DFA12345\r\n");
                toApp.write((rows + "OK\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
                toApp.flush();
            }
        }
    }

    /** The odometer change (MobileAction 9) the office received, or null. */
    public static JSONObject odometerAction() {
        for (JSONObject row : new java.util.ArrayList<>(backoffice.BackOffice.Uploads.getOrDefault("MobileActions", new java.util.ArrayList<>())))
            if (row.optString("ActionID").equals("9")) return row;
        return null;
    }

    /** A notification or indication from the reader. */
    public static void notify(BluetoothGatt gatt, UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = gatt.getService(service).getCharacteristic(characteristic);
        c.setValue(value);
        Shadows.shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
    }
}
