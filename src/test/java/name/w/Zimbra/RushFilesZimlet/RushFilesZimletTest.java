/*
 * Drives the extension over HTTP and checks the sign-in flow, the state check on the callback, the
 * forwarding of api/ calls to the gateway, token refresh and logout. Before any test runs, a
 * sign-in server, a client gateway that checks tokens against it, and a mailbox server on port
 * 7070 start in that order; after all tests they stop in reverse. Each test makes its own
 * HttpClient, whose cookie store acts as one browser session. The settings object is shared live
 * with the sign-in server, so a test that changes it changes the tokens that server issues next.
 */
package name.w.Zimbra.RushFilesZimlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zimbra.cs.extension.MailboxServer;

import rushfiles.ClientGateway;
import rushfiles.SignInServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each job as the zimlet does: through the extension that the mailbox stand-in loads from
 * /opt/zimbra/lib/ext/rushfiles/ (where mvn verify deploys it), against the RushFiles stand-ins,
 * with a browser that keeps its session cookie.
 */
public class RushFilesZimletTest {
    /**
     * Must match the port given to MailboxServer in start().
     */
    private static final String BASE = "http://localhost:7070/service/extension/rushfiles/";
    /**
     * Compared as a whole string, so key order and spacing in the extension's reply matter.
     */
    private static final String UNAUTHORIZED = "{\"result\":\"unauthorized\"}";
    /**
     * Body that both callbacks answer with, whether or not a sign-in happened.
     */
    private static final String WINDOW_CLOSE = "<script>window.close()</script>";

    /**
     * The same Properties instance that SignInServer reads at each token request, so a setProperty
     * here takes effect on the next token it issues.
     */
    private static Properties settings;
    private static SignInServer signIn;
    private static ClientGateway gateway;
    private static MailboxServer mailbox;

    @BeforeClass
    public static void start() throws Exception {
        // Resolved against the working directory of the test run.
        settings = SignInServer.settings("stubs/rushfiles.properties");
        signIn = new SignInServer(settings);
        signIn.start();
        gateway = new ClientGateway(settings, signIn);
        gateway.start();
        // The extension jars are loaded and initialised in this constructor, so they must already
        // be deployed under /opt/zimbra/lib/ext before the class starts.
        mailbox = new MailboxServer(7070, new File("/opt/zimbra/lib/ext"));
        mailbox.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stopping the mailbox first calls each extension's destroy before its providers go away.
        mailbox.stop();
        gateway.stop();
        signIn.stop();
    }

    @Test
    public void authorizeUrlNamesClientDeviceAndANewState() throws Exception {
        // A fresh client has an empty cookie store, so this test starts with a new session.
        CloseableHttpClient browser = HttpClients.createDefault();
        Reply reply = send(browser, new HttpGet(BASE + "authorize_url?deviceName=Laptop&deviceOs=Linux&deviceType=Browser"));
        assertEquals(HttpStatus.SC_OK, reply.status);
        String url = reply.json().getString("result");
        assertEquals(Config.oauth2_url_authorize, url.substring(0, url.indexOf('?')));
        Map<String, String> query = query(url);
        assertEquals(Config.oauth2_client_id, query.get("client_id"));
        assertEquals("code", query.get("response_type"));
        assertEquals("openid profile domain_api offline_access", query.get("scope"));
        assertEquals(Config.oauth2_url_authorize_callback, query.get("redirect_uri"));
        // Each device parameter becomes "name:value", and the three are joined by spaces.
        assertEquals("deviceName:Laptop deviceOs:Linux deviceType:Browser", query.get("acr_values"));
        // Only the length is fixed; the value must differ per call, as checked below.
        assertEquals(43, query.get("state").length());

        // A second call in the same session issues a new state; the next test shows that only the
        // latest one is accepted.
        assertNotEquals(query.get("state"), query(authorizeUrl(browser)).get("state"));
    }

