package name.w.Zimbra.RushFilesZimlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.zimbra.cs.extension.MailboxServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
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
 * /opt/zimbra/lib/ext/rushfiles/ (where mvn verify deploys it), with a browser that keeps its
 * session cookie.
 */
public class RushFilesZimletTest {
    private static final String BASE = "http://localhost:7070/service/extension/rushfiles/";
    private static final String UNAUTHORIZED = "{\"result\":\"unauthorized\"}";
    private static final String WINDOW_CLOSE = "<script>window.close()</script>";

    private static MailboxServer mailbox;

    @BeforeClass
    public static void start() throws Exception {
        mailbox = new MailboxServer(7070, new File("/opt/zimbra/lib/ext"));
        mailbox.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        mailbox.stop();
    }

    @Test
    public void authorizeUrlNamesClientDeviceAndANewState() throws Exception {
        CloseableHttpClient browser = HttpClients.createDefault();
        Reply reply = send(browser, new HttpGet(BASE + "authorize_url?deviceName=Laptop&deviceOs=Linux&deviceType=Browser"));
        assertEquals(200, reply.status);
        String url = reply.json().getString("result");
        assertEquals(Config.oauth2_url_authorize, url.substring(0, url.indexOf('?')));
        Map<String, String> query = query(url);
        assertEquals(Config.oauth2_client_id, query.get("client_id"));
        assertEquals("code", query.get("response_type"));
        assertEquals("openid profile domain_api offline_access", query.get("scope"));
        assertEquals(Config.oauth2_url_authorize_callback, query.get("redirect_uri"));
        assertEquals("deviceName:Laptop deviceOs:Linux deviceType:Browser", query.get("acr_values"));
        assertEquals(43, query.get("state").length());

        String next = send(browser, new HttpGet(BASE + "authorize_url?deviceName=Laptop&deviceOs=Linux&deviceType=Browser")).json().getString("result");
        assertNotEquals(query.get("state"), query(next).get("state"));
    }

    @Test
    public void callbackWithoutTheLastStateSignsNobodyIn() throws Exception {
        CloseableHttpClient browser = HttpClients.createDefault();
        assertEquals(WINDOW_CLOSE, send(browser, new HttpGet(BASE + "authorize_callback?code=any")).body);
        send(browser, new HttpGet(BASE + "authorize_url?deviceName=a&deviceOs=b&deviceType=c"));
        assertEquals(WINDOW_CLOSE, send(browser, new HttpGet(BASE + "authorize_callback?code=any&state=other")).body);
        assertEquals(UNAUTHORIZED, send(browser, new HttpGet(BASE + "authorize_verify")).body);
    }

    @Test
    public void signedOutSessionIsUnauthorized() throws Exception {
        CloseableHttpClient browser = HttpClients.createDefault();
        Reply verify = send(browser, new HttpGet(BASE + "authorize_verify"));
        assertEquals(200, verify.status);
        assertEquals(UNAUTHORIZED, verify.body);
        for (HttpUriRequest request : new HttpUriRequest[] {new HttpGet(BASE + "api/files"),
                withBody(new HttpPost(BASE + "api/files"), "{}"), withBody(new HttpPut(BASE + "api/files"), "{}"), new HttpDelete(BASE + "api/files")}) {
            Reply reply = send(browser, request);
            assertEquals(request.getMethod(), 401, reply.status);
            assertEquals(UNAUTHORIZED, reply.body);
        }
        assertEquals(Config.oauth2_url_logout_callback, send(browser, new HttpGet(BASE + "logout")).json().getString("result"));
        assertEquals(WINDOW_CLOSE, send(browser, new HttpGet(BASE + "logout_callback")).body);
    }

    // HELPERS
    // =======

    private static final class Reply {
        final int status;
        final String contentType;
        final String body;

        Reply(CloseableHttpResponse response) throws IOException {
            status = response.getStatusLine().getStatusCode();
            contentType = response.getEntity().getContentType().getValue();
            body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }

        JSONObject json() {
            return new JSONObject(body);
        }
    }

    private static Reply send(CloseableHttpClient browser, HttpUriRequest request) throws IOException {
        try (CloseableHttpResponse response = browser.execute(request)) {
            return new Reply(response);
        }
    }

    private static <T extends org.apache.http.HttpEntityEnclosingRequest> T withBody(T request, String json) {
        request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return request;
    }

    private static Map<String, String> query(String url) {
        return URLEncodedUtils.parse(URI.create(url), StandardCharsets.UTF_8).stream()
                .collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));
    }
}
