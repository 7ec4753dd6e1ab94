/*
 * Stand-in for the back office (not part of the app): the "MobileSync" REST/SOAP service, the
 * provisioning service, the S3 bucket the AWS SDK uploads to, the file downloads, the Google
 * reverse-geocoding API and the UDP tracking server, in one small program. Its data (company,
 * units, users, routes, inspections, settings, files) comes from stubs/backoffice/data.json (or
 * the system property backoffice.data); what the app sends (uploaded rows, files, datagrams,
 * calls) is kept in the public static collections below so tests can read it back.
 *
 * HTTP: POST {any prefix}/{Controller}/{Method} with form parameters; answers
 * {"Result":{"Code":1|0,"Message":".."},"Data":..}. PUT /{bucket}/{key} stores an S3 object.
 * GET .../MobileSync/DownloadFile?Entity=..&EntityID=.. returns a file. GET
 * /maps/api/geocode/json?latlng=lat,lng answers Google's shape. UDP: each datagram is kept and
 * answered "ACK,<message id>".
 */
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BackOffice {
    /** Uploaded rows per table name (as the XML names it), in arrival order, with _DeviceID. */
    public static final Map<String, List<JSONObject>> Uploads = new ConcurrentHashMap<>();
    /** Files received: S3 objects as "bucket/key", UploadFile as "Folder+FileName". */
    public static final Map<String, byte[]> ReceivedFiles = new ConcurrentHashMap<>();
    /** UDP datagrams received, as text. */
    public static final List<String> Datagrams = Collections.synchronizedList(new ArrayList<>());
    /** Other calls received: {"Method":..,<params>}. */
    public static final List<JSONObject> Calls = Collections.synchronizedList(new ArrayList<>());

    private static HttpServer http;
    private static DatagramSocket udp;
    private static JSONObject data;
    private static final List<JSONObject> commands = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Integer> deviceUnits = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        int udpPort = args.length > 1 ? Integer.parseInt(args[1]) : 10525;
        start(httpPort, udpPort);
        System.out.println("Back-office stand-in: http://127.0.0.1:" + HttpPort() + "/  udp 127.0.0.1:" + UdpPort());
    }

    /** Port 0 picks a free port; HttpPort()/UdpPort() tell which. Each start begins with nothing received. */
    public static synchronized void start(int httpPort, int udpPort) throws Exception {
        Uploads.clear();
        ReceivedFiles.clear();
        Datagrams.clear();
        Calls.clear();
        String path = System.getProperty("backoffice.data", "stubs/backoffice/data.json");
        data = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        JSONArray initial = data.optJSONArray("Commands");
        for (int i = 0; initial != null && i < initial.length(); i++)
            commands.add(initial.getJSONObject(i));

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", BackOffice::Handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        udp = new DatagramSocket(udpPort);
        final DatagramSocket socket = udp;
        Thread udpThread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    Datagrams.add(text);
                    String[] fields = text.split(",", -1);
                    byte[] ack = ("ACK," + (fields.length > 16 ? fields[16] : "")).getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(ack, ack.length, packet.getSocketAddress()));
                } catch (IOException ex) {
                    // socket closed by stop()
                }
            }
        }, "backoffice-udp");
        udpThread.setDaemon(true);
        udpThread.start();
    }

    public static synchronized void stop() {
        if (http != null)
            http.stop(0);
        if (udp != null)
            udp.close();
        http = null;
        udp = null;
        commands.clear();
        deviceUnits.clear();
        tokens.clear();
    }

    public static int HttpPort() {
        return http.getAddress().getPort();
    }

    public static int UdpPort() {
        return udp.getLocalPort();
    }

    /** Queues a command for a device ("*" = any device); it goes out with the next download of Commands. */
    public static void QueueCommand(String deviceID, int commandTypeID, String command) throws Exception {
        JSONObject c = new JSONObject();
        c.put("DeviceID", deviceID);
        c.put("CommandGUID", UUID.randomUUID().toString());
        c.put("CommandTypeID", commandTypeID);
        c.put("Command", command);
        c.put("UpdatedOn", Now());
        commands.add(c);
    }

    // ------------------------------------------------------------------ HTTP
    private static void Handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = ParseForm(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();

            if (method.equals("PUT")) {
                S3Put(ex, path, body);
                return;
            }
            if (method.equals("GET") && path.endsWith("/maps/api/geocode/json")) {
                Send(ex, 200, Geocode(query.get("latlng")).toString());
                return;
            }
            if (method.equals("GET") && ReceivedFiles.containsKey(path.substring(1))) {
                SendBytes(ex, 200, ReceivedFiles.get(path.substring(1)));
                return;
            }
            if (ex.getRequestHeaders().containsKey("SOAPAction")) {
                Soap(ex, body);
                return;
            }

            String[] parts = path.split("/");
            String controller = parts.length > 1 ? parts[parts.length - 2] : "";
            String action = parts.length > 0 ? parts[parts.length - 1] : "";
            if (method.equals("GET") && action.equals("DownloadFile")) {
                byte[] file = FileContent(query.get("EntityID"));
                if (file == null)
                    Send(ex, 404, "not found");
                else
                    SendBytes(ex, 200, file);
                return;
            }

            Map<String, String> p = action.equals("UploadFile") ? query : ParseForm(new String(body, StandardCharsets.UTF_8));
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            Object answer = Dispatch(controller, action, p, body, base);
            if (answer == null)
                Send(ex, 404, "unknown call " + controller + "/" + action);
            else if (answer instanceof Integer)
                Send(ex, (Integer) answer, "");
            else
                Send(ex, 200, answer.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Send(ex, 500, String.valueOf(e));
        }
    }

    private static Object Dispatch(String controller, String action, Map<String, String> p, byte[] body, String base) throws Exception {
        JSONObject call = new JSONObject(p);
        call.put("Method", controller + "/" + action);
        Calls.add(call);

        if (controller.equals("ProvisioningController")) {
            if (!tokens.containsKey(p.getOrDefault("Token", "")))
                return 401;
            switch (action) {
                case "RegisterDevice":
                    return Ok(null);
                case "GetUnits":
                    JSONArray units = new JSONArray();
                    for (JSONObject u : Rows(data.getJSONArray("Units")))
                        units.put(UnitInfo(u));
                    return units;
                case "LinkUnit":
                    JSONObject unit = Unit(Integer.parseInt(p.get("UnitID")));
                    if (unit == null)
                        return Fail("Unknown unit");
                    deviceUnits.put(p.getOrDefault("DeviceID", ""), unit.getInt("UnitID"));
                    return Ok(UnitInfo(unit));
            }
            return null;
        }
        if (controller.equals("AuthenticationController") && action.equals("ValidateUser")) {
            JSONObject user = User(p.get("login"), p.get("password"));
            JSONObject r = new JSONObject();
            r.put("Result", new JSONObject().put("Code", user == null ? 0 : 1).put("Message", user == null ? "Invalid login or password" : ""));
            if (user != null) {
                r.put("UserID", user.getInt("ID")).put("companyId", user.getInt("CompanyID")).put("token", user.getString("Token"));
                r.put("FullName", user.getString("FirstName") + " " + user.getString("LastName"));
                r.put("temperatureunit", "F").put("mileskms", user.optString("DistanceUnit", "M")).put("issuperadmin", false);
            }
            return r;
        }
        if (!controller.equals("MobileSync"))
            return null;

        switch (action) {
            case "AuthenticateRemotely": {
                JSONObject user = User(p.get("Login"), p.get("Password"));
                if (user == null)
                    return Fail("Invalid login or password");
                Integer unitID = deviceUnits.get(p.getOrDefault("DeviceID", ""));
                if (unitID == null && user.has("UnitID"))
                    unitID = user.getInt("UnitID");
                JSONObject unit = unitID == null ? null : Unit(unitID);
                return Ok(new JSONObject().put("User", user).put("Unit", unit == null ? JSONObject.NULL : UnitInfo(unit)));
            }
            case "AuthenticateForProvisioning": {
                JSONObject installer = Find(data.getJSONArray("Installers"), p.get("Login"), p.get("Password"));
                if (installer == null)
                    return Fail("Not allowed to provision devices");
                String token = UUID.randomUUID().toString();
                tokens.put(token, true);
                return Ok(new JSONObject().put("Token", token));
            }
            case "UpdateVersion":
            case "RegisterToPushNotification":
                return Ok(null);
            case "UploadData":
                return Upload(p.get("DeviceID"), p.get("Data"));
            case "UploadFile":
                ReceivedFiles.put(p.getOrDefault("Folder", "") + p.getOrDefault("FileName", ""), body);
                return Ok(null);
            case "DownloadData":
                return Ok(Download(p, base));
            case "GetModuleInfo":
                if (!"DTC_MobileReport".equals(p.get("Report")))
                    return Fail("Unknown report");
                return Ok(DtcReport(p.getOrDefault("DeviceID", ""), p.getOrDefault("From", ""), p.getOrDefault("To", "")));
        }
        return null;
    }

    // ------------------------------------------------------------------ sync
    private static JSONObject Download(Map<String, String> p, String base) throws Exception {
        String entity = p.getOrDefault("EntityName", "");
        String lastSync = p.getOrDefault("LastSync", "");
        String deviceID = p.getOrDefault("DeviceID", "");
        JSONArray rows = new JSONArray();
        if (entity.equals("Commands")) {
            synchronized (commands) {
                for (JSONObject c : commands) {
                    String target = c.optString("DeviceID", "*");
                    if ((target.equals("*") || target.equals(deviceID)) && !(c.has("Delivered") && c.getJSONObject("Delivered").has(deviceID))) {
                        if (!c.has("Delivered"))
                            c.put("Delivered", new JSONObject());
                        c.getJSONObject("Delivered").put(deviceID, true);
                        rows.put(new JSONObject().put("CommandGUID", c.getString("CommandGUID")).put("CommandTypeID", c.getInt("CommandTypeID"))
                                .put("Command", c.getString("Command")).put("UpdatedOn", c.optString("UpdatedOn", Now())));
                    }
                }
            }
        } else {
            int companyID = CompanyOf(p);
            JSONArray table = data.getJSONObject("Tables").optJSONArray(entity);
            for (JSONObject row : Rows(table == null ? new JSONArray() : table)) {
                if (row.has("CompanyID") && row.getInt("CompanyID") != companyID)
                    continue;
                if (!lastSync.equals("") && row.optString("UpdatedOn", "").compareTo(lastSync) < 0)
                    continue;
                JSONObject copy = new JSONObject();
                for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                    String k = it.next();
                    Object value = row.get(k);
                    copy.put(k, value instanceof String ? ((String) value).replace("${BASE}", base) : value);
                }
                rows.put(copy);
            }
        }
        long now = System.currentTimeMillis();
        return new JSONObject().put("ServerTime", Now()).put("ServerUnixTime", now / 1000)
                .put("TimeZone", data.getJSONObject("Company").optString("TimeZone", "UTC")).put("Rows", rows);
    }

    /** One row per call: <Upload><Table key="v"><Col>v</Col>...</Table></Upload>; a row with the same keys replaces the earlier one. */
    private static JSONObject Upload(String deviceID, String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        NodeList tables = root.getChildNodes();
        for (int i = 0; i < tables.getLength(); i++) {
            if (!(tables.item(i) instanceof Element))
                continue;
            Element table = (Element) tables.item(i);
            JSONObject row = new JSONObject();
            JSONObject keys = new JSONObject();
            NamedNodeMap attributes = table.getAttributes();
            for (int a = 0; a < attributes.getLength(); a++) {
                row.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
                keys.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
            }
            NodeList columns = table.getChildNodes();
            for (int c = 0; c < columns.getLength(); c++) {
                Node column = columns.item(c);
                if (column instanceof Element)
                    row.put(column.getNodeName(), column.getTextContent());
            }
            row.put("_DeviceID", deviceID == null ? "" : deviceID);
            List<JSONObject> list = Uploads.computeIfAbsent(table.getNodeName(), k -> Collections.synchronizedList(new ArrayList<>()));
            synchronized (list) {
                if (keys.length() > 0)
                    list.removeIf(r -> Matches(r, keys));
                list.add(row);
            }
        }
        return Ok(null);
    }

    private static void Soap(HttpExchange ex, byte[] body) throws Exception {
        Element envelope = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(new String(body, StandardCharsets.UTF_8)))).getDocumentElement();
        String deviceID = envelope.getElementsByTagName("DeviceID").item(0).getTextContent();
        String xml = envelope.getElementsByTagName("Data").item(0).getTextContent();
        String result = Upload(deviceID, xml).toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        Send(ex, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<UploadDataResponse><UploadDataResult>" + result + "</UploadDataResult></UploadDataResponse></soap:Body></soap:Envelope>");
    }

    /** From the DTCHistory rows the device uploaded, between From and To (yyyyMMdd). */
    private static JSONArray DtcReport(String deviceID, String from, String to) throws Exception {
        JSONArray report = new JSONArray();
        JSONObject descriptions = data.has("DTCDescriptions") ? data.getJSONObject("DTCDescriptions") : new JSONObject();
        SimpleDateFormat db = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        db.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (JSONObject row : new ArrayList<>(Uploads.getOrDefault("DTCHistory", new ArrayList<>()))) {
            String day = row.optString("UpdatedOn", "").replace("-", "");
            day = day.length() >= 8 ? day.substring(0, 8) : day;
            if (!row.optString("_DeviceID").equals(deviceID) || row.optInt("IsDeleted", 0) == 1 || day.compareTo(from) < 0 || day.compareTo(to) > 0)
                continue;
            String code = row.optString("DTCCode", "");
            JSONObject item = new JSONObject();
            item.put("ProtocolID", row.optInt("Protocol")).put("DTCCode", code).put("Occurrences", row.optInt("Occurrences"));
            item.put("SPN", row.optInt("SPN")).put("FMI", row.optInt("FMI")).put("MID", row.optInt("MID")).put("PID", row.optInt("PID"));
            item.put("PIDData", row.optString("PIDData", "")).put("Description", descriptions.has(code) ? descriptions.get(code) : JSONObject.NULL);
            item.put("UpdatedOn", "/Date(" + db.parse(row.getString("UpdatedOn")).getTime() + ")/");
            report.put(item);
        }
        return report;
    }

    // ------------------------------------------------------------------ S3, files, geocoding
    /** The SDK signs PutObject with aws-chunked encoding: "<hex size>;chunk-signature=..\r\n<bytes>\r\n", ending with size 0. */
    private static void S3Put(HttpExchange ex, String path, byte[] body) throws Exception {
        // Chunk signatures and the x-amz-content-sha256 value are skipped, never verified, and any
        // bucket or key is accepted without credentials. Real S3 rejects a request whose SigV4
        // signature does not verify.
        String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        if ((sha != null && sha.startsWith("STREAMING")) || (encoding != null && encoding.contains("aws-chunked"))) {
            ByteArrayOutputStream decoded = new ByteArrayOutputStream();
            int pos = 0;
            while (pos < body.length) {
                int eol = pos;
                while (body[eol] != '\r')
                    eol++;
                int size = Integer.parseInt(new String(body, pos, eol - pos, StandardCharsets.US_ASCII).split(";")[0].trim(), 16);
                if (size == 0)
                    break;
                decoded.write(body, eol + 2, size);
                pos = eol + 2 + size + 2;
            }
            body = decoded.toByteArray();
        }
        ReceivedFiles.put(URLDecoder.decode(path.substring(1), "UTF-8"), body);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body))
            md5.append(String.format("%02x", b));
        ex.getResponseHeaders().add("ETag", "\"" + md5 + "\"");
        ex.sendResponseHeaders(200, -1);
        ex.close();
    }

    private static byte[] FileContent(String id) throws Exception {
        if (id == null)
            return null;
        JSONObject file = data.getJSONObject("Files").optJSONObject(id);
        if (file == null)
            return ReceivedFiles.get(id);
        if (file.has("Base64"))
            return Base64.getDecoder().decode(file.getString("Base64"));
        return file.getString("Text").getBytes(StandardCharsets.UTF_8);
    }

    /** The data file's address nearest to latlng, as Google's reverse-geocoding JSON. */
    private static JSONObject Geocode(String latlng) throws Exception {
        JSONObject answer = new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray());
        // No key parameter is required here. A missing or malformed latlng answers ZERO_RESULTS,
        // whereas Google's API answers INVALID_REQUEST.
        if (latlng == null || !latlng.contains(","))
            return answer;
        double lat = Double.parseDouble(latlng.split(",")[0]);
        double lng = Double.parseDouble(latlng.split(",")[1]);
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        // The nearest data-file address wins however far away it is, and only that one result is
        // returned. Google can return several results, or none for remote points.
        for (JSONObject a : Rows(data.getJSONArray("Addresses"))) {
            double d = Math.pow(a.getDouble("Latitude") - lat, 2) + Math.pow(a.getDouble("Longitude") - lng, 2);
            if (d < bestDistance) {
                bestDistance = d;
                best = a;
            }
        }
        if (best == null)
            return answer;
        JSONArray components = new JSONArray();
        components.put(Component(best.getString("StreetNumber"), best.getString("StreetNumber"), "street_number"));
        components.put(Component(best.getString("Route"), best.getString("Route"), "route"));
        components.put(Component(best.getString("City"), best.getString("City"), "locality"));
        components.put(Component(best.getString("State"), best.optString("StateCode", best.getString("State")), "administrative_area_level_1"));
        components.put(Component(best.optString("CountryName", best.getString("Country")), best.getString("Country"), "country"));
        components.put(Component(best.getString("PostalCode"), best.getString("PostalCode"), "postal_code"));
        String formatted = best.getString("StreetNumber") + " " + best.getString("Route") + ", " + best.getString("City") + ", "
                + best.optString("StateCode", best.getString("State")) + " " + best.getString("PostalCode") + ", " + best.getString("Country");
        // geometry.location echoes the queried point rather than the address's own coordinates,
        // and fields such as place_id and location_type are absent, unlike Google's results.
        JSONObject result = new JSONObject().put("address_components", components).put("formatted_address", formatted)
                .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", lat).put("lng", lng)));
        return answer.put("status", "OK").put("results", new JSONArray().put(result));
    }

    private static JSONObject Component(String longName, String shortName, String type) throws Exception {
        JSONArray types = new JSONArray().put(type);
        if (type.equals("locality") || type.equals("administrative_area_level_1") || type.equals("country"))
            types.put("political");
        return new JSONObject().put("long_name", longName).put("short_name", shortName).put("types", types);
    }

    // ------------------------------------------------------------------ data helpers
    /** Login may carry a "db:" prefix; passwords are compared as Encryption.Encrypt formats them. */
    private static JSONObject User(String login, String password) throws Exception {
        return Find(data.getJSONObject("Tables").getJSONArray("Users"), login, password);
    }

    private static JSONObject Find(JSONArray users, String login, String password) throws Exception {
        if (login == null || password == null)
            return null;
        String name = login.contains(":") ? login.substring(login.indexOf(':') + 1) : login;
        for (JSONObject u : Rows(users)) {
            if (u.getString("Login").equalsIgnoreCase(name) && u.getString("Password").equalsIgnoreCase(password)
                    && u.optInt("Active", 1) == 1 && u.optInt("IsDeleted", 0) != 1)
                return u;
        }
        return null;
    }

    private static int CompanyOf(Map<String, String> p) throws Exception {
        int userID = Integer.parseInt(p.getOrDefault("UserID", "-1"));
        for (JSONObject u : Rows(data.getJSONObject("Tables").getJSONArray("Users")))
            if (u.getInt("ID") == userID)
                return u.getInt("CompanyID");
        Integer unitID = deviceUnits.get(p.getOrDefault("DeviceID", ""));
        JSONObject unit = unitID == null ? null : Unit(unitID);
        return unit != null ? unit.getInt("CompanyID") : data.getJSONObject("Company").getInt("CompanyID");
    }

    private static JSONObject Unit(int unitID) throws Exception {
        for (JSONObject u : Rows(data.getJSONArray("Units")))
            if (u.getInt("UnitID") == unitID)
                return u;
        return null;
    }

    private static JSONObject UnitInfo(JSONObject u) throws Exception {
        JSONObject info = new JSONObject();
        for (String k : new String[] { "UnitID", "Name", "SerialNumber", "HasMPC", "StrUnitID", "LoadNumber" })
            info.put(k, u.get(k));
        return info;
    }

    private static boolean Matches(JSONObject row, JSONObject keys) {
        for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!keys.optString(k).equals(row.optString(k, null)))
                return false;
        }
        return true;
    }

    private static List<JSONObject> Rows(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getJSONObject(i));
        return list;
    }

    private static JSONObject Ok(Object value) throws Exception {
        return new JSONObject().put("Result", new JSONObject().put("Code", 1).put("Message", "")).put("Data", value == null ? JSONObject.NULL : value);
    }

    private static JSONObject Fail(String message) throws Exception {
        return new JSONObject().put("Result", new JSONObject().put("Code", 0).put("Message", message)).put("Data", JSONObject.NULL);
    }

    private static String Now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static Map<String, String> ParseForm(String form) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.equals(""))
            return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static void Send(HttpExchange ex, int code, String text) throws IOException {
        SendBytes(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void SendBytes(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
        }
        ex.close();
    }
}
