// Stand-in for the tracking server (a server that commands GPS devices, not rebuilt here): it
// listens on loopback and answers the form-posted (or multipart) "method"s that the app calls,
// from data.json beside this folder and each request's own fields.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.TimeZone;

public class TrackingServer {
    private final JsonObject data;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> polls = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> trips = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> lastRequests = Collections.synchronizedMap(new HashMap<>());
    /** The uploaded documents' files by document id. */
    private final Map<String, FileItem> documentFiles = new ConcurrentHashMap<>();
    private HttpServer server;

    public TrackingServer(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
    }

    /** Starts on the given loopback port (0 picks a free one) and gives the base url. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mobileservice", this::handle);
        server.createContext("/documents/", this::document);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Form posts carry the method as a field; JSON and multipart posts carry it in the query.
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, FileItem> files = new HashMap<>();
        Map<String, String> fields = contentType.startsWith("multipart/form-data")
                ? parseMultipart(exchange.getRequestBody().readAllBytes(), contentType, files)
                : contentType.contains("json") ? jsonFields(exchange.getRequestBody()) : parseForm(exchange.getRequestBody());
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            fields.putAll(parseForm(new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8))));
        }
        lastRequests.put(fields.getOrDefault("method", ""), fields);
        String host = exchange.getRequestHeaders().getFirst("Host");
        calls.add(fields.getOrDefault("method", ""));
        JsonObject reply = answer(fields.getOrDefault("method", ""), fields, files, host);
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    JsonObject answer(String method, Map<String, String> fields, Map<String, FileItem> files, String host) {
        switch (method) {
            case "getToConnectStatus":
                return connectStatus(fields.get("activationkey"), host);
            case "doLogin":
                return login(fields.get("UserName"), fields.get("Password"));
            case "doLogout":
                return result("SUCCESS", "Logged out");
            case "changePassword":
                return changePassword(fields.get("user_id"), fields.get("old_password"), fields.get("new_password"));
            case "getGeofenceData":
                return rowsOf("geofences", fields.get("UserId"));
            case "getDashboardData":
                return dashboard(fields.get("UserId"));
            case "getLiveTrackingData":
                if (isWeaponUser(fields.get("UserId"))) {
                    return weaponPositions(fields.get("UserId"));
                }
                return liveTracking(fields.get("UserId"), fields.get("group"), fields.get("vehicle"));
            case "getToolTipData":
                if (isWeaponUser(fields.get("userid"))) {
                    return weaponDetails(fields.get("userid"), fields.get("vehicleId"));
                }
                return vehicleTooltip(fields.get("userid"), fields.get("vehicleId"));
            case "setGeofenceTooltip":
                return saveUserFlags(fields.get("UserId"), "showGeofence", fields.get("ShowGeofence"), "showLabel", fields.get("ShowLabel"));
            case "setTooltip":
                return saveUserFlags(fields.get("UserId"), "isBatteryPercentage", fields.get("BatteryPercentageTooltip"),
                        "isBatteryVoltage", fields.get("BatteryVoltageTooltip"));
            case "getTracknovateTrip":
                return tripOf(fields.get("UserId"), fields.get("VehicleId"));
            case "addTrip":
                return addTrip(fields.get("UserId"), fields.get("VehicleId"), fields.get("Datetime"), fields.get("Information"));
            case "getDistanceSummary":
                return distanceSummary(fields.get("userId"), fields.get("fromDate"), fields.get("toDate"));
            case "getDigitalPortSummary":
                return digitalPortSummary(fields.get("UserId"), fields.get("fromDate"), fields.get("toDate"));
            case "getMobileTemperatureDetail":
                return temperatureDetail(fields.get("UserId"), fields.get("ObjectId"), fields.get("PortId"),
                        fields.get("FromDate"), fields.get("ToDate"));
            case "getUserCustomization":
                return customization(fields.get("user_id"), fields.get("customization_for"), null);
            case "saveUserCustomization":
                return customization(fields.get("user_id"), fields.get("customization_for"), fields.get("customization_details"));
            case "getGpsDeviceResellerDeviceModelVehicleModel":
                return deviceFormData(fields.get("reseller_id"));
            case "getCompany":
                return rowsWith("status", "companies", "RESELLERID", fields.get("reseller_id"));
            case "getGPSDeviceModel":
                return rowsWith("result", "deviceModels", "RESELLERID", fields.get("reseller_id"));
            case "getVTSTheme":
                return rowsWith("result", "themes", "RESELLERID", fields.get("reseller_id"));
            case "getLocation":
                return rowsWith("result", "locations", "COMPANYID", fields.get("company_id"));
            case "getUsers":
                return companyUsers(fields.get("company_id"), fields.get("branch_id"));
            case "getPortSpecification":
                return rowsWith("result", "portSpecifications", "DEVICEMODELID", fields.get("device_model_id"));
            case "getTimeZoneData":
                return rowsWith("status", "timeZones", null, null);
            case "getVTSProjectData":
                return rowsWith("status", "projects", "userId", fields.get("user_id"));
            case "getDocumentType":
                return rowsWith("status", "documentTypes", null, null);
            case "addGPSDevice":
                return addDevice(fields);
            case "editGPSDevice":
                return editDevice(fields);
            case "uploadMiniImage":
                return uploadDocument(fields, files.get("file"), host);
            case "getParkingMapObjectData":
                return parkingObjects(fields.get("UserId"));
            default:
                return failed("Unknown method " + method);
        }
    }

    /** The lists of the add-device form: all of them, or those of one reseller. */
    private JsonObject deviceFormData(String resellerId) {
        String reseller = "0".equals(resellerId) ? null : resellerId;
        JsonObject row = new JsonObject();
        row.add("DEVICEMODELDATA", rowsWith("result", "deviceModels", reseller == null ? null : "RESELLERID", reseller).get("data"));
        row.add("RESELLERDATA", rowsWith("result", "resellers", reseller == null ? null : "RESELLERID", reseller).get("data"));
        row.add("VEHICLEMODELDATA", data.getAsJsonArray("vehicleModels"));
        row.add("COMPANYDATA", rowsWith("result", "companies", reseller == null ? null : "RESELLERID", reseller).get("data"));
        JsonArray rows = new JsonArray();
        rows.add(row);
        JsonObject reply = result("SUCCESS", "");
        reply.add("data", rows);
        return reply;
    }

