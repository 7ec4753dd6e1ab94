package ecm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import backoffice.BackOffice;
import dataaccess.ConnectionManager;
import settings.beSetting;
import settings.daSettings;
import testsupport.Harness;

/**
 * The engine reader side of the ECM tests: the reader chosen in OBD_DEVICES and started as the
 * office starts it (command ENABLE_ECM_READER), its GATT services as the BLE stack reports them,
 * or its RFCOMM socket answering each command line; plus what the tests read back (broadcasts,
 * alarms, rows).
 */
public final class ReaderStandIn {
    public static final String MAC = "0A:1B:2C:3D:4E:5F";
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Broadcasts of the app as delivered: action, then the "connected", "ignitionOn" or "data" extra. */
    public final List<String> broadcasts = new CopyOnWriteArrayList<>();
    public final BluetoothDevice device;
    private volatile boolean stopped;
    private BluetoothGattService[] gattServices = new BluetoothGattService[0];

    public ReaderStandIn() throws Exception {
        Harness.startDevice();
        ReflectionHelpers.setStaticField(ECMService.class, "ecmAgent", null);
        ECMService.currentVehicleInfo = new VehicleInfo();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"tso.ecm.vehicledata", "tso.ecm.connectivityevent", "tso.ecm.ignition", "tso.ecm.genx", "tso.ecm.updateevents"})
            filter.addAction(action);
        Harness.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction() + " " + (intent.hasExtra("connected") ? intent.getBooleanExtra("connected", false)
                        : intent.hasExtra("ignitionOn") ? intent.getBooleanExtra("ignitionOn", false) : intent.getStringExtra("data")));
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    public void stop() {
        stopped = true;
        Harness.stopDevice();
    }

    /** Selects the reader in OBD_DEVICES, the office sends ENABLE_ECM_READER, the driver signs in; the started service. */
    public ECMService start(enumReaderType type, BluetoothGattService... gattServices) throws Exception {
        this.gattServices = gattServices;
        new daSettings().SaveDeviceSetting(new beSetting("OBD_DEVICES", new JSONArray().put(new JSONObject().put("DeviceID", MAC.toLowerCase())
                .put("Name", "Reader").put("DeviceTypeID", type.readerID).put("IsSelected", 1)).toString()));
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService s : gattServices)
                shadowOf(gatt).addDiscoverableService(s);
        });
        BackOffice.QueueCommand("*", 11, "1");
        Harness.signInToMenu("driver1", "driver123");
        assertTrue("ECMService started", Harness.waitFor(() -> ECMService.GetInstance() != null
                && ECMService.GetInstance().SERVICESTATUS == ECMService.enumServiceStatus.STARTED, 30000));
        return ECMService.GetInstance();
    }

    /** A GATT service: pairs of characteristic UUID prefix (replacing the service's first 8 digits) and properties. */
    public static BluetoothGattService gattService(String uuid, Object... chars) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < chars.length; i += 2) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(chars[i] + uuid.substring(8)), (Integer) chars[i + 1], 0);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, 0));
            s.addCharacteristic(c);
        }
        return s;
    }

    /**
     * Reports the GATT connection the service holds as connected, as the stack does; again for the
     * connection it opens instead if a connect attempt already under way replaces it.
     */
    public BluetoothGatt connect(ECMService service) throws Exception {
        BluetoothGatt gatt = null;
        while (true) {
            assertTrue("GATT opened", Harness.waitFor(() -> service.bluetoothGatt != null, 30000));
            if (service.bluetoothGatt == gatt)
                return gatt;
            BluetoothGatt opened = gatt = service.bluetoothGatt;
            connected(opened);
            Harness.waitFor(() -> service.bluetoothGatt != opened, 1000);
        }
    }

    /** The n-th GATT connection opened to the reader (1 = first) reported connected. */
    public BluetoothGatt connect(int opened) throws Exception {
        assertTrue("GATT opened", Harness.waitFor(() -> shadowOf(device).getBluetoothGatts().size() >= opened, 30000));
        return connected(shadowOf(device).getBluetoothGatts().get(opened - 1));
    }

    private BluetoothGatt connected(BluetoothGatt gatt) {
        for (BluetoothGattService s : gattServices)
            for (BluetoothGattCharacteristic c : s.getCharacteristics())
                shadowOf(gatt).allowCharacteristicNotification(c);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    /** The link drops (status 0) or a connection attempt fails (status 133). */
    public static void disconnect(BluetoothGatt gatt, int status) {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    public static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String uuid) {
        for (BluetoothGattService s : gatt.getServices())
            for (BluetoothGattCharacteristic c : s.getCharacteristics())
                if (c.getUuid().toString().startsWith(uuid.toLowerCase()))
                    return c;
        throw new AssertionError("no characteristic " + uuid);
    }

    /** A notification or indication from the reader, in packets of 20 bytes. */
    public static void notify(BluetoothGatt gatt, String uuid, byte[] value) {
        BluetoothGattCharacteristic c = characteristic(gatt, uuid);
        for (int i = 0; i < value.length; i += 20) {
            byte[] packet = java.util.Arrays.copyOfRange(value, i, Math.min(value.length, i + 20));
            c.setValue(packet);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, packet);
        }
    }

    /** The text the app last wrote to the reader over GATT. */
    public static String written(BluetoothGatt gatt) {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        return bytes == null ? "" : new String(bytes, StandardCharsets.US_ASCII);
    }

    /** The reader on the RFCOMM socket the app connects: each command line the app writes gets the reply the function gives (null: none). */
    public List<String> answer(ECMService service, Function<String, String> replies) throws Exception {
        assertTrue("socket connected", Harness.waitFor(() -> service.bluetoothSocket != null && service.bluetoothSocket.isConnected(), 30000));
        PipedInputStream fromApp = shadowOf(service.bluetoothSocket).getOutputStreamSink();
        PipedOutputStream toApp = shadowOf(service.bluetoothSocket).getInputStreamFeeder();
        List<String> commands = new CopyOnWriteArrayList<>();
        Thread reader = new Thread(() -> {
            StringBuilder line = new StringBuilder();
            try {
                while (!stopped) {
                    if (fromApp.available() == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    char ch = (char) fromApp.read();
                    if (ch != '\n') {
                        line.append(ch);
                        continue;
                    }
                    String command = line.toString().trim();
                    line.setLength(0);
                    commands.add(command);
                    String reply = replies.apply(command);
                    if (reply != null) {
                        toApp.write(reply.getBytes(StandardCharsets.US_ASCII));
                        toApp.flush();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, "reader-stand-in");
        reader.setDaemon(true);
        reader.start();
        return commands;
    }

    /** The alarm of this type ("Type" extra) the app has set, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(String type) {
        AlarmManager am = (AlarmManager) Harness.app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            if (a.operation != null && type.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("Type")))
                return a;
        return null;
    }

    /** The alarm of this type comes due. */
    public static void fire(String type) throws Exception {
        assertTrue("alarm " + type, Harness.waitFor(() -> alarm(type) != null, 30000));
        AlarmManager am = (AlarmManager) Harness.app().getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).fireAlarm(alarm(type));
    }

    /** Time passes: the app's command timer comes due until it has sent the reader this command line. */
    public static void commandUntil(List<String> commands, String command) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!commands.contains(command)) {
            assertTrue(command + " not sent: " + commands, System.currentTimeMillis() < end);
            ShadowAlarmManager.ScheduledAlarm a = alarm("ECM_PROTOCOL_WRITECOMMAND");
            if (a != null)
                shadowOf((AlarmManager) Harness.app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(a);
            Harness.waitFor(() -> commands.contains(command), 1000);
        }
    }

    /** Rows of a query on the app's database, as JSON objects. */
    public static List<JSONObject> rows(String sql, String... args) throws Exception {
        ConnectionManager cm = new ConnectionManager();
        cm.GetConnection();
        List<JSONObject> rows = new ArrayList<>();
        try (Cursor c = cm.sqliteDBInstance.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++)
                    row.put(c.getColumnName(i), c.isNull(i) ? JSONObject.NULL : c.getString(i));
                rows.add(row);
            }
        } finally {
            cm.CloseConnection();
        }
        return rows;
    }

    /** The number a COUNT query gives, -1 when it fails. */
    public static int count(String sql) {
        try {
            return rows(sql).get(0).getInt("COUNT(*)");
        } catch (Exception ex) {
            return -1;
        }
    }

    /** The entry of the selected reader in OBD_DEVICES. */
    public static JSONObject selected() throws Exception {
        JSONObject entry = general.Registry.GetInstance().GetOBDSelectedDevice();
        assertNotNull(entry);
        return entry;
    }
}
