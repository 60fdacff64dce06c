/*
 * Stand-in for the account web service (not the service itself): the two HTTPS endpoints that
 * web/CompanionUtilAccountClient and web/CompanionUtilBaseUrlClient call, and the web APIs under
 * the base URLs it gives (CompanionUtilManager.psnWebApiGetUrlConnection), in the test LAN
 * (10.99.0.1:443). Their host names, with the NP name "np", reach it through stubs/tls/hosts
 * (-Djdk.net.hosts.file); its key is stubs/tls/server.p12, which the test JVM trusts through
 * stubs/tls/truststore.p12.
 *
 *   GET /vl/api/v1/mobile/users/me/info       header X-NP-ACCESS-TOKEN: the token's account
 *   GET /asm/v1/apps/me/baseUrls/<group>      header Authorization: Bearer: the group's base URL,
 *                                             https://<this host>/<group>
 *   /<group>/...                              header Authorization: Bearer: a web API under such a
 *                                             base URL; answers the path and the token's online id
 *
 * Only access tokens that SsoStandIn issued and has not revoked are known (SsoStandIn.lookup);
 * any other token gets 401 with {"error":{"code":..,"message":..}}, the shape the clients parse.
 */
package standin;

import com.draratro.snei.np.android.sso.client.SsoStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AccountServiceStandIn implements Closeable {

    public static final String ADDRESS = "10.99.0.1";
    public static final String ACCOUNT_PATH = "/vl/api/v1/mobile/users/me/info";
    public static final String BASE_URL_PATH = "/asm/v1/apps/me/baseUrls/";
    /** error code of the JSON answer for an unknown, revoked or wrong kind of token */
    public static final int ERROR_INVALID_TOKEN = 4097;

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer mServer;
    private final List<String> mRequests = new CopyOnWriteArrayList<String>();

    /** Listens on ADDRESS:443 until close(). */
    public AccountServiceStandIn() throws IOException, GeneralSecurityException {
        mServer = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mServer.createContext(ACCOUNT_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, exchange.getRequestHeaders().getFirst("X-NP-ACCESS-TOKEN"), false);
            }
        });
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                answer(exchange, auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null, true);
            }
        });
        mServer.start();
    }

    /** @return path and query of every request answered, in order */
    public List<String> getRequests() {
        return mRequests;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange, String token, boolean bearer) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        mRequests.add(exchange.getRequestURI().toString());
        SsoStandIn.Grant grant = SsoStandIn.lookup(token);
        int status = 200;
        JSONObject json = new JSONObject();
        try {
            if (grant == null || !SsoStandIn.ACCESS_TOKEN.equals(grant.kind)) {
                status = 401;
                json.put("error", new JSONObject().put("code", String.valueOf(ERROR_INVALID_TOKEN))
                        .put("message", "invalid access token"));
            } else if (bearer && path.startsWith(BASE_URL_PATH)) {
                String group = URLDecoder.decode(path.substring(BASE_URL_PATH.length()), "UTF-8");
                json.put("url", "https://" + exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "")
                        + "/" + group);
            } else if (bearer) {
                json.put("path", path);
                json.put("onlineId", grant.onlineId);
            } else {
                json.put("accountId", grant.accountId);
                json.put("mAccountId", "m" + grant.accountId);
                json.put("onlineId", grant.onlineId);
                json.put("region", "us");
                json.put("language", "en");
                json.put("ps4Available", true);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** TLS with the stand-in's key; Conscrypt's when it is installed (a SunJSSE server fails under it). */
    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        String hosts = System.getProperty("jdk.net.hosts.file");
        File dir = hosts != null ? new File(hosts).getAbsoluteFile().getParentFile() : new File("stubs/tls");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(new File(dir, "server.p12"));
        try {
            keyStore.load(in, PASSWORD);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext context = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
