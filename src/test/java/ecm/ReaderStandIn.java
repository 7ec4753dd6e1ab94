package ecm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.preference.Preference;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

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
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import backoffice.BackOffice;
import dataaccess.ConnectionManager;
import general.Registry;
import main.MainActivity;
import main.Settings;
import settings.beSetting;
import settings.daSettings;
import testsupport.Harness;

/**
 * The engine reader side of the ECM tests, a rule each test class holds: the device started and stopped
 * around each test; the reader chosen in OBD_DEVICES and started as the office starts it (command
 * ENABLE_ECM_READER) or as Registry starts it, its GATT services as the BLE stack reports them, or its
 * RFCOMM socket answering each command line; the ECM screens reached from Settings; plus what the tests
 * read back (broadcasts, alarms, rows).
 */
public final class ReaderStandIn extends ExternalResource {
    public static final String MAC = "0A:1B:2C:3D:4E:5F";
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Broadcasts of the app as delivered: action, then the "connected", "ignitionOn" or "data" extra. */
    public final List<String> broadcasts = new CopyOnWriteArrayList<>();
    public BluetoothDevice device;
    private volatile boolean stopped;
    private BluetoothGattService[] gattServices = new BluetoothGattService[0];

    @Override
    protected void before() throws Exception {
        // The device must be running before the adapter is asked for the remote device.
        Harness.startDevice();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"tso.ecm.vehicledata", "tso.ecm.connectivityevent", "tso.ecm.ignition", "tso.ecm.genx", "tso.ecm.updateevents"})
            filter.addAction(action);
        // The receiver is registered once per test, so the broadcasts list holds only this test's
        // deliveries.
        Harness.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction() + " " + (intent.hasExtra("connected") ? intent.getBooleanExtra("connected", false)
                        : intent.hasExtra("ignitionOn") ? intent.getBooleanExtra("ignitionOn", false) : intent.getStringExtra("data")));
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    protected void after() {
        // This flag ends the loop of any reader thread started by answer before the device stops.
        stopped = true;
        Harness.stopDevice();
    }

    /** Selects the reader in OBD_DEVICES, the office sends ENABLE_ECM_READER, the driver signs in; the started service. */
    public ECMService start(enumReaderType type, BluetoothGattService... gattServices) throws Exception {
        // A previous test's agent would otherwise survive in the static field and be reused.
        ReflectionHelpers.setStaticField(ECMService.class, "ecmAgent", null);
        ECMService.currentVehicleInfo = new VehicleInfo();
        this.gattServices = gattServices;
        // The DeviceID is stored in lower case, and IsSelected 1 makes this the reader the app
        // picks.
        new daSettings().SaveDeviceSetting(new beSetting("OBD_DEVICES", new JSONArray().put(new JSONObject().put("DeviceID", MAC.toLowerCase())
                .put("Name", "Reader").put("DeviceTypeID", type.readerID).put("IsSelected", 1)).toString()));
        // Every GATT connection opened to the device gets the services, so reconnects discover
        // them too.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService s : gattServices)
                shadowOf(gatt).addDiscoverableService(s);
        });
        // Command 11 with "1" is the ENABLE_ECM_READER the office sends to all devices ("*").
        BackOffice.QueueCommand("*", 11, "1");
        Harness.signInToMenu("driver1", "driver123");
        assertTrue("ECMService started", Harness.waitFor(() -> ECMService.GetInstance() != null
                && ECMService.GetInstance().SERVICESTATUS == ECMService.enumServiceStatus.STARTED, 30000));
        return ECMService.GetInstance();
    }

    /** Signs in, opens Settings from the menu and taps the entry that opens the given screen; its intent. */
    public static Intent openFromSettings(Class<?> screen) throws Exception {
        MainActivity menu = Harness.signInToMenu("driver1", "driver123");
        GridView grid = menu.findViewById(tracking.solutions.ptdriver.R.id.gridviewMenu);
        // Every matching entry is clicked; the loop does not stop at the first one.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((JSONObject) grid.getAdapter().getItem(i)).getString("key").equals("settings"))
                shadowOf(grid).performItemClick(i);
        Intent next = Harness.started(menu, Settings.class, 5000);
        Activity settings = Robolectric.buildActivity(Settings.class, next).setup().get();
        ListView list = settings.findViewById(android.R.id.list);
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Object item = items.getItem(i);
            if (item instanceof Preference && ((Preference) item).getIntent() != null
                    && screen.getName().equals(((Preference) item).getIntent().getComponent().getClassName()))
                shadowOf(list).performItemClick(i);
        }
        Intent opened = Harness.started(settings, screen, 5000);
        // Harness.started gives null when the screen was not launched within 5 s.
        if (opened == null) throw new AssertionError(screen.getName() + " not opened from Settings");
        return opened;
    }

    /** The office's OBD_DEVICES setting with this reader selected, then ECMService started as Registry starts it. */
    public static ECMService start(enumReaderType type, String mac, String name) throws Exception {
        // BLE connect and scan need these runtime permissions on current Android, so they are
        // granted before the service starts.
        shadowOf(Harness.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        JSONObject device = new JSONObject().put("DeviceID", mac).put("Name", name).put("DeviceType", type.name())
                .put("DeviceAlias", name).put("IsSelected", 1).put("DeviceTypeID", type.readerID);
        new daSettings().SaveDeviceSetting(new beSetting("OBD_DEVICES", new JSONArray().put(device).toString()));
        Registry.GetInstance().StartBluetoothService();
        Harness.runStartedServices();
        // The service may start before it has read the setting, so the wait is for readerInfo
        // carrying this type, not just for an instance.
        if (!Harness.waitFor(() -> ECMService.GetInstance() != null && ECMService.GetInstance().readerInfo != null
                && ECMService.GetInstance().readerInfo.ReaderType == type, 5000))
            throw new AssertionError("ECMService did not take the reader");
        return ECMService.GetInstance();
    }

    /** A GATT service with the given characteristics, each readable, writable, notifying, with its CCCD. */
    public static BluetoothGattService service(UUID uuid, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics)
            add(service, c, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        return service;
    }

    /** The BLE reader the service connects to: offers these services and reports the connection. */
    public static BluetoothGatt connectBle(ECMService service, BluetoothGattService... services) throws Exception {
        if (!Harness.waitFor(() -> service.bluetoothGatt != null, 20000))
            throw new AssertionError("no GATT connection asked for");
        BluetoothGatt gatt = service.bluetoothGatt;
        // Services are added before the connection is reported, so the discovery the app starts on
        // connecting finds them.
        for (BluetoothGattService s : services)
            shadowOf(gatt).addDiscoverableService(s);
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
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
                (text + "\0\0").getBytes(StandardCharsets.US_ASCII));
    }

    /** A CalAmp reader's replies to the AT queries the app writes, as the device gives them (echo, rows, OK); serve it with answer. */
    public static final class CalAmp implements Function<String, String> {
        /** Parameter 2560 (data) per slot; slot 0 holds code 0 (speed), slot 7 code 3 (odometer, metres). */
        public final java.util.Map<String, String> values = new java.util.concurrent.ConcurrentSkipListMap<>();
        /** While set, replies wait: a screen queries in onCreate and listens from onStart, which a device's link never outruns. */
        public volatile boolean held;

        public CalAmp() {
            values.put("0", "2235");
            values.put("7", "160934");
        }

        @Override
        public String apply(String command) {
            while (held) java.util.concurrent.locks.LockSupport.parkNanos(10_000_000);
            StringBuilder rows = new StringBuilder(command + "\r\n");
            // For a set command the prefix is not stripped, so query[1] is the slot and query[2]
            // the value; the command needs both.
            String[] query = command.replace("AT$APP PARAM? ", "").split(",");
            // A set stores the value and gets only the echo and OK.
            if (command.startsWith("AT$APP PARAM 2560,"))
                values.put(query[1], query[2]);
            else if (query[0].equals("279") || query[0].equals("280"))
                for (String slot : values.keySet())
                    rows.append(query[0]).append(',').append(slot).append(',').append(query[0].equals("279") ? "19" : slot.equals("7") ? "3" : slot).append("\r\n");
            else if (query[0].equals("2560")) {
                // "*" lists every slot; a named slot that is not in the map gives no row.
                for (String slot : values.keySet())
                    if (query[1].equals("*") || query[1].equals(slot))
                        rows.append("2560,").append(slot).append(',').append(values.get(slot)).append("\r\n");
            } else if (command.equals("ativ"))
                rows.append("VIN:1FTFW1ET5DFA12345\r\n");
            // Unknown commands still get their echo and OK.
            return rows + "OK\r\n";
        }
    }

    /** A notification or indication from the reader, in one piece. */
    public static void notify(BluetoothGatt gatt, UUID service, UUID characteristic, byte[] value) {
        // The service and characteristic must be among those discovered; otherwise the lookup
        // gives null.
        send(gatt, gatt.getService(service).getCharacteristic(characteristic), value, value.length);
    }

    /** The odometer change (MobileAction 9) the office received, or null. */
    public static JSONObject odometerAction() {
        // The list is copied before it is scanned, because uploads may still be added to it.
        for (JSONObject row : new ArrayList<>(BackOffice.Uploads.getOrDefault("MobileActions", new ArrayList<>())))
            if (row.optString("ActionID").equals("9")) return row;
        return null;
    }

    /** A GATT service: pairs of characteristic UUID prefix (replacing the service's first 8 digits) and properties. */
    public static BluetoothGattService gattService(String uuid, Object... chars) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Each prefix must be 8 hex digits; for example, "569a4001" plus the service UUID from its
        // ninth character on. These characteristics get no permissions.
        for (int i = 0; i < chars.length; i += 2)
            add(s, UUID.fromString(chars[i] + uuid.substring(8)), (Integer) chars[i + 1], 0);
        return s;
    }

    /** A characteristic with its CCCD, the descriptor taking the characteristic's permissions. */
    private static void add(BluetoothGattService service, UUID uuid, int properties, int permissions) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, permissions);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, permissions));
        service.addCharacteristic(c);
    }

    /**
     * Reports the GATT connection the service holds as connected, as the stack does; again for the
     * connection it opens instead if a connect attempt already under way replaces it.
     */
    public BluetoothGatt connect(ECMService service) throws Exception {
        BluetoothGatt gatt = null;
        while (true) {
            assertTrue("GATT opened", Harness.waitFor(() -> service.bluetoothGatt != null, 30000));
            // The service still holds the GATT just reported, so no attempt replaced it. On the
            // first pass gatt is null, and the wait above ensures it differs.
            if (service.bluetoothGatt == gatt)
                return gatt;
            BluetoothGatt opened = gatt = service.bluetoothGatt;
            connected(opened);
            // This allows up to 1 s for an attempt already under way to replace the reported
            // connection; if one does, the loop reports the new one.
            Harness.waitFor(() -> service.bluetoothGatt != opened, 1000);
        }
    }

    /** The n-th GATT connection opened to the reader (1 = first) reported connected. */
    public BluetoothGatt connect(int opened) throws Exception {
        // The index is 1-based; GATTs are kept in the order they were opened.
        assertTrue("GATT opened", Harness.waitFor(() -> shadowOf(device).getBluetoothGatts().size() >= opened, 30000));
        return connected(shadowOf(device).getBluetoothGatts().get(opened - 1));
    }

    private BluetoothGatt connected(BluetoothGatt gatt) {
        // Only services given to start are allowed to notify; connectBle adds its services without
        // this.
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
        // 20 bytes is the payload of the default 23-byte ATT MTU, so long values arrive split as
        // over BLE.
        send(gatt, characteristic(gatt, uuid), value, 20);
    }

    private static void send(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int size) {
        for (int i = 0; i < value.length; i += size) {
            // The last packet may be shorter; an empty value sends nothing.
            byte[] packet = java.util.Arrays.copyOfRange(value, i, Math.min(value.length, i + size));
            // The value is set before the callback, for handlers that read it from the
            // characteristic.
            c.setValue(packet);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, packet);
        }
    }

    /** The text the app last wrote to the reader over GATT. */
    public static String written(BluetoothGatt gatt) {
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        // Before any write there are no bytes, which gives "".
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
                    // The loop polls instead of blocking in read, so it notices the stopped flag.
                    if (fromApp.available() == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    char ch = (char) fromApp.read();
                    if (ch != '\n') {
                        line.append(ch);
                        continue;
                    }
                    // Lines end at '\n'; trim drops the '\r' before it and any stray spaces.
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
        // As a daemon, the thread cannot keep the JVM alive if the stopped flag is never set.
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
        // The alarm is looked up again, since it may have been replaced after the wait.
        shadowOf(am).fireAlarm(alarm(type));
    }

    /** Time passes: the app's command timer comes due until it has sent the reader this command line. */
    public static void commandUntil(List<String> commands, String command) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!commands.contains(command)) {
            assertTrue(command + " not sent: " + commands, System.currentTimeMillis() < end);
            // The timer may not be set yet; the loop retries each second for up to 60 s.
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
            // The connection is closed even when the query throws.
            cm.CloseConnection();
        }
        return rows;
    }

    /** The number a COUNT query gives, -1 when it fails. */
    public static int count(String sql) {
        try {
            // Any failure, such as a missing table or no row, gives -1, which a waiting caller
            // simply retries.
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
