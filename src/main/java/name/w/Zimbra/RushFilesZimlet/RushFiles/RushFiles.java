/*
 * Sends GET, POST, PUT and DELETE calls to the signed-in user's RushFiles client gateway. Each
 * method builds the URL from the authenticator's primary domain and the given relative path with
 * its query. It adds the bearer access token and the caller's content type, and for POST and PUT
 * it attaches a UTF-8 body when one is given. The request then goes to RushFilesNetwork, which
 * returns the status, type and body or throws on a 401.
 */
package name.w.Zimbra.RushFilesZimlet.RushFiles;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;

public class RushFiles {
    /**
     * Supplies the access token and the domain for every call. Any refresh happens when the
     * authenticator is built, not here.
     */
    private final RushFilesAuthenticator authenticator;

    public RushFiles(RushFilesAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public RushFilesNetwork.Response get(
            String uri,
            String contentType
    ) throws RushFilesUnauthorizedException,
            RushFilesUnexpectedResponseException
    {
        final HttpGet request = new HttpGet("https://clientgateway." + authenticator.primaryDomain + "/" + uri);

        // adding Authorization
        request.addHeader("Authorization", "Bearer " + authenticator.accessToken);

        // The caller's content type is forwarded even though a GET carries no body.
        request.addHeader("Content-Type", contentType);

        return RushFilesNetwork.requestExecute(request);
    }

    public RushFilesNetwork.Response post(
            String uri,
            String contentType,
            String payload
    ) throws RushFilesUnauthorizedException,
            RushFilesUnexpectedResponseException
    {
        try {
            final HttpPost request = new HttpPost("https://clientgateway." + authenticator.primaryDomain + "/" + uri);

            // adding Authorization
            request.addHeader("Authorization", "Bearer " + authenticator.accessToken);

            if (payload != null) {
                // The body is sent as UTF-8, as the gateway's JSON API takes it. A null payload
                // sends no body.
                request.setEntity(new ByteArrayEntity(payload.getBytes("UTF-8")));
            }
            request.addHeader("Content-Type", contentType);

            return RushFilesNetwork.requestExecute(request);
        } catch (UnsupportedEncodingException e) {
            // The JVM always supports UTF-8, so this branch does not run in practice.
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as post, but sent as a PUT.
     */
    public RushFilesNetwork.Response put(
            String uri,
            String contentType,
            String payload
    ) throws RushFilesUnauthorizedException {
        try {
            final HttpPut request = new HttpPut("https://clientgateway." + authenticator.primaryDomain + "/" + uri);

            // adding Authorization
            request.addHeader("Authorization", "Bearer " + authenticator.accessToken);

            if (payload != null) {
                request.setEntity(new ByteArrayEntity(payload.getBytes("UTF-8")));
            }
            request.addHeader("Content-Type", contentType);

            return RushFilesNetwork.requestExecute(request);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends no body, but the content type header is still added.
     */
    public RushFilesNetwork.Response delete(
            String uri,
            String contentType
    ) throws RushFilesUnauthorizedException {
        final HttpDelete request = new HttpDelete("https://clientgateway." + authenticator.primaryDomain + "/" + uri);

        // adding Authorization
        request.addHeader("Authorization", "Bearer " + authenticator.accessToken);

        request.addHeader("Content-Type", contentType);

        return RushFilesNetwork.requestExecute(request);
    }
}