    /** The users of a company, or of one of its branches. */
    private JsonObject companyUsers(String companyId, String branchId) {
        JsonObject reply = rowsWith("result", "companyUsers", "COMPANYID", companyId);
        if (!"0".equals(branchId)) {
            reply.add("data", rowsWith("result", "companyUsers", "LOCATIONID", branchId).get("data"));
        }
        return reply;
    }

    /** A new device: refused when its IMEI is already fitted. */
    private JsonObject addDevice(Map<String, String> fields) {
        for (JsonElement element : data.getAsJsonArray("gpsDevices")) {
            if (element.getAsJsonObject().get("imeiNumber").getAsString().equals(fields.get("ImeiNo"))) {
                return failed("A device with IMEI " + fields.get("ImeiNo") + " already exists");
            }
        }
        JsonObject device = new JsonObject();
        device.addProperty("gpsDeviceId", String.valueOf(500 + data.getAsJsonArray("gpsDevices").size() + 1));
        device.addProperty("imeiNumber", fields.get("ImeiNo"));
        device.addProperty("simNumber", fields.get("SimNumber"));
        device.addProperty("vehicleNo", fields.get("VehicleNumber"));
        device.addProperty("vehicleName", fields.get("vehicle_name"));
        device.addProperty("deviceModelId", fields.get("DeviceModelId"));
        device.addProperty("companyId", fields.get("companyId"));
        device.addProperty("locationId", fields.get("branchId"));
        device.addProperty("timeZone", fields.get("TimeZone"));
        device.addProperty("expireDate", fields.get("ExpiryDate"));
        device.addProperty("portSpecification", fields.get("portdata"));
        data.getAsJsonArray("gpsDevices").add(device);
        JsonObject reply = status("SUCCESS", "Device added successfully");
        reply.add("data", device);
        return reply;
    }

    /** The changed fields of a known device. */
    private JsonObject editDevice(Map<String, String> fields) {
        for (JsonElement element : data.getAsJsonArray("gpsDevices")) {
            JsonObject device = element.getAsJsonObject();
            if (device.get("gpsDeviceId").getAsString().equals(fields.get("gpsDeviceId"))) {
                device.addProperty("vehicleNo", fields.get("vehicle_number"));
                device.addProperty("vehicleName", fields.get("vehicle_name"));
                device.addProperty("gpsDeviceName", fields.get("deviceName"));
                device.addProperty("simNumber", fields.get("simNumber"));
                device.addProperty("imeiNumber", fields.get("imeiNo"));
                device.addProperty("timeZone", fields.get("TimeZone"));
                device.addProperty("portSpecification", fields.get("port_data"));
                return result("SUCCESS", "Device updated");
            }
        }
        return failed("Unknown device");
    }

