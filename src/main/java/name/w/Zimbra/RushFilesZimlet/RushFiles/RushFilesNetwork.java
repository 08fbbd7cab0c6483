package name.w.Zimbra.RushFilesZimlet.RushFiles;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Runs one request on a new default client, reads the whole body into a string and closes the
 * client.
 */
public class RushFilesNetwork {
    // TODO logging
    public static Response requestExecute(
            HttpRequestBase request
    ) throws RushFilesUnauthorizedException
    {
        try (
            final CloseableHttpClient httpClient = HttpClients.createDefault();

            // TODO refresh token if expired/received 401 or something
            final CloseableHttpResponse response = httpClient.execute(request)
        ) {

            HttpEntity entity = response.getEntity();
            String entityAsString;

            // A response without an entity gives an empty payload, never null.
            if (entity == null) {
                entityAsString = "";
            } else {
                // The body is read before the status is checked, so for a 401 only the reason
                // phrase is kept.
                entityAsString = EntityUtils.toString(entity);
            }

            // Only 401 becomes an exception. Every other status, including other 4xx and 5xx, is
            // returned to the caller as a Response.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                // TODO refresh access tokens maybe?

                // unauthorized
                throw new RushFilesUnauthorizedException(response.getStatusLine().getReasonPhrase());
            } else {
                // responses without a body may carry no Content-Type
                final Header contentTypeHeader = response.getFirstHeader("Content-Type");
                return new Response(
                        response.getStatusLine().getStatusCode(),
                        contentTypeHeader == null ? null : contentTypeHeader.getValue(),
                        entityAsString
                );
            }
        } catch (IOException e) {
            // TODO log error
            throw new RuntimeException(e);
        }
    }

    // TODO detect request type from header
    public static class Response {
        /**
         * toString returns the body text, which the servlet writes out unchanged. contentType is
         * null when the gateway sent none.
         */
        public final int code;
        public final String contentType;
        public final String payload;
        private Response(int code, String contentType, String payload) {
            this.code = code;
            this.contentType = contentType;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return payload;
        }
    }
}
