/*
 * Stand-in for the app's own backend (the https://<host>.example/ws/...php services and the
 * images the app loads from those hosts), written from the app's calls, not from the real server.
 *
 * It listens on 127.0.0.1 as an HTTPS proxy: start() sets https.proxyHost/https.proxyPort, so
 * HttpURLConnection (Volley, Picasso, URL.openStream) sends "CONNECT host:443" here, and sets
 * javax.net.ssl.trustStore to a store holding a certificate made here for the app's hosts. The
 * tunnel of a *.example host (or localhost) leads to an internal HTTPS server that answers
 * every host alike; any other host gets 502, so no run reaches out of the machine.
 *
 * A service is picked by the path's last segment ("getappcontent.php"), or first by its last two
 * segments ("exacta/gettransactionstatus.php") when such a key is registered. Query parameters
 * and a JSON (or form) body are merged into one params map. Answers are computed from the
 * request and from the in-memory State (see State.java), which reset() rebuilds from
 * stubs/backend/content.json. Adding a service is one line in registerServices().
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendStandIn
{
    /** One backend service: computes the answer of one call. */
    public interface Service
    {
        /** Returns a JSONObject or JSONArray (sent as JSON, status 200), or a Reply. */
        Object answer(Call call) throws Exception;
    }

    /** One request as it arrived, kept in the record that tests read. */
    public static final class Request
    {
        public final String service;        // last path segment, e.g. "getappcontent.php"
        public final String host;           // Host header without port, e.g. "api.loyalty-service.example"
        public final String path;           // raw path, e.g. "/ws/mobile/getappcontent.php"
        public final String method;         // GET or POST
        public final Map<String, String> params;   // query and body parameters, merged
        public final String accessToken;    // X-Beacon-Mobile-Access-Token header, null when absent
        public final String body;           // raw body text ("" for none)

        Request(String service, String host, String path, String method, Map<String, String> params, String accessToken, String body)
        {
            this.service = service;
            this.host = host;
            this.path = path;
            this.method = method;
            this.params = Collections.unmodifiableMap(params);
            this.accessToken = accessToken;
            this.body = body;
        }

        /** The parameter, or "" when absent. */
        public String param(String name)
        {
            String value = params.get(name);
            return (value == null) ? "" : value;
        }

        @Override
        public String toString()
        {
            return method + " " + host + path + " " + params + (accessToken == null ? "" : " token=" + accessToken);
        }
    }

    /** What a service gets: the request and the state, both guarded by the stand-in's lock. */
    public static final class Call
    {
        public final Request request;
        public final State state;

        Call(Request request, State state)
        {
            this.request = request;
            this.state = state;
        }

        /** The parameter, or "" when absent. */
        public String param(String name)
        {
            return request.param(name);
        }
    }

    /** An answer with its own status and content type (images, errors). */
    public static final class Reply
    {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body)
        {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object json)
        {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply png(byte[] png)
        {
            return new Reply(200, "image/png", png);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Services
    // ------------------------------------------------------------------------------------------

    // The lock that services and the record run under; declared before the services that the
    // static block registers.
    private static final Object LOCK = new Object();
    private static final List<Request> REQUESTS = new ArrayList<>();
    private static State state;

    /**
     * Billing: the backend's charge and subscribe services answer unpaid (declined) unless this
     * is true. Only test code sets it (and resets it afterwards).
     */
    public static volatile boolean paymentsSucceed = false;

    /** Service key (last path segment, or last two segments) -> service. */
    private static final Map<String, Service> SERVICES = new LinkedHashMap<>();

    static
    {
        registerServices();
    }

    /** Every service of the stand-in; a later service is one more line here. */
    private static void registerServices()
    {
        // Launch, device, location, push history, customers, balance, NFC.
        service("getnetworkappcontent.php", CoreServices::getNetworkAppContent);
        service("getappcontent.php", CoreServices::getAppContent);
        service("getmenuitems.php", CoreServices::getMenuItems);
        service("getpushnotificationhistory.php", CoreServices::getPushNotificationHistory);
        service("createappuserdevice.php", CoreServices::createAppUserDevice);
        service("logaccess.php", CoreServices::logAccess);
        service("recorduseraction.php", CoreServices::recordUserAction);
        service("savelocationid.php", CoreServices::saveLocationId);
        service("savedevicetokenplayerid.php", CoreServices::saveDeviceTokenPlayerId);
        service("senddebugmessage.php", CoreServices::sendDebugMessage);
        service("stripecreatecustomerid.php", CoreServices::stripeCreateCustomerId);
        service("stripegetcustomer.php", CoreServices::getCustomer);
        service("openedgegetcustomer.php", CoreServices::getCustomer);
        service("monerisgetcustomer.php", CoreServices::getCustomer);
        service("updatebalance.php", CoreServices::updateBalance);
        service("processnfctag.php", CoreServices::processNfcTag);
        service("testinternetconnection.php", CoreServices::testInternetConnection);
        // Account sign-up and sign-in, push notification setting, phone number.
        service("createuseraccount.php", AccountServices::createUserAccount);
        service("authenticateuser.php", AccountServices::authenticateUser);
        service("updatepushnotificationsetting.php", AccountServices::updatePushNotificationSetting);
        service("savephonenumber.php", OnboardingServices::savePhoneNumber);
        // Coupon and referral codes, subscriptions.
        service("validatecouponcode.php", MemberServices::validateCouponCode);
        service("processcouponcode.php", MemberServices::processCouponCode);
        service("validatereferralcode.php", MemberServices::validateReferralCode);
        service("processreferralcode.php", MemberServices::processReferralCode);
        service("stripesubscribecustomer.php", MemberServices::stripeSubscribeCustomer);
        service("savesubscriptiondetails.php", MemberServices::saveSubscriptionDetails);
        // The member club's vehicle plans, sales tax, DRB plans; vehicle plans in the content.
        service("savevehicleplan.php", MemberServices::saveVehiclePlan);
        service("verifywashclubvehicleplan.php", MemberServices::verifyWashClubVehiclePlan);
        service("cancelvehicleplan.php", MemberServices::cancelVehiclePlan);
        service("processbillingzipcode.php", MemberServices::processBillingZipCode);
        service("drb/sitewatchcreateplan.php", MemberServices::drbCreatePlan);
        service("drb/patheoncreateplan.php", MemberServices::drbCreatePlan);
        service("getappcontent.php", MemberServices.appContent(SERVICES.get("getappcontent.php")));
        // The member wash (its machines are the single wash's; the pet wash wraps its Nayax status).
        service("getappcontent.php", MemberWashServices.appContent(SERVICES.get("getappcontent.php")));
        service("processcarwashmenulocationchangeextras.php", MemberWashServices::processCarWashMenuLocationChangeExtras);
        service("getcarwashcodemember.php", MemberWashServices::getCarWashCodeMember);
        service("getvehicledetails.php", MemberWashServices::getVehicleDetails);
        service("automaticwashactivation/processrequestmember.php", MemberWashServices::processRequestMember);
        service("tunneldevice/processrequestmember.php", MemberWashServices::processRequestMember);
        service("exacta/washbaytriggermember.php", MemberWashServices::washBayTriggerMember);
        service("unitec/washbaytriggermember.php", MemberWashServices::washBayTriggerMember);
        service("timeractivation/processrequestmember.php", MemberWashServices::processTimerRequestMember);
        service("nayax/notifymember.php", MemberWashServices::notifyMember);
        service("nayax/gettransactionstatus.php", MemberWashServices::nayaxTransactionStatus);
        // Single wash menu, payments, orders, wash codes, machines, transaction status and the
        // QR code and barcode images. Kept before the fleet and pet wash wrappers, which hand the
        // calls that are not theirs to these.
        service("getappcontent.php", WashServices.appContent(SERVICES.get("getappcontent.php")));
        service("processcarwashmenulocationchange.php", WashServices::processCarWashMenuLocationChange);
        service("getcarwashpostype.php", WashServices::getCarWashPosType);
        service("getcarwashoutofservicestatus.php", WashServices::getCarWashOutOfServiceStatus);
        service("getlightshows.php", WashServices::getLightShows);
        service("activatelightshow.php", WashServices::activateLightShow);
        service("stripechargecustomer.php", WashServices::stripeChargeCustomer);
        service("stripechargecustomerpreauthorize.php", WashServices::stripeChargeCustomerPreauthorize);
        service("saveorderdetails.php", WashServices::saveOrderDetails);
        service("processreferralcodepurchase.php", MemberServices::processReferralCode);
        service("getcarwashcodepurchase.php", WashServices::getCarWashCodePurchase);
        service("getcarwashcodepurchasepreauthorize.php", WashServices::getCarWashCodePurchasePreauthorize);
        service("automaticwashactivation/processrequestpurchase.php", WashServices::processRequestPurchase);
        service("tunneldevice/processrequestpurchase.php", WashServices::processRequestPurchase);
        service("exacta/washbaytriggerpurchase.php", WashServices::washBayTriggerPurchase);
        service("unitec/washbaytriggerpurchase.php", WashServices::washBayTriggerPurchase);
        service("timeractivation/processrequestpurchase.php", WashServices::processTimerRequestPurchase);
        service("exacta/gettransactionstatus.php", WashServices::transactionStatus);
        service("exacta/getwashbaytriggertransactionstatus.php", WashServices::transactionStatus);
        service("unitec/gettransactionstatus.php", WashServices::transactionStatus);
        service("getqrcode.php", WashServices::getUserQrCode);
        service("qrcode/getqrcode.php", WashServices::qrCodeImage);
        service("barcode/barcode.php", WashServices::barcodeImage);
        // A member wash code's light show (a wrapper of the single wash's activatelightshow).
        service("activatelightshow.php", MemberWashServices.activateLightShow(SERVICES.get("activatelightshow.php")));
        // Fleet wash code and machine timer, wash book wash code; the wash books in the
        // content (a wrapper of the getappcontent registered before it).
        service("getcarwashcodefleet.php", FleetServices::getCarWashCodeFleet);
        service("timeractivation/processrequestfleet.php", FleetServices::processRequestFleet);
        service("getcarwashcodewashbook.php", FleetServices::getCarWashCodeWashBook);
        service("getappcontent.php", FleetServices.appContent(SERVICES.get("getappcontent.php")));
        // Gift cards, pet wash club. Kept last: the three wrappers answer their own
        // records (and content) and hand every other call to the service registered before them.
        service("stripechargecustomergiftcard.php", PetAndGiftServices::stripeChargeCustomerGiftCard);
        service("savepetplan.php", PetAndGiftServices::savePetPlan);
        service("nayax/notifymemberpet.php", PetAndGiftServices::notifyMemberPet);
        service("getappcontent.php", PetAndGiftServices.appContent(SERVICES.get("getappcontent.php")));
        service("saveorderdetails.php", PetAndGiftServices.giftCardOrders(SERVICES.get("saveorderdetails.php")));
        service("nayax/gettransactionstatus.php", PetAndGiftServices.petTransactionStatus(SERVICES.get("nayax/gettransactionstatus.php")));
    }

    /** Registers (or replaces) a service under a key: "name.php" or "folder/name.php". */
    public static void service(String key, Service service)
    {
        synchronized (LOCK)
        {
            SERVICES.put(key, service);
        }
    }

    // ------------------------------------------------------------------------------------------
    // State and the record of requests
    // ------------------------------------------------------------------------------------------

    /** Every request so far (since the last reset), oldest first; a copy. */
    public static List<Request> requests()
    {
        synchronized (LOCK)
        {
            return new ArrayList<>(REQUESTS);
        }
    }

    /** The requests of one service ("getappcontent.php"; the ".php" may be left out). */
    public static List<Request> requests(String service)
    {
        String name = service.contains(".") ? service : service + ".php";
        List<Request> found = new ArrayList<>();
        for (Request request : requests())
        {
            if (request.service.equals(name))
                found.add(request);
        }
        return found;
    }

    /** How many requests one service got ("getappcontent.php"; the ".php" may be left out). */
    public static int count(String service)
    {
        return requests(service).size();
    }

    /** The last request of one service, or null. */
    public static Request last(String service)
    {
        List<Request> found = requests(service);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Rebuilds the state from the data file and clears the record of requests. */
    public static void reset()
    {
        synchronized (LOCK)
        {
            state = State.load(contentPath());
            REQUESTS.clear();
        }
    }

    /**
     * The live state, for tests that seed or inspect it; hold lock() while touching it from a
     * test thread, since services change it from the server's threads.
     */
    public static State state()
    {
        synchronized (LOCK)
        {
            if (state == null)
                state = State.load(contentPath());
            return state;
        }
    }

    /** The lock that services run under. */
    public static Object lock()
    {
        return LOCK;
    }

    /** The data file: system property backend.content, else stubs/backend/content.json. */
    public static Path contentPath()
    {
        return Paths.get(System.getProperty("backend.content", "stubs/backend/content.json")).toAbsolutePath();
    }

    // ------------------------------------------------------------------------------------------
    // Start
    // ------------------------------------------------------------------------------------------

    private static final String STORE_PASSWORD = "backend-standin";
    private static final String ALIAS = "backend";
    private static final String KEYSTORE_READY = "backend.standin.keystore";

    /** The hosts the app's code names (grep -ohE 'https?://[a-zA-Z0-9.-]+\.example' -r src). */
    private static final String[] APP_HOSTS = {
        "api.carwash-backend.example",
        "api.carwash-vendor.example",
        "api.loyalty-service.example",
        "api.washclub.example",
        "mobile-services.example",
        "ws.vendor.example",
        "ws.washservices.example",
        "www.acmeapps.example",
        "www.app-backend.example",
        "www.backend.example",
        "www.carwash-api.example",
        "www.carwash-backend.example",
        "www.carwash-services.example",
        "www.carwashcodes.example",
        "www.carwashpay.example",
        "www.mobile-service.example",
        "www.mobilebackend.example",
        "www.service-host.example",
        "www.washapp.example",
        "www.washcodeservice.example",
        "www.washservices.example",
    };

    private static int proxyPort = -1;
    private static String trustStorePath;

    /**
     * Starts the stand-in once (per class loader) and returns the proxy port. Every call points
     * the JVM's https.proxyHost/https.proxyPort at this copy's proxy and sets the trust store.
     */
    public static int start()
    {
        synchronized (BackendStandIn.class)
        {
            try
            {
                if (proxyPort < 0)
                {
                    Path keyStore = ensureKeyStore();
                    trustStorePath = keyStore.resolveSibling("backend-truststore.p12").toString();
                    int httpsPort = startHttpsServer(keyStore);
                    proxyPort = startProxy(httpsPort);
                    state();
                }
                System.setProperty("https.proxyHost", "127.0.0.1");
                System.setProperty("https.proxyPort", Integer.toString(proxyPort));
                System.setProperty("javax.net.ssl.trustStore", trustStorePath);
                System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                return proxyPort;
            }
            catch (Exception exception)
            {
                throw new IllegalStateException("Backend stand-in could not start: " + exception, exception);
            }
        }
    }

    /** Starts the stand-in and prints the port and the JVM settings that lead a JVM to it. */
    public static void main(String[] args) throws Exception
    {
        int port = start();
        System.out.println("Backend stand-in: HTTPS proxy on 127.0.0.1:" + port);
        System.out.println("JVM settings: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + port
            + " -Djavax.net.ssl.trustStore=" + trustStorePath
            + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD
            + " -Djavax.net.ssl.trustStoreType=PKCS12");
        System.out.println("curl: curl -x http://127.0.0.1:" + port + " --cacert "
            + Paths.get(trustStorePath).resolveSibling("backend-cert.pem")
            + " 'https://api.loyalty-service.example/ws/mobile/getappcontent.php?appid=YOUR_APP_ID'");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------------------------------
    // Certificate: made with the JDK's keytool, once, at a fixed path shared by every start
    // ------------------------------------------------------------------------------------------

    private static Path ensureKeyStore() throws Exception
    {
        Path keyStore = Paths.get(System.getProperty("backend.keystore", "target/backend-keystore.p12")).toAbsolutePath();
        Files.createDirectories(keyStore.getParent());
        // KEYSTORE_READY is an interned string, so this is one lock for every copy of this class
        // in the JVM; the file lock is one for every JVM (parallel test forks).
        synchronized (KEYSTORE_READY)
        {
            try (FileChannel channel = FileChannel.open(keyStore.resolveSibling("backend-keystore.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE))
            {
                FileLock lock = channel.lock();
                try
                {
                    return ensureKeyStoreLocked(keyStore);
                }
                finally
                {
                    lock.release();
                }
            }
        }
    }

    private static Path ensureKeyStoreLocked(Path keyStore) throws Exception
    {
        Path hostsFile = keyStore.resolveSibling("backend-keystore.hosts");
        Path trustStore = keyStore.resolveSibling("backend-truststore.p12");
        String hosts = String.join(",", sanHosts());

        // Once this JVM has pointed its trust store at the files, they stay as they are: the
        // JVM reads its default trust store only once.
        boolean inUse = keyStore.toString().equals(System.getProperty(KEYSTORE_READY));
        boolean current = Files.exists(keyStore) && Files.exists(trustStore) && Files.exists(hostsFile)
            && new String(Files.readAllBytes(hostsFile), StandardCharsets.UTF_8).equals(hosts);

        if (!inUse && !current)
        {
            Path work = Files.createTempDirectory(keyStore.getParent(), "backend-keystore");
            Path newKeyStore = work.resolve("keystore.p12");

            StringBuilder san = new StringBuilder("SAN=");
            for (String host : sanHosts())
                san.append(san.length() > 4 ? "," : "").append("dns:").append(host);

            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS,
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=backend", "-ext", san.toString(),
                    "-keystore", newKeyStore.toString(), "-storetype", "PKCS12",
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0)
                throw new IOException("keytool failed: " + output);

            // The trust store: the JDK's own CAs plus this certificate.
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(newKeyStore))
            {
                keys.load(in, STORE_PASSWORD.toCharArray());
            }
            Certificate certificate = keys.getCertificate(ALIAS);
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
            if (Files.exists(cacerts))
            {
                KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
                try (InputStream in = Files.newInputStream(cacerts))
                {
                    jdk.load(in, "changeit".toCharArray());
                }
                for (Enumeration<String> aliases = jdk.aliases(); aliases.hasMoreElements(); )
                {
                    String alias = aliases.nextElement();
                    if (jdk.isCertificateEntry(alias))
                        trust.setCertificateEntry(alias, jdk.getCertificate(alias));
                }
            }
            trust.setCertificateEntry(ALIAS, certificate);
            Path newTrustStore = work.resolve("truststore.p12");
            try (OutputStream out = Files.newOutputStream(newTrustStore))
            {
                trust.store(out, STORE_PASSWORD.toCharArray());
            }
            Path newPem = work.resolve("cert.pem");
            Files.write(newPem, ("-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
            Path newHosts = work.resolve("hosts");
            Files.write(newHosts, hosts.getBytes(StandardCharsets.UTF_8));

            Files.move(newKeyStore, keyStore, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            Files.move(newTrustStore, trustStore, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            Files.move(newPem, keyStore.resolveSibling("backend-cert.pem"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            Files.move(newHosts, hostsFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            Files.deleteIfExists(work);
        }
        System.setProperty(KEYSTORE_READY, keyStore.toString());
        return keyStore;
    }

    /** The app's hosts, the *.example hosts of the data file (image URLs), and localhost. */
    private static List<String> sanHosts()
    {
        Set<String> hosts = new LinkedHashSet<>();
        Collections.addAll(hosts, APP_HOSTS);
        try
        {
            String content = new String(Files.readAllBytes(contentPath()), StandardCharsets.UTF_8);
            Matcher matcher = Pattern.compile("https?://([a-zA-Z0-9.-]+\\.example)\\b").matcher(content);
            while (matcher.find())
                hosts.add(matcher.group(1).toLowerCase(Locale.ROOT));
        }
        catch (IOException exception)
        {
            // No data file: the app's hosts alone.
        }
        hosts.add("localhost");
        return new ArrayList<>(hosts);
    }

    // ------------------------------------------------------------------------------------------
    // Internal HTTPS server
    // ------------------------------------------------------------------------------------------

    private static final ExecutorService THREADS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "backend-standin");
        thread.setDaemon(true);
        return thread;
    });

    private static int startHttpsServer(Path keyStore) throws Exception
    {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore))
        {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", BackendStandIn::handle);
        server.setExecutor(THREADS);

        // The server's dispatcher thread takes the daemon status of the thread that starts it,
        // so it is started from a daemon thread: it never keeps a JVM alive.
        Thread starter = new Thread(server::start, "backend-standin-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
        return server.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = (host == null) ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String accessToken = exchange.getRequestHeaders().getFirst("X-Beacon-Mobile-Access-Token");

            Map<String, String> params = new LinkedHashMap<>();
            parseForm(query, params);
            parseBody(body, params);

            String[] segments = path.split("/");
            String service = segments.length == 0 ? "" : segments[segments.length - 1];
            String folderService = segments.length < 2 ? service : segments[segments.length - 2] + "/" + service;

            Request request = new Request(service, host, path, method, params, accessToken, body);
            Reply reply;
            synchronized (LOCK)
            {
                REQUESTS.add(request);
                Service handler = SERVICES.containsKey(folderService) ? SERVICES.get(folderService) : SERVICES.get(service);
                if (handler != null)
                    reply = toReply(handler.answer(new Call(request, state())));
                else if (service.matches("(?i).+\\.(png|jpe?g|gif)"))
                    reply = Reply.png(png(path));
                else
                    reply = Reply.json(404, CoreServices.error("Unknown service [" + path + "]"));
            }
            send(exchange, reply);
        }
        catch (Exception exception)
        {
            send(exchange, Reply.json(500, CoreServices.error("Backend stand-in failed: " + exception)));
        }
        finally
        {
            exchange.close();
        }
    }

    private static Reply toReply(Object answer)
    {
        if (answer instanceof Reply)
            return (Reply) answer;
        if (answer instanceof JSONObject || answer instanceof JSONArray)
            return Reply.json(200, answer);
        if (answer == null)
            return Reply.json(200, CoreServices.ok("OK"));
        return new Reply(200, "text/plain; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(reply.body);
            }
        }
    }

    /** Adds the pairs of "a=1&b=2" (URL-encoded) to params. */
    private static void parseForm(String form, Map<String, String> params)
    {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&"))
        {
            if (pair.isEmpty())
                continue;
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Adds the members of a JSON object body (values as text), or the pairs of a form body. */
    private static void parseBody(String body, Map<String, String> params)
    {
        String trimmed = body.trim();
        if (trimmed.startsWith("{"))
        {
            try
            {
                JSONObject json = new JSONObject(trimmed);
                for (Iterator<String> names = json.keys(); names.hasNext(); )
                {
                    String name = names.next();
                    Object value = json.opt(name);
                    params.put(name, (value == null || value == JSONObject.NULL) ? "" : value.toString());
                }
            }
            catch (Exception exception)
            {
                // Not JSON after all: the raw body stays in the record.
            }
        }
        else if (trimmed.contains("="))
        {
            parseForm(trimmed, params);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Proxy: CONNECT host:443 -> a tunnel to the internal HTTPS server
    // ------------------------------------------------------------------------------------------

    private static int startProxy(int httpsPort) throws IOException
    {
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true)
            {
                try
                {
                    Socket client = listener.accept();
                    THREADS.execute(() -> tunnel(client, httpsPort));
                }
                catch (IOException exception)
                {
                    return;
                }
            }
        }, "backend-standin-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
        return listener.getLocalPort();
    }

    private static void tunnel(Socket client, int httpsPort)
    {
        try
        {
            InputStream in = client.getInputStream();
            String requestLine = readLine(in);
            while (true)
            {
                String header = readLine(in);
                if (header == null || header.isEmpty())
                    break;
            }
            String[] parts = (requestLine == null) ? new String[0] : requestLine.split(" ");
            OutputStream out = client.getOutputStream();
            if (parts.length < 2 || !parts[0].equalsIgnoreCase("CONNECT"))
            {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                client.close();
                return;
            }
            String host = parts[1].replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            if (!host.endsWith(".example") && !host.equals("localhost"))
            {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                client.close();
                return;
            }
            Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsPort);
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            THREADS.execute(() -> pipe(client, server));
            THREADS.execute(() -> pipe(server, client));
        }
        catch (IOException exception)
        {
            closeQuietly(client);
        }
    }

    /** Copies from one socket to the other until either ends, then closes both. */
    private static void pipe(Socket from, Socket to)
    {
        byte[] buffer = new byte[16384];
        try
        {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int read;
            while ((read = in.read(buffer)) >= 0)
            {
                out.write(buffer, 0, read);
                out.flush();
            }
        }
        catch (IOException exception)
        {
            // The other side closed.
        }
        finally
        {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0)
        {
            if (b == '\n')
                break;
            if (b != '\r')
                line.write(b);
        }
        if (b < 0 && line.size() == 0)
            return null;
        return line.toString(StandardCharsets.US_ASCII);
    }

    private static void closeQuietly(Socket socket)
    {
        try
        {
            socket.close();
        }
        catch (IOException exception)
        {
            // Already closed.
        }
    }

    // ------------------------------------------------------------------------------------------
    // Images
    // ------------------------------------------------------------------------------------------

    /** A small PNG (48 x 48, one color picked from the text), made by hand: no AWT needed. */
    public static byte[] png(String seed)
    {
        int width = 48;
        int height = 48;
        int hash = seed.hashCode();
        byte red = (byte) (64 + ((hash >> 16) & 0x7f));
        byte green = (byte) (64 + ((hash >> 8) & 0x7f));
        byte blue = (byte) (64 + (hash & 0x7f));

        byte[] raw = new byte[height * (1 + width * 3)];
        int index = 0;
        for (int y = 0; y < height; y++)
        {
            raw[index++] = 0;   // filter: none
            for (int x = 0; x < width; x++)
            {
                raw[index++] = red;
                raw[index++] = green;
                raw[index++] = blue;
            }
        }
        return png(width, height, raw);
    }

    /** A PNG (RGB, 8 bits) of raw rows, each a filter byte 0 and then width RGB triples. */
    public static byte[] png(int width, int height, byte[] raw)
    {
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished())
            compressed.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8;      // bit depth
        header[9] = 2;      // color type: RGB
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data)
    {
        byte[] length = new byte[4];
        putInt(length, 0, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] check = new byte[4];
        putInt(check, 0, (int) crc.getValue());
        png.writeBytes(length);
        png.writeBytes(typeBytes);
        png.writeBytes(data);
        png.writeBytes(check);
    }

    private static void putInt(byte[] bytes, int offset, int value)
    {
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }

    private BackendStandIn()
    {
    }
}