    /**
     * A document of a company's vehicle: kept with the device fitted to the vehicle, so that the
     * device's documents list it, and its file served under /documents/ at its id.
     */
    private JsonObject uploadDocument(Map<String, String> fields, FileItem file, String host) {
        JsonObject device = null;
        int documentId = 0;
        for (JsonElement element : data.getAsJsonArray("gpsDevices")) {
            JsonObject candidate = element.getAsJsonObject();
            if (candidate.get("vehicleId").getAsString().equals(fields.get("vehicle_id"))
                    && candidate.get("companyId").getAsString().equals(fields.get("company_id"))) {
                device = candidate;
            }
            if (candidate.has("documents")) {
                for (JsonElement document : candidate.getAsJsonArray("documents")) {
                    documentId = Math.max(documentId, document.getAsJsonObject().get("documentId").getAsInt());
                }
            }
        }
        if (device == null) {
            return failed("Unknown vehicle");
        }
        if (rowsWith("status", "documentTypes", "DOCUMENTTYPEID", fields.get("document_type_id")).getAsJsonArray("data").size() == 0) {
            return failed("Unknown document type");
        }
        if (file == null || file.getSize() == 0) {
            return failed("No file");
        }
        documentId++;
        JsonObject document = new JsonObject();
        document.addProperty("documentId", documentId);
        document.addProperty("vehicleId", device.get("vehicleId").getAsInt());
        document.addProperty("documentTypeId", Integer.parseInt(fields.get("document_type_id")));
        document.addProperty("documentName", fields.get("document_name"));
        document.addProperty("attachmentType", file.getContentType().startsWith("image/") ? 0 : 1);
        document.addProperty("fileUrl", "http://" + host + "/documents/" + documentId);
        document.addProperty("issueDate", fields.get("issue_date"));
        document.addProperty("expireDate", fields.get("expiry_date"));
        if (!device.has("documents")) {
            device.add("documents", new JsonArray());
        }
        device.getAsJsonArray("documents").add(document);
        documentFiles.put(String.valueOf(documentId), file);
        JsonObject reply = status("SUCCESS", "Document uploaded");
        reply.add("data", document);
        return reply;
    }

