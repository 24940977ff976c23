package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the app's backend, which can't be had here: a small working replacement on the
 * JDK's com.sun.net.httpserver, with JSON through org.json. It listens on 127.0.0.1 on a free port
 * and keeps real state in memory: sign-up creates an organisation and its key (the company
 * passphrase), device registration checks that key and issues a token, every authenticated call
 * checks "Authentication: Token ...", the catalogues it lists are its own per organisation, and
 * uploaded measurements are stored and PATCHed by id.
 *
 * It answers as for an account that has paid nothing: a personal account with no measurements
 * left. Only a test's own call on this object (setQuota, setPaid, setPaymentDue, ...) changes
 * that.
 *
 * Static start/stop for the start command and tests: {@link #start()}, {@link #stop()},
 * {@link #current()}; {@link #url()} is the base URL to give the app.
 */
public final class ReplacementServer {

    private static ReplacementServer running;

    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 101;

    private final Map<String, Organisation> organisationsByKey = new LinkedHashMap<>();
    private final Map<String, Device> devicesByToken = new LinkedHashMap<>();
    private final Map<Integer, Upload> uploads = new LinkedHashMap<>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    private final List<Headers> requestHeaders = Collections.synchronizedList(new ArrayList<Headers>());

    /** A company account. */
    public static final class Organisation {
        public final int id;
        public final String key;
        public final String name;
        public final String contactPerson;
        public final String phone;
        public final String adminEmail;
        final String adminPassword;
        public final String promotionCode;
        /** null: no per-measurement quota (an account that pays by invoice). */
        Integer remainingMeasurements = 0;
        boolean paymentDue;
        boolean storageForbidden;
        boolean licenceExpired;
        Integer liveBuildId;
        final List<String> features = new ArrayList<>();
        final Map<String, JSONArray> catalogues = new LinkedHashMap<>();
        final JSONArray customFields = new JSONArray();

        Organisation(int id, String key, String name, String contactPerson, String phone,
                     String adminEmail, String adminPassword, String promotionCode) {
            this.id = id;
            this.key = key;
            this.name = name;
            this.contactPerson = contactPerson;
            this.phone = phone;
            this.adminEmail = adminEmail;
            this.adminPassword = adminPassword;
            this.promotionCode = promotionCode;
        }
    }

    /** A device connected to an organisation; its token authenticates it. */
    public static final class Device {
        public final String token;
        public final String deviceId;
        public final String name;
        public final String userEmail;
        public final Organisation organisation;
        boolean linked = true;

        Device(String token, String deviceId, String name, String userEmail, Organisation organisation) {
            this.token = token;
            this.deviceId = deviceId;
            this.name = name;
            this.userEmail = userEmail;
            this.organisation = organisation;
        }
    }

    /** A stored measurement: its form fields decoded back into JSON, and its photo if one came. */
    public static final class Upload {
        public final int id;
        public final String path;
        public final Organisation organisation;
        public JSONObject measurement;
        public byte[] photo;
        public String photoName;
        public int patchCount;

        Upload(int id, String path, Organisation organisation) {
            this.id = id;
            this.path = path;
            this.organisation = organisation;
        }
    }

    private ReplacementServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "ReplacementServer");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---------------------------------------------------------------------------------------
    // Start and stop

    /** Starts the server (once) on 127.0.0.1 and a free port, and returns it. */
    public static synchronized ReplacementServer start() {
        if (running == null) {
            try {
                running = new ReplacementServer();
            } catch (IOException e) {
                throw new IllegalStateException("The replacement server could not start", e);
            }
        }
        return running;
    }

    /** Stops the running server, if any; its state is gone with it. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** The running server, or null. */
    public static synchronized ReplacementServer current() {
        return running;
    }

    /** Base URL without a trailing slash, e.g. http://127.0.0.1:40123. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Runs the server on its own until the process ends; prints its URL. */
    public static void main(String[] args) throws InterruptedException {
        ReplacementServer server = start();
        System.out.println(server.url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------
    // Calls for tests and the start command

    /** Creates a company, as sign-up does, and returns its key (the company passphrase). */
    public synchronized String addOrganisation(String name, String adminEmail) {
        return createOrganisation(name, name, null, adminEmail, "secret", null).key;
    }

    public synchronized Organisation organisation(String key) {
        return organisationsByKey.get(key);
    }

    public synchronized List<Organisation> organisations() {
        return new ArrayList<>(organisationsByKey.values());
    }

    public synchronized List<Device> devices() {
        return new ArrayList<>(devicesByToken.values());
    }

    /** Measurements left for a personal account; null makes it an account without a quota. */
    public synchronized void setQuota(String key, Integer remainingMeasurements) {
        organisationsByKey.get(key).remainingMeasurements = remainingMeasurements;
    }

    public synchronized Integer getQuota(String key) {
        return organisationsByKey.get(key).remainingMeasurements;
    }

    /** A paid account has no per-measurement quota; an unpaid one is back to none left. */
    public synchronized void setPaid(String key, boolean paid) {
        organisationsByKey.get(key).remainingMeasurements = paid ? null : 0;
    }

    /** /hello and uploads answer 402 while set. */
    public synchronized void setPaymentDue(String key, boolean paymentDue) {
        organisationsByKey.get(key).paymentDue = paymentDue;
    }

    /** /hello answers 403 while set. */
    public synchronized void setStorageForbidden(String key, boolean forbidden) {
        organisationsByKey.get(key).storageForbidden = forbidden;
    }

    /** POST /register answers 422 while set. */
    public synchronized void setLicenceExpired(String key, boolean expired) {
        organisationsByKey.get(key).licenceExpired = expired;
    }

    public synchronized void setFeatures(String key, String... features) {
        Organisation organisation = organisationsByKey.get(key);
        organisation.features.clear();
        organisation.features.addAll(Arrays.asList(features));
    }

    public synchronized void setLiveBuildId(String key, Integer liveBuildId) {
        organisationsByKey.get(key).liveBuildId = liveBuildId;
    }

    /** Unlinks every device of the company: their tokens get 401 from then on. */
    public synchronized void unlinkDevices(String key) {
        for (Device device : devicesByToken.values()) {
            if (device.organisation.key.equals(key)) {
                device.linked = false;
            }
        }
    }

    /**
     * A catalogue the server lists to the company, to read or change: "storages", "wood_types",
     * "wood_qualities", "culls", "wood_characteristics", "diameter_profiles", or "custom_fields"
     * (the "data" array).
     */
    public synchronized JSONArray catalogue(String key, String name) {
        Organisation organisation = organisationsByKey.get(key);
        if ("custom_fields".equals(name)) {
            return organisation.customFields;
        }
        return organisation.catalogues.get(name);
    }

    /** Adds an entry with a new id to a catalogue and returns the id. */
    public synchronized int addCatalogueEntry(String key, String name, JSONObject entry) {
        try {
            int id = nextId++;
            entry.put("id", id);
            catalogue(key, name).put(entry);
            return id;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized Upload upload(int id) {
        return uploads.get(id);
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads.values());
    }

    /** "METHOD /path" of every request so far, in order. */
    public List<String> requests() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    /** Headers of the last request whose "METHOD /path" starts with the given text, or null. */
    public Headers lastHeaders(String request) {
        synchronized (requestLog) {
            for (int i = requestLog.size() - 1; i >= 0; i--) {
                if (requestLog.get(i).startsWith(request)) {
                    return requestHeaders.get(i);
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        synchronized (requestLog) {
            requestLog.add(method + " " + path);
            requestHeaders.add(exchange.getRequestHeaders());
        }
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                reply = route(exchange, method, path, body);
            }
        } catch (JSONException | IllegalArgumentException e) {
            reply = new Reply(400, error(e.getMessage()));
        } catch (RuntimeException e) {
            reply = new Reply(500, error(String.valueOf(e)));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = String.valueOf(body);
        }
    }

    private Reply route(HttpExchange exchange, String method, String path, byte[] body) throws JSONException {
        if (method.equals("POST") && path.equals("/register/user")) {
            return registerUser(new JSONObject(text(body)));
        }
        if (method.equals("POST") && path.equals("/register")) {
            return registerDevice(new JSONObject(text(body)));
        }

        String[] parts = path.split("/");
        String resource = parts.length > 1 ? parts[1] : "";
        boolean known = Arrays.asList("hello", "storages", "device_info", "wood_types", "wood_qualities",
                "culls", "wood_characteristics", "diameter_profiles", "custom_fields", "measurements",
                "basic_measurements").contains(resource);
        if (!known) {
            return new Reply(404, error("Not found"));
        }

        Device device = authenticate(exchange.getRequestHeaders());
        if (device == null) {
            return new Reply(401, error("Unauthorized"));
        }
        Organisation organisation = device.organisation;

        if (method.equals("GET") && parts.length == 2) {
            switch (resource) {
                case "hello":
                    return hello(organisation);
                case "device_info":
                    return new Reply(200, new JSONObject()
                            .put("name", organisation.name)
                            .put("email", organisation.adminEmail));
                case "custom_fields":
                    return new Reply(200, new JSONObject().put("data", organisation.customFields));
                case "measurements":
                case "basic_measurements":
                    break;
                default:
                    return new Reply(200, organisation.catalogues.get(resource));
            }
        }
        if (resource.equals("measurements") || resource.equals("basic_measurements")) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (method.equals("POST") && parts.length == 2) {
                return createMeasurement(organisation, "/" + resource, contentType, body);
            }
            if (method.equals("PATCH") && parts.length == 3) {
                return patchMeasurement(organisation, "/" + resource, parts[2], contentType, body);
            }
        }
        return new Reply(405, error("Method not allowed"));
    }

    private Device authenticate(Headers headers) {
        String value = headers.getFirst("Authentication");
        if (value == null || !value.startsWith("Token ")) {
            return null;
        }
        Device device = devicesByToken.get(value.substring("Token ".length()).trim());
        return device != null && device.linked ? device : null;
    }

    // POST /register/user {"registration": {...}} -> {"key": ...} or 422 {"error": [...]}
    private Reply registerUser(JSONObject request) throws JSONException {
        JSONObject registration = request.optJSONObject("registration");
        if (registration == null) {
            return new Reply(422, new JSONObject().put("error", new JSONArray().put("Registration is missing")));
        }
        String name = registration.optString("name", "").trim();
        String contactPerson = registration.optString("contact_person", "").trim();
        String email = registration.optString("admin_email", "").trim();
        String password = registration.optString("admin_password", "");
        JSONArray errors = new JSONArray();
        if (name.isEmpty()) {
            errors.put("Company name can't be blank");
        }
        if (contactPerson.isEmpty()) {
            errors.put("Contact person can't be blank");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("Admin email is invalid");
        } else {
            for (Organisation organisation : organisationsByKey.values()) {
                if (organisation.adminEmail.equalsIgnoreCase(email)) {
                    errors.put("Admin email has already been taken");
                    break;
                }
            }
        }
        if (password.length() < 6) {
            errors.put("Admin password is too short (minimum is 6 characters)");
        }
        if (errors.length() > 0) {
            return new Reply(422, new JSONObject().put("error", errors));
        }
        Organisation organisation = createOrganisation(name, contactPerson,
                registration.has("phone") ? registration.getString("phone") : null, email, password,
                registration.has("promotion_code") ? registration.getString("promotion_code") : null);
        return new Reply(200, new JSONObject().put("key", organisation.key));
    }

    // POST /register {"device_id", "signup_key"?, "device_name"?, "user_email"?}
    private Reply registerDevice(JSONObject request) throws JSONException {
        String key = request.optString("signup_key", "").trim();
        Organisation organisation = organisationsByKey.get(key);
        if (organisation == null) {
            return new Reply(404, error("Invalid login"));
        }
        if (organisation.licenceExpired) {
            return new Reply(422, error("Licence expired"));
        }
        String deviceId = request.optString("device_id", "");
        String userEmail = request.optString("user_email", organisation.adminEmail);
        int number = 1;
        for (Device device : devicesByToken.values()) {
            if (device.organisation == organisation) {
                number++;
            }
        }
        String name = request.optString("device_name", "Device " + number);
        Device device = new Device(newSecret(16), deviceId, name, userEmail, organisation);
        devicesByToken.put(device.token, device);
        return new Reply(200, new JSONObject()
                .put("device", new JSONObject()
                        .put("token", device.token)
                        .put("user_email", device.userEmail)
                        .put("name", device.name))
                .put("organization_name", organisation.name));
    }

    private Reply hello(Organisation organisation) throws JSONException {
        if (organisation.paymentDue) {
            return new Reply(402, error("Payment required"));
        }
        if (organisation.storageForbidden) {
            return new Reply(403, error("Forbidden"));
        }
        JSONObject body = new JSONObject();
        body.put("remaining_measurements",
                organisation.remainingMeasurements == null ? JSONObject.NULL : organisation.remainingMeasurements);
        body.put("features", new JSONArray(organisation.features));
        if (organisation.liveBuildId != null) {
            body.put("live_build_id", organisation.liveBuildId.intValue());
        }
        body.put("prices", prices());
        return new Reply(200, body);
    }

    /** The four packages on sale; key order matters to the app, which reads them as text. */
    private static JSONArray prices() throws JSONException {
        JSONArray prices = new JSONArray();
        int[] counts = {10, 50, 200, 1000};
        double[] perPicture = {1.5, 1.2, 1.0, 0.8};
        String[] headlines = {"", "", "best_value", ""};
        for (int i = 0; i < counts.length; i++) {
            JSONObject entry = new JSONObject();
            entry.put("price_per_picture", perPicture[i]);
            entry.put("measurements", counts[i]);
            entry.put("price", counts[i] * perPicture[i]);
            entry.put("headline", headlines[i]);
            prices.put(entry);
        }
        return prices;
    }

    private Reply createMeasurement(Organisation organisation, String path, String contentType, byte[] body)
            throws JSONException {
        if (organisation.paymentDue) {
            return new Reply(402, error("Payment required"));
        }
        if (organisation.remainingMeasurements != null && organisation.remainingMeasurements <= 0) {
            return new Reply(402, error("No measurements left"));
        }
        MultipartForm form = MultipartForm.parse(contentType, body);
        Upload upload = new Upload(nextId++, path, organisation);
        upload.measurement = FormParams.toJson(form.fields()).optJSONObject("measurement");
        if (upload.measurement == null) {
            return new Reply(422, new JSONObject().put("error", new JSONArray().put("Measurement is missing")));
        }
        MultipartForm.Part photo = form.file("measurement[photo]");
        if (photo != null) {
            upload.photo = photo.data;
            upload.photoName = photo.filename;
        }
        uploads.put(upload.id, upload);
        if (organisation.remainingMeasurements != null) {
            organisation.remainingMeasurements = organisation.remainingMeasurements - 1;
        }
        return new Reply(201, new JSONObject().put("id", upload.id));
    }

    private Reply patchMeasurement(Organisation organisation, String path, String idText, String contentType,
                                   byte[] body) throws JSONException {
        Upload upload;
        try {
            upload = uploads.get(Integer.parseInt(idText));
        } catch (NumberFormatException e) {
            upload = null;
        }
        if (upload == null || upload.organisation != organisation || !upload.path.equals(path)) {
            return new Reply(404, error("Not found"));
        }
        MultipartForm form = MultipartForm.parse(contentType, body);
        JSONObject changes = FormParams.toJson(form.fields()).optJSONObject("measurement");
        if (changes != null) {
            for (String key : keys(changes)) {
                upload.measurement.put(key, changes.get(key));
            }
        }
        upload.patchCount++;
        return new Reply(200, new JSONObject().put("id", upload.id));
    }

    // ---------------------------------------------------------------------------------------
    // State

    private Organisation createOrganisation(String name, String contactPerson, String phone, String email,
                                            String password, String promotionCode) {
        String key;
        do {
            key = newSecret(6);
        } while (organisationsByKey.containsKey(key));
        Organisation organisation = new Organisation(nextId++, key, name, contactPerson, phone, email, password,
                promotionCode);
        seedCatalogues(organisation);
        organisationsByKey.put(key, organisation);
        return organisation;
    }

    /** What a new company finds on the server: one yard each of the kinds, and one of each list. */
    private void seedCatalogues(Organisation organisation) {
        try {
            JSONArray storages = new JSONArray()
                    .put(new JSONObject().put("id", nextId++).put("name", "Main yard").put("storage_state", "Active")
                            .put("latitude", 58.38).put("longitude", 26.72))
                    .put(new JSONObject().put("id", nextId++).put("name", "Old yard").put("storage_state", "Finished"));
            int woodTypeId = nextId++;
            JSONArray woodTypes = new JSONArray().put(new JSONObject().put("id", woodTypeId).put("name", "Larch"));
            int qualityId = nextId++;
            JSONArray qualities = new JSONArray().put(new JSONObject().put("id", qualityId).put("name", "Grade A"));
            int cullId = nextId++;
            JSONArray culls = new JSONArray()
                    .put(new JSONObject().put("id", cullId).put("reason", "Rot").put("min", 10).put("max", 80));
            int assortmentId = nextId++;
            JSONArray assortments = new JSONArray()
                    .put(new JSONObject().put("id", assortmentId).put("name", "Larch sawlog")
                            .put("wood_type_id", woodTypeId).put("wood_quality_id", qualityId)
                            .put("log_length", 400).put("weight_density", 0.65).put("min", 16).put("max", 60));
            JSONArray profiles = new JSONArray()
                    .put(new JSONObject().put("id", nextId++).put("name", "Sawlog profile").put("cull_id", cullId)
                            .put("wood_characteristic_ids", new JSONArray().put(assortmentId)));
            organisation.catalogues.put("storages", storages);
            organisation.catalogues.put("wood_types", woodTypes);
            organisation.catalogues.put("wood_qualities", qualities);
            organisation.catalogues.put("culls", culls);
            organisation.catalogues.put("wood_characteristics", assortments);
            organisation.catalogues.put("diameter_profiles", profiles);
            organisation.customFields.put(new JSONObject().put("key", "contract_number").put("name", "Contract number")
                    .put("archived", false).put("data_type", "string").put("possible_values", new JSONArray()));
            organisation.customFields.put(new JSONObject().put("key", "grade").put("name", "Grade")
                    .put("archived", false).put("data_type", "string").put("possible_values", new JSONArray()
                            .put(new JSONObject().put("value", "A").put("rank", 1).put("archived", false))
                            .put(new JSONObject().put("value", "B").put("rank", 2).put("archived", false))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newSecret(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        java.util.Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        return keys;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? "{}" : text;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** Waits up to timeoutMillis for the server to have seen a request starting with the text. */
    public boolean awaitRequest(String request, long timeoutMillis) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        while (System.nanoTime() < end) {
            if (lastHeaders(request) != null) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