    @Test
    public void callbackWithoutTheLastStateSignsNobodyIn() throws Exception {
        CloseableHttpClient browser = HttpClients.createDefault();
        // A callback with no state at all still closes the window but signs nobody in.
        assertEquals(WINDOW_CLOSE, send(browser, new HttpGet(BASE + "authorize_callback?code=any")).body);
        authorizeUrl(browser);
        // A state that is not the last one issued is refused in the same way.
        assertEquals(WINDOW_CLOSE, send(browser, new HttpGet(BASE + "authorize_callback?code=any&state=other")).body);
        assertEquals(UNAUTHORIZED, send(browser, new HttpGet(BASE + "authorize_verify")).body);
    }

    @Test
    public void signedOutSessionIsUnauthorized() throws Exception {
        CloseableHttpClient browser = HttpClients.createDefault();
        // A session that never signed in gets 200 from verify but 401 from api calls.
        Reply verify = send(browser, new HttpGet(BASE + "authorize_verify"));
        assertEquals(HttpStatus.SC_OK, verify.status);
        assertEquals(UNAUTHORIZED, verify.body);
        for (HttpUriRequest request : new HttpUriRequest[] {new HttpGet(BASE + "api/files"),
                withBody(new HttpPost(BASE + "api/files"), "{}"), withBody(new HttpPut(BASE + "api/files"), "{}"), new HttpDelete(BASE + "api/files")}) {
            Reply reply = send(browser, request);
            // The method name is the assertion message, so a failure shows which verb let the call
            // through.
            assertEquals(request.getMethod(), HttpStatus.SC_UNAUTHORIZED, reply.status);
            assertEquals(UNAUTHORIZED, reply.body);
        }
        // Without a sign-in, logout hands back the logout callback directly. With one, it hands
        // back the provider's end-session URL, as logoutEndsTheSignInAtTheProvider checks.
        assertEquals(Config.oauth2_url_logout_callback, send(browser, new HttpGet(BASE + "logout")).json().getString("result"));
        assertEquals(WINDOW_CLOSE, send(browser, new HttpGet(BASE + "logout_callback")).body);
    }

    @Test
    public void signInThroughTheProviderAuthorizesOnlyWithAFreshCode() throws Exception {
        CloseableHttpClient browser = HttpClients.createDefault();
        // The provider's 302 carries the redirect_uri plus code and state; it is read here but not
        // followed, so the code can be reused below.
        String callback = redirect(browser, authorizeUrl(browser));
        assertEquals(WINDOW_CLOSE, send(browser, new HttpGet(callback)).body);
        JSONObject verify = send(browser, new HttpGet(BASE + "authorize_verify")).json();
        assertEquals("authorized", verify.getString("result"));
        assertEquals(settings.getProperty("user_id"), verify.getString("user_id"));

        CloseableHttpClient other = HttpClients.createDefault();
        // The first code was already exchanged, and SignInServer removes a code when it is used;
        // the second was never issued. Each try uses a valid state from the other session, so only
        // the code is wrong.
        for (String code : new String[] {query(callback).get("code"), "unknown"}) {
            String state = query(authorizeUrl(other)).get("state");
            send(other, new HttpGet(BASE + "authorize_callback?code=" + code + "&state=" + state));
            assertEquals(code, UNAUTHORIZED, send(other, new HttpGet(BASE + "authorize_verify")).body);
        }
    }