    /** The file of an uploaded document: /documents/{documentId}. */
    private void document(HttpExchange exchange) throws IOException {
        FileItem file = documentFiles.get(exchange.getRequestURI().getPath().substring("/documents/".length()));
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", file.getContentType());
        exchange.sendResponseHeaders(200, file.getSize());
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file.get());
        }
    }

    /** The device (gpsDeviceId) as the stand-in holds it now, its documents included; null if unknown. */
    public JsonObject device(String gpsDeviceId) {
        for (JsonElement element : data.getAsJsonArray("gpsDevices")) {
            if (element.getAsJsonObject().get("gpsDeviceId").getAsString().equals(gpsDeviceId)) {
                return element.getAsJsonObject().deepCopy();
            }
        }
        return null;
    }

    /** The rows of a data list whose key has the value (all of them when key is null), under a result or status word. */
    private JsonObject rowsWith(String word, String list, String key, String value) {
        JsonArray rows = new JsonArray();
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (key == null || element.getAsJsonObject().get(key).getAsString().equals(value)) {
                rows.add(element);
            }
        }
        JsonObject reply = "status".equals(word) ? status("SUCCESS", "") : result("SUCCESS", "");
        reply.add("data", rows);
        return reply;
    }

    /** The server-name check: the details of the named server, or a refusal. */
    private JsonObject connectStatus(String activationKey, String host) {
        for (JsonElement element : data.getAsJsonArray("servers")) {
            JsonObject server = element.getAsJsonObject();
            if (server.get("activationKey").getAsString().equalsIgnoreCase(String.valueOf(activationKey).trim())) {
                JsonObject row = new JsonObject();
                row.addProperty("IPADDRESS", host.replaceFirst(":\\d+$", ""));
                row.addProperty("SERVERNAME", server.get("serverName").getAsString());
                row.addProperty("SENDERID", server.get("senderId").getAsString());
                row.addProperty("SERVERURL", "http://" + host + "/");
                JsonObject reply = result("SUCCESS", "");
                JsonArray rows = new JsonArray();
                rows.add(row);
                reply.add("data", rows);
                return reply;
            }
        }
        return failed("Invalid server name");
    }

    private JsonObject login(String userName, String password) {
        JsonObject user = findUser(userName);
        JsonArray rows = new JsonArray();
        if (user == null || !user.get("password").getAsString().equals(password)) {
            JsonObject reply = status("FAILED", "Invalid user name or password");
            reply.add("data", rows);
            return reply;
        }
        JsonObject detail = user.deepCopy();
        detail.remove("password");
        detail.addProperty("serverTime", System.currentTimeMillis());
        rows.add(detail);
        JsonObject reply = status("SUCCESS", "Login successful");
        reply.add("data", rows);
        return reply;
    }

    /** The fields of the last request for the method (null if it was never asked for). */
    public Map<String, String> lastRequest(String method) {
        return lastRequests.get(method);
    }

    /** The methods asked for so far, in order. */
    public List<String> calls() {
        return new ArrayList<>(calls);
    }

    private JsonObject changePassword(String userId, String oldPassword, String newPassword) {
        JsonObject user = findUserById(userId);
        if (user == null || !user.get("password").getAsString().equals(oldPassword)) {
            return failed("Old password is not correct");
        }
        user.addProperty("password", newPassword);
        return result("SUCCESS", "Password changed");
    }

    /**
     * The user's vehicles where they are now, of the asked type and with the asked text in their
     * number: running vehicles move a step along their course at each request.
     */
    private JsonObject liveTracking(String userId, String vehicleType, String search) {
        if (findUserById(userId) == null) {
            return status("FAILED", "Unknown user");
        }
        int step = polls.merge(userId, 1, Integer::sum);
        JsonArray rows = new JsonArray();
        for (JsonElement element : rowsOf("vehicles", userId).getAsJsonArray("data")) {
            JsonObject vehicle = element.getAsJsonObject();
            String number = vehicle.get("vehicleNumber").getAsString();
            if (vehicleType != null && !vehicleType.equalsIgnoreCase(vehicle.get("vehicleType").getAsString())
                    || search != null && !number.toUpperCase().contains(search.toUpperCase())) {
                continue;
            }
            double course = Math.toRadians(vehicle.get("course").getAsDouble());
            double moved = "RUNNING".equals(vehicle.get("status").getAsString()) ? 0.001 * step : 0;
            JsonObject row = new JsonObject();
            row.addProperty("vehicleId", vehicle.get("vehicleId").getAsInt());
            row.addProperty("vehicleNumber", number);
            row.addProperty("vehicleType", vehicle.get("vehicleType").getAsString());
            row.addProperty("vehicleStatus", vehicle.get("status").getAsString());
            row.addProperty("lat", vehicle.get("lat").getAsDouble() + moved * Math.cos(course));
            row.addProperty("lon", vehicle.get("lon").getAsDouble()
                    + moved * Math.sin(course) / Math.cos(Math.toRadians(vehicle.get("lat").getAsDouble())));
            row.addProperty("angle", 0);
            row.addProperty("type", 1);
            rows.add(row);
        }
        JsonObject reply = status("SUCCESS", "");
        reply.add("data", rows);
        return reply;
    }

    /** The user's vehicles as parking objects, each with the IMEI of the device fitted to it. */
    private JsonObject parkingObjects(String userId) {
        if (findUserById(userId) == null) {
            return status("FAILED", "Unknown user");
        }
        JsonArray rows = new JsonArray();
        for (JsonElement element : rowsOf("vehicles", userId).getAsJsonArray("data")) {
            JsonObject vehicle = element.getAsJsonObject();
            String imei = "";
            for (JsonElement device : data.getAsJsonArray("gpsDevices")) {
                if (device.getAsJsonObject().get("vehicleId").getAsString().equals(vehicle.get("vehicleId").getAsString())) {
                    imei = device.getAsJsonObject().get("imeiNumber").getAsString();
                }
            }
            JsonObject row = new JsonObject();
            row.addProperty("objectId", vehicle.get("vehicleId").getAsInt());
            row.addProperty("objectNumber", vehicle.get("vehicleNumber").getAsString());
            row.addProperty("lat", vehicle.get("lat").getAsDouble());
            row.addProperty("lon", vehicle.get("lon").getAsDouble());
            row.addProperty("imeiNo", imei);
            rows.add(row);
        }
        JsonObject reply = status("SUCCESS", "");
        reply.add("data", rows);
        return reply;
    }

    /** A user of the weapon tracking app, whose server sends its own kind of rows. */
    private boolean isWeaponUser(String userId) {
        JsonObject user = findUserById(userId);
        return user != null && user.has("weaponTracking") && user.get("weaponTracking").getAsBoolean();
    }

    /** The weapon tracking rows of the user's vehicles; the running ones move north-east a step each poll. */
    private JsonObject weaponPositions(String userId) {
        int step = polls.merge(userId, 1, Integer::sum);
        JsonArray rows = new JsonArray();
        for (JsonElement element : rowsOf("vehicles", userId).getAsJsonArray("data")) {
            JsonObject vehicle = element.getAsJsonObject();
            double moved = "RUNNING".equals(vehicle.get("status").getAsString()) ? 0.001 * step : 0;
            JsonObject row = new JsonObject();
            row.addProperty("VEHICLE_ID", vehicle.get("vehicleId").getAsInt());
            row.addProperty("VEHICLE_NUMBER", vehicle.get("vehicleNumber").getAsString());
            row.addProperty("VEHICLETYPE", vehicle.get("vehicleType").getAsString());
            row.addProperty("VEHICLESTATUS", vehicle.get("status").getAsString());
            row.addProperty("LAT", vehicle.get("lat").getAsDouble() + moved);
            row.addProperty("LON", vehicle.get("lon").getAsDouble() + moved);
            rows.add(row);
        }
        JsonObject reply = result("SUCCESS", "");
        reply.add("data", rows);
        return reply;
    }

    /** The tooltip of one of the user's weapons: where it is, how far and long it went, its soldier. */
    private JsonObject weaponDetails(String userId, String vehicleId) {
        JsonArray rows = new JsonArray();
        JsonObject vehicle = vehicleOf(userId, vehicleId);
        if (vehicle != null) {
            JsonObject row = new JsonObject();
            row.addProperty("VEHICLE_NUMBER", vehicle.get("vehicleNumber").getAsString());
            row.addProperty("DATA_RECEIVED_TIME", vehicle.get("receivedTime").getAsString());
            row.addProperty("TRAVELDURATION", vehicle.get("travelDuration").getAsString());
            row.addProperty("TRAVELDISTANCE", vehicle.get("travelDistance").getAsString());
            row.addProperty("STOPDURATION", vehicle.get("stopDuration").getAsString());
            row.addProperty("LOCATION", vehicle.get("location").getAsString());
            row.addProperty("SPEED", vehicle.get("speed").getAsString());
            row.addProperty("SPEEDUNIT", "km/h");
            row.addProperty("DRIVER_INFO", vehicle.get("driverInfo").getAsString());
            rows.add(row);
        }
        JsonObject reply = result("SUCCESS", "");
        reply.add("data", rows);
        return reply;
    }

    /**
     * The latest data of one of the user's vehicles, as the single-vehicle screen shows it; a
     * running vehicle moves a step along its course at every call.
     */
    private JsonObject vehicleTooltip(String userId, String vehicleId) {
        JsonObject vehicle = vehicleOf(userId, vehicleId);
        if (vehicle == null) {
            return failed("Unknown vehicle");
        }
        int step = polls.merge(userId + "/" + vehicleId, 1, Integer::sum) - 1;
        double course = Math.toRadians(vehicle.get("course").getAsDouble());
        double moved = "RUNNING".equals(vehicle.get("status").getAsString()) ? 0.001 * step : 0;
        double lat = vehicle.get("lat").getAsDouble();
        JsonObject row = new JsonObject();
        row.addProperty("VEHICLE_ID", vehicle.get("vehicleId").getAsInt());
        row.addProperty("VEHICLE_NUMBER", vehicle.get("vehicleNumber").getAsString());
        row.addProperty("VEHICLETYPE", vehicle.get("vehicleType").getAsString());
        row.addProperty("VEHICLESTATUS", vehicle.get("status").getAsString());
        row.addProperty("LATITUDE", String.valueOf(lat + moved * Math.cos(course)));
        row.addProperty("LONGITUDE", String.valueOf(vehicle.get("lon").getAsDouble()
                + moved * Math.sin(course) / Math.cos(Math.toRadians(lat))));
        row.addProperty("ANGLE", vehicle.get("course").getAsString());
        row.addProperty("SPEED", vehicle.get("speed").getAsString());
        row.addProperty("SPEEDUNIT", "km/h");
        row.addProperty("ALERT", vehicle.get("alerts").getAsString());
        row.addProperty("DATA_RECEIVED_TIME", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new java.util.Date()));
        String[][] texts = {{"LOCATION", "location"}, {"nearestPOI", "nearestPoi"}, {"ODOMETER", "odometer"},
                {"FUEL", "fuel"}, {"TRAVELDISTANCE", "travelDistance"}, {"TRAVELDURATION", "travelDuration"},
                {"STOPDURATION", "stopDuration"}, {"LASTRUNNINGDISTANCE", "lastRunDistance"},
                {"LASTRUNNINGDURATION", "lastRunDuration"}, {"LASTPARKDURATION", "lastParkDuration"},
                {"IMEINO", "imei"}, {"ISIMMOBILIZE", "immobilize"}, {"ISSECURITY", "security"},
                {"internalbatterypercentage", "batteryPercent"}, {"internalbatteryvoltage", "batteryVoltage"},
                {"BATTERYPERCENT", "batteryPercent"}, {"VEHICLE_LICENCE_EXPIRE", "licenceExpire"},
                {"StopSince", "stopSince"}, {"IGNITIONPORT", "ignition"}, {"AVG_SPEED", "avgSpeed"},
                {"MAX_SPEED", "maxSpeed"}, {"bleVoltage", "batteryVoltage"}};
        for (String[] text : texts) {
            row.addProperty(text[0], vehicle.has(text[1]) ? vehicle.get(text[1]).getAsString() : "--");
        }
        row.addProperty("FUELPORT", vehicle.has("fuel") ? vehicle.get("fuel").getAsString() : null);
        row.addProperty("isSpeed", true);
        row.add("TEMPERATURE_DATA", temperatures(userId, vehicle, step));
        if (vehicle.has("driverInfo")) {
            String[] driver = vehicle.get("driverInfo").getAsString().split("\\|");
            JsonObject info = new JsonObject();
            info.addProperty("DRIVER_NAME", driver[0]);
            info.addProperty("DRIVER_NO", driver[1]);
            info.addProperty("DRIVER_NO2", driver.length > 2 ? driver[2] : "NONUMBER");
            info.addProperty("driverimg", "0");
            JsonArray drivers = new JsonArray();
            drivers.add(info);
            row.add("DRIVER_INFO", drivers);
        }
        JsonArray rows = new JsonArray();
        rows.add(row);
        JsonObject reply = status("SUCCESS", "");
        reply.add("data", rows);
        return reply;
    }

    /** The readings of the vehicle's temperature ports: each swings between the port's minimum and maximum, a step a call. */
    private JsonArray temperatures(String userId, JsonObject vehicle, int step) {
        JsonArray readings = new JsonArray();
        for (JsonElement element : rowsOf("temperatures", userId).getAsJsonArray("data")) {
            JsonObject port = element.getAsJsonObject();
            if (port.get("vehicleId").equals(vehicle.get("vehicleId"))) {
                double min = port.get("minTemperature").getAsDouble();
                double max = port.get("maxTemperature").getAsDouble();
                JsonObject reading = new JsonObject();
                reading.addProperty("TEMPERATURE", String.format(Locale.US, "%.1f", min + (max - min) * (step % 5) / 4));
                reading.addProperty("TEMPERATURE_PORT", port.get("portId").getAsString());
                reading.addProperty("UNIT", "°C");
                reading.addProperty("battery", vehicle.get("batteryPercent").getAsString());
                reading.addProperty("batteryPort", port.get("portId").getAsString());
                readings.add(reading);
            }
        }
        return readings;
    }

    /**
     * The last trip noted for one of the user's vehicles (none yet gives no records), with the
     * user's date and time formats.
     */
    private JsonObject tripOf(String userId, String vehicleId) {
        JsonObject user = findUserById(userId);
        if (user == null || vehicleOf(userId, vehicleId) == null) {
            return failed("Unknown vehicle");
        }
        JsonArray records = new JsonArray();
        JsonObject trip = trips.get(vehicleId);
        if (trip != null) {
            JsonObject record = trip.deepCopy();
            record.addProperty("DATEFORMAT", user.getAsJsonObject("userRights").get("sUserDateFormate").getAsString());
            record.addProperty("TIMEFORMAT", user.get("timeFormate").getAsString());
            records.add(record);
        }
        JsonObject reply = status("SUCCESS", "");
        reply.add("records", records);
        return reply;
    }

    /** Notes a trip (its time in epoch milliseconds and a description) for one of the user's vehicles. */
    private JsonObject addTrip(String userId, String vehicleId, String dateTime, String information) {
        if (vehicleOf(userId, vehicleId) == null) {
            return failed("Unknown vehicle");
        }
        JsonObject trip = new JsonObject();
        trip.addProperty("DATETIME", Long.parseLong(dateTime));
        trip.addProperty("INFORMATION", String.valueOf(information));
        trips.put(vehicleId, trip);
        return status("SUCCESS", "Trip saved");
    }

    private JsonObject vehicleOf(String userId, String vehicleId) {
        for (JsonElement element : rowsOf("vehicles", userId).getAsJsonArray("data")) {
            if (element.getAsJsonObject().get("vehicleId").getAsString().equals(vehicleId)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Saves two of the user's display settings: whether the map shows geofences and vehicle labels,
     * or whether the tooltips show the battery percentage and voltage.
     */
    private JsonObject saveUserFlags(String userId, String firstKey, String first, String secondKey, String second) {
        JsonObject user = findUserById(userId);
        if (user == null) {
            return failed("Unknown user");
        }
        user.addProperty(firstKey, Boolean.parseBoolean(first));
        user.addProperty(secondKey, Boolean.parseBoolean(second));
        return result("SUCCESS", "Settings saved");
    }

    /** The user's vehicles counted by status, and their alerts. */
    private JsonObject dashboard(String userId) {
        if (findUserById(userId) == null) {
            return failed("Unknown user");
        }
        Map<String, Integer> counts = new HashMap<>();
        for (String status : new String[]{"RUNNING", "STOP", "INACTIVE", "IDLE", "NODATA", "TOTAL", "ALERTS"}) {
            counts.put(status, 0);
        }
        for (JsonElement element : rowsOf("vehicles", userId).getAsJsonArray("data")) {
            JsonObject vehicle = element.getAsJsonObject();
            counts.merge(vehicle.get("status").getAsString(), 1, Integer::sum);
            counts.merge("TOTAL", 1, Integer::sum);
            counts.merge("ALERTS", vehicle.get("alerts").getAsInt(), Integer::sum);
        }
        JsonObject row = new JsonObject();
        counts.forEach((status, count) -> row.addProperty(status, String.valueOf(count)));
        JsonArray rows = new JsonArray();
        rows.add(row);
        JsonObject reply = result("SUCCESS", "");
        reply.add("data", rows);
        return reply;
    }

    /** Each vehicle's distance in the range: its km per day times the days the range touches. */
    private JsonObject distanceSummary(String userId, String fromDate, String toDate) {
        long days = days(userId, fromDate, toDate);
        if (days < 0) {
            return failed("To date must be greater than from date");
        }
        JsonArray rows = new JsonArray();
        for (JsonElement element : rowsOf("distances", userId).getAsJsonArray("data")) {
            JsonObject distance = element.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("vehicleNo", vehicleNumber(distance.get("vehicleId").getAsInt()));
            row.addProperty("distance", distance.get("kmPerDay").getAsDouble() * days);
            rows.add(row);
        }
        JsonObject reply = status("SUCCESS", "");
        reply.add("data", rows);
        return reply;
    }

    /** Each vehicle with its ports; a port's events are its events per day times the days. */
    private JsonObject digitalPortSummary(String userId, String fromDate, String toDate) {
        long days = days(userId, fromDate, toDate);
        if (days < 0) {
            return failed("To date must be greater than from date");
        }
        Map<Integer, JsonObject> vehicles = new java.util.LinkedHashMap<>();
        for (JsonElement element : rowsOf("ports", userId).getAsJsonArray("data")) {
            JsonObject port = element.getAsJsonObject();
            int vehicleId = port.get("vehicleId").getAsInt();
            JsonObject vehicle = vehicles.computeIfAbsent(vehicleId, id -> {
                JsonObject row = new JsonObject();
                row.addProperty("vehicleId", String.valueOf(id));
                row.addProperty("vehicleNo", vehicleNumber(id));
                row.add("ports", new JsonArray());
                return row;
            });
            JsonObject row = new JsonObject();
            row.addProperty("port", port.get("port").getAsString());
            row.addProperty("portNo", port.get("portNo").getAsInt());
            row.addProperty("events", port.get("eventsPerDay").getAsInt() * days);
            vehicle.getAsJsonArray("ports").add(row);
        }
        JsonArray rows = new JsonArray();
        vehicles.values().forEach(rows::add);
        JsonObject reply = status("SUCCESS", "");
        reply.add("data", rows);
        return reply;
    }

    /** One row per day of the range for the vehicle's port: a reading at noon (kept in the range). */
    private JsonObject temperatureDetail(String userId, String objectId, String portId, String fromDate, String toDate) {
        JsonArray rows = new JsonArray();
        for (JsonElement element : rowsOf("temperatures", userId).getAsJsonArray("data")) {
            JsonObject sensor = element.getAsJsonObject();
            if (!sensor.get("vehicleId").getAsString().equals(objectId) || !sensor.get("portId").getAsString().equals(portId)) {
                continue;
            }
            Calendar from = parse(userId, fromDate);
            Calendar to = parse(userId, toDate);
            Calendar day = (Calendar) from.clone();
            for (int index = 0; !day.after(to); index++) {
                day.set(Calendar.HOUR_OF_DAY, 12);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                long millis = Math.min(Math.max(day.getTimeInMillis(), from.getTimeInMillis()), to.getTimeInMillis());
                JsonObject row = new JsonObject();
                row.addProperty("millis", millis);
                row.addProperty("portId", sensor.get("portId").getAsInt());
                row.addProperty("minTemperature", sensor.get("minTemperature").getAsDouble() + index * 0.5);
                row.addProperty("maxTemperature", sensor.get("maxTemperature").getAsDouble() + index * 0.5);
                rows.add(row);
                day.add(Calendar.DATE, 1);
                day.set(Calendar.HOUR_OF_DAY, 0);
            }
        }
        JsonObject reply = status("SUCCESS", "");
        reply.add("data", rows);
        return reply;
    }

    /** The user's saved customization (details null) or saves the given details over it. */
    private JsonObject customization(String userId, String customizationFor, String details) {
        for (JsonElement element : rowsOf("customizations", userId).getAsJsonArray("data")) {
            JsonObject customization = element.getAsJsonObject();
            if (customization.get("customization_for").getAsString().equals(customizationFor)) {
                if (details != null) {
                    JsonObject saved = new Gson().fromJson(details, JsonObject.class);
                    if (saved == null) {
                        return failed("No customization details");
                    }
                    customization.add("details", saved);
                }
                JsonObject reply = status("SUCCESS", "");
                reply.add("data", customization.get("details").deepCopy());
                return reply;
            }
        }
        return failed("No customization for " + customizationFor);
    }

    /** The days a range ("dd-MM-yyyy HH:mm:ss" in the user's zone) touches, counted up; -1 if reversed. */
    private long days(String userId, String fromDate, String toDate) {
        long seconds = (parse(userId, toDate).getTimeInMillis() - parse(userId, fromDate).getTimeInMillis()) / 1000;
        return seconds < 0 ? -1 : (seconds + 86399) / 86400;
    }

    private Calendar parse(String userId, String date) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone(findUserById(userId).get("timeZone").getAsString()));
        Calendar calendar = Calendar.getInstance(format.getTimeZone());
        try {
            calendar.setTime(format.parse(date));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        return calendar;
    }

    private String vehicleNumber(int vehicleId) {
        for (JsonElement element : data.getAsJsonArray("vehicles")) {
            if (element.getAsJsonObject().get("vehicleId").getAsInt() == vehicleId) {
                return element.getAsJsonObject().get("vehicleNumber").getAsString();
            }
        }
        return "";
    }

    /** The rows of a data list that belong to the user. */
    private JsonObject rowsOf(String list, String userId) {
        return rowsWith("status", list, "userId", userId);
    }

    private JsonObject findUserById(String userId) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("userId").getAsString().equals(userId)) {
                return user;
            }
        }
        return null;
    }

    private JsonObject findUser(String userName) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("userName").getAsString().equalsIgnoreCase(String.valueOf(userName).trim())) {
                return user;
            }
        }
        return null;
    }

    private static JsonObject result(String result, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", result);
        reply.addProperty("message", message);
        return reply;
    }

    private static JsonObject status(String status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }

    private static JsonObject failed(String message) {
        JsonObject reply = result("FAILED", message);
        reply.addProperty("status", "FAILED");
        return reply;
    }

    private static Map<String, String> jsonFields(InputStream body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        JsonObject json = new Gson().fromJson(new String(body.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            fields.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return fields;
    }

    private static Map<String, String> parseForm(InputStream body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String form = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            fields.put(key, value);
        }
        return fields;
    }

    /**
     * The fields of a multipart/form-data body (a JSON-typed part gives its value); its files go
     * into files by part name.
     */
    private static Map<String, String> parseMultipart(byte[] body, String contentType, Map<String, FileItem> files) throws IOException {
        RequestContext request = new RequestContext() {
            @Override
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            @Override
            public String getContentType() {
                return contentType;
            }

            @Override
            public int getContentLength() {
                return body.length;
            }

            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(body);
            }
        };
        Map<String, String> fields = new HashMap<>();
        try {
            for (List<FileItem> parts : new FileUpload(new DiskFileItemFactory()).parseParameterMap(request).values()) {
                for (FileItem part : parts) {
                    if (!part.isFormField()) {
                        files.put(part.getFieldName(), part);
                    } else if (String.valueOf(part.getContentType()).contains("json")) {
                        JsonElement json = new Gson().fromJson(part.getString("UTF-8"), JsonElement.class);
                        fields.put(part.getFieldName(), json.isJsonPrimitive() ? json.getAsString() : json.toString());
                    } else {
                        fields.put(part.getFieldName(), part.getString("UTF-8"));
                    }
                }
            }
        } catch (FileUploadException e) {
            throw new IOException(e);
        }
        return fields;
    }

    /** Runs the stand-in by itself: java stubserver.TrackingServer [port] [data.json]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.json");
        System.out.println("Tracking server stand-in at " + new TrackingServer(dataFile).start(port));
    }
}