    @Test
    public void apiCallsReachTheGatewayAsSent() throws Exception {
        CloseableHttpClient browser = signedIn();
        Reply get = send(browser, new HttpGet(BASE + "api/shares?a=1&b=2"));
        assertEquals(HttpStatus.SC_OK, get.status);
        // Exactly application/json, with no charset, since Reply keeps the header value as sent.
        assertEquals("application/json", get.contentType);
        // A GET carries no body, so the gateway echoes an empty string.
        assertEcho(get, "GET", "/api/shares", "a=1&b=2", "");

        HttpDelete delete = new HttpDelete(BASE + "api/files/1?force=true");
        // A DELETE with a Content-Type but no body: assertEcho expects the header to reach the
        // gateway anyway.
        delete.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        assertEcho(send(browser, delete), "DELETE", "/api/files/1", "force=true", "");
        // Non-ASCII characters check that UTF-8 survives both hops.
        String json = "{\"name\":\"Møde €.docx\"}";
        // org.json drops a key that is put with a null value, so without a query string the echo
        // has no query field and optString yields null.
        assertEcho(send(browser, withBody(new HttpPost(BASE + "api/files"), json)), "POST", "/api/files", null, json);
        assertEcho(send(browser, withBody(new HttpPut(BASE + "api/files/1"), json)), "PUT", "/api/files/1", null, json);

        // Only paths under api/ are forwarded; this one is answered 404 with error not_found.
        Reply outside = send(browser, withBody(new HttpPost(BASE + "files"), "{}"));
        assertEquals(HttpStatus.SC_NOT_FOUND, outside.status);
        assertEquals("not_found", outside.json().getString("error"));

        // each call's connection to the gateway is closed after it
        int open = new File("/proc/self/fd").list().length;
        for (int call = 0; call < 20; call++) {
            send(browser, new HttpGet(BASE + "api/shares"));
        }
        // A margin of 10 allows for unrelated descriptors; a leak of one per call over 20 calls
        // would exceed it.
        assertTrue("open files", new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void callsOfTwoUsersAtOnceAreAnsweredEachToItsOwn() throws Exception {
        CloseableHttpClient browser = signedIn();
        CloseableHttpClient other = HttpClients.createDefault();
        // A one-element array so the body writer's lambda can hand the result back.
        String[] otherVerify = new String[1];
        // EntityTemplate writes while the request is being sent. The first half is flushed, then
        // the writer waits and makes the other user's call before finishing the body.
        EntityTemplate slowBody = new EntityTemplate(out -> {
            out.write("{\"name\":".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // the other user calls while this body is still on its way
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // This call is served while the first request is still open. It must get the other
            // session's own answer, not the signed-in one.
            otherVerify[0] = send(other, new HttpGet(BASE + "authorize_verify")).body;
            out.write("\"a\"}".getBytes(StandardCharsets.UTF_8));
        });
        slowBody.setContentType(ContentType.APPLICATION_JSON.toString());
        HttpPost post = new HttpPost(BASE + "api/files");
        post.setEntity(slowBody);
        // The body arrives whole, joined from both writes.
        assertEcho(send(browser, post), "POST", "/api/files", null, "{\"name\":\"a\"}");
        assertEquals(UNAUTHORIZED, otherVerify[0]);
    }

    @Test
    public void expiredAccessTokenIsRefreshedOnEachExpiry() throws Exception {
        // Saved so the finally block can restore it for the tests that follow.
        String lifetime = settings.getProperty("access_token_lifetime");
        // Tokens issued from now on, including those from signedIn below, expire 2 seconds after
        // issue.
        settings.setProperty("access_token_lifetime", "2");
        try {
            CloseableHttpClient browser = signedIn();
            // the second refresh takes the refresh token that the first one rotated
            for (int expiry = 1; expiry <= 2; expiry++) {
                // Waiting 3 s, beyond the 2 s lifetime, means each call finds an expired access
                // token, since userOf requires exp to be greater than the current second.
                Thread.sleep(3000);
                // A 200 means the extension refreshed the token. The second pass works only with
                // the new refresh token, because SignInServer removes each refresh token once it
                // is used.
                assertEquals("after expiry " + expiry, HttpStatus.SC_OK, send(browser, new HttpGet(BASE + "api/shares")).status);
            }
        } finally {
            settings.setProperty("access_token_lifetime", lifetime);
        }
    }

    @Test
    public void logoutEndsTheSignInAtTheProvider() throws Exception {
        CloseableHttpClient browser = signedIn();
        String endSession = send(browser, new HttpGet(BASE + "logout")).json().getString("result");
        assertEquals(Config.oauth2_url_logout, endSession.substring(0, endSession.indexOf('?')));
        assertEquals(Config.oauth2_url_logout_callback, query(endSession).get("post_logout_redirect_uri"));

        // the provider has ended the sign-in: the gateway's 401 comes back as 401
        String callback = redirect(browser, endSession);
        // The session still holds its tokens, but the gateway now rejects them, and its 401 is
        // passed back.
        Reply api = send(browser, new HttpGet(BASE + "api/shares"));
        assertEquals(HttpStatus.SC_UNAUTHORIZED, api.status);
        assertEquals(UNAUTHORIZED, api.body);

        assertEquals(WINDOW_CLOSE, send(browser, new HttpGet(callback)).body);
        assertEquals(UNAUTHORIZED, send(browser, new HttpGet(BASE + "authorize_verify")).body);
        // After the callback, api calls stay refused with 401.
        assertEquals(HttpStatus.SC_UNAUTHORIZED, send(browser, new HttpGet(BASE + "api/shares")).status);
    }

    // HELPERS
    // =======

    private static final class Reply {
        final int status;
        final String contentType;
        final String body;

        /**
         * Reads everything while the response is still open, because send closes it on return.
         */
        Reply(CloseableHttpResponse response) throws IOException {
            status = response.getStatusLine().getStatusCode();
            // Every response read here must have a body with a Content-Type header, or this throws
            // NullPointerException.
            contentType = response.getEntity().getContentType().getValue();
            // Decoded as UTF-8 whatever charset the response names.
            body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }

        JSONObject json() {
            return new JSONObject(body);
        }
    }

    /**
     * Checks the gateway's echo of a forwarded call. A null query means none is expected, and
     * content_type is checked only for non-GET calls. The echoed user must be the configured
     * user_id.
     */
    private static void assertEcho(Reply reply, String method, String path, String query, String body) {
        JSONObject echo = reply.json();
        assertEquals(method, echo.getString("method"));
        assertEquals(path, echo.getString("path"));
        assertEquals(query, echo.optString("query", null));
        if (!method.equals("GET")) {
            assertEquals(ContentType.APPLICATION_JSON.toString(), echo.getString("content_type"));
        }
        assertEquals(body, echo.getString("body"));
        assertEquals(settings.getProperty("user_id"), echo.getString("user"));
    }

    private static String authorizeUrl(CloseableHttpClient browser) throws IOException {
        // Same device parameters as in authorizeUrlNamesClientDeviceAndANewState.
        return send(browser, new HttpGet(BASE + "authorize_url?deviceName=Laptop&deviceOs=Linux&deviceType=Browser")).json().getString("result");
    }

    /**
     * @return where the URL redirects to, not followed
     */
    private static String redirect(CloseableHttpClient browser, String url) throws IOException {
        HttpGet get = new HttpGet(url);
        // Redirects are turned off for this request only; the client otherwise follows them.
        get.setConfig(RequestConfig.custom().setRedirectsEnabled(false).build());
        try (CloseableHttpResponse response = browser.execute(get)) {
            assertEquals(HttpStatus.SC_MOVED_TEMPORARILY, response.getStatusLine().getStatusCode());
            return response.getFirstHeader("Location").getValue();
        }
    }

    /**
     * Signs in with one send. The default client follows the provider's 302 to the extension's
     * callback with code and state, so the reply is the callback's window-close body.
     */
    private static CloseableHttpClient signedIn() throws IOException {
        CloseableHttpClient browser = HttpClients.createDefault();
        assertEquals(WINDOW_CLOSE, send(browser, new HttpGet(authorizeUrl(browser))).body);
        return browser;
    }

    private static Reply send(CloseableHttpClient browser, HttpUriRequest request) throws IOException {
        // Closing the response releases its connection back to the client.
        try (CloseableHttpResponse response = browser.execute(request)) {
            return new Reply(response);
        }
    }

    private static <T extends HttpEntityEnclosingRequest> T withBody(T request, String json) {
        // The entity's content type is application/json with charset UTF-8, the same string
        // assertEcho expects back as content_type.
        request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return request;
    }

    /**
     * Collectors.toMap throws if a name appears twice or a parameter has no value.
     */
    private static Map<String, String> query(String url) {
        return URLEncodedUtils.parse(URI.create(url), StandardCharsets.UTF_8).stream()
                .collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));
    }
}
