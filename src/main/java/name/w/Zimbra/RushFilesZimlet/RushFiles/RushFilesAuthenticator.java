/*
 * Holds one user's OAuth2 tokens together with claims decoded from the access token, and obtains
 * them from the token endpoint. One constructor exchanges an authorization code for tokens. The
 * other rebuilds from the session and, once the stored expiry has passed, uses the refresh token
 * to get new tokens and writes them back to the session. Both token requests post the client
 * credentials and redirect URI from Config as a form and parse the JSON reply. The static
 * authorizationURL and the instance logoutURL build the provider links that the servlet hands to
 * the browser.
 */
package name.w.Zimbra.RushFilesZimlet.RushFiles;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import name.w.Zimbra.RushFilesZimlet.Config;
import name.w.Zimbra.RushFilesZimlet.HttpServlet.HttpServletAuthenticationSession;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RushFilesAuthenticator {

    /**
     * Sent back to the provider as id_token_hint by logoutURL.
     */
    public final String idToken;
    public final String accessToken;
    /**
     * Seconds since the epoch, taken from the access token's exp claim rather than from any
     * lifetime field in the reply.
     */
    public final long expiresInUnixTime;
    public final String tokenType;
    public final String refreshToken;

    // token payload data
    public final String userId;
    /**
     * Read from the primary_domain claim and used to build the client gateway host.
     */
    public final String primaryDomain;

    // getting userId and refresh tokens with the code
    public RushFilesAuthenticator(String code) throws RushFilesTokenObtainingFailedException {
        // A network failure or a 401 at the token endpoint becomes
        // RushFilesTokenObtainingFailedException. A reply that lacks one of the fields read below
        // makes getString throw an unchecked JSONException.
        JSONObject response = obtainTokenWithCode(code);
        // id token
        this.idToken = response.getString("id_token");
        // access tokens
        this.accessToken = response.getString("access_token");
        this.tokenType = response.getString("token_type");
        this.refreshToken = response.getString("refresh_token");

        // decoding access token
        JSONObject accessTokenDecoded = decodeAccessToken(response.getString("access_token"));

        // exp is read with getInt and then widened to long.
        expiresInUnixTime = accessTokenDecoded.getInt("exp");
        primaryDomain = accessTokenDecoded.getString("primary_domain");
        userId = accessTokenDecoded.getString("sub");
    }

    // restoring session from tokens
    public RushFilesAuthenticator(HttpServletAuthenticationSession session) throws RushFilesUnauthorizedException, RushFilesTokenObtainingFailedException {
        // A missing expiry means no sign-in has completed on this session, or the session was
        // cleared at logout.
        if (session.getExpiresInUnixTime() == null) {
            // unauthorized
            throw new RushFilesUnauthorizedException("received expiration time is invalid");
        }

        // Example: with exp 1000, a current time of 1000 already counts as expired because the
        // check uses <=, while at 999 the stored tokens are used as they are.
        final long currentTime = Instant.now().getEpochSecond();

        // token expired?
        if (session.getExpiresInUnixTime() <= currentTime) {
            // token expired
            JSONObject response = obtainTokenWithRefreshToken(session.getRefreshToken());

            // id token
            this.idToken = response.getString("id_token");
            // access tokens
            this.accessToken = response.getString("access_token");
            this.tokenType = response.getString("token_type");
            // The reply must contain a new refresh_token, or getString throws.
            this.refreshToken = response.getString("refresh_token");

            // decoding access token
            JSONObject accessTokenDecoded = decodeAccessToken(response.getString("access_token"));

            expiresInUnixTime = accessTokenDecoded.getInt("exp");
            primaryDomain = accessTokenDecoded.getString("primary_domain");
            userId = accessTokenDecoded.getString("sub");

            // the session keeps the new tokens
            session.setFrom(this);
        } else {
            // token valid
            this.idToken = session.getIdToken();
            // Still-valid branch: every value is read back from the session without a network
            // call.
            this.accessToken = session.getAccessToken();
            this.tokenType = session.getTokenType();
            this.refreshToken = session.getRefreshToken();

            // Unboxes the Long that was checked for null above.
            expiresInUnixTime = session.getExpiresInUnixTime();
            primaryDomain = session.getPrimaryDomain();
            userId = session.getUsername();
        }
    }

    // PUBLIC STATIC
    // =============

    public static String authorizationURL(String deviceName, String deviceOs, String deviceType) {
        // Example: device values Web, Linux and Browser append
        // &acr_values=deviceName:Web%20deviceOs:Linux%20deviceType:Browser. The %% in the format
        // yields a literal percent sign, while the values themselves are inserted as given.
        try {
            // The configured URL must parse as a URI, or the URISyntaxException is rethrown
            // unchecked with only its message.
            URIBuilder url = new URIBuilder(Config.oauth2_url_authorize);
            url.addParameter("client_id", Config.oauth2_client_id);
            url.addParameter("response_type", "code");
            // offline_access is the OpenID Connect scope that requests the refresh token the
            // session constructor relies on later.
            url.addParameter("scope", "openid profile domain_api offline_access");
            url.addParameter("redirect_uri", Config.oauth2_url_authorize_callback);

            // appending acr_values with the device description
            return url + "&acr_values=" + String.format("deviceName:%s%%20deviceOs:%s%%20deviceType:%s", deviceName, deviceOs, deviceType);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Inserts the id token and the callback into the logout URL by plain formatting. After a
     * refresh, the new id token is the one used.
     */
    public String logoutURL() {
        return String.format("%s?id_token_hint=%s&post_logout_redirect_uri=%s", Config.oauth2_url_logout, idToken, Config.oauth2_url_logout_callback);
    }

    // PRIVATE
    // ========

    private JSONObject obtainTokenWithRefreshToken(String refreshToken) throws RushFilesTokenObtainingFailedException {
        // Grant fields for the refresh flow; obtainToken puts the client fields in front of them.
        final List<NameValuePair> params = new ArrayList<NameValuePair>() {{
            add(new BasicNameValuePair("grant_type", "refresh_token"));
            add(new BasicNameValuePair("refresh_token", refreshToken));
        }};

        return obtainToken(params);
    }

    /**
     * Grant fields for the code exchange; this reuses the same redirect URI that authorizationURL
     * sent.
     */
    private JSONObject obtainTokenWithCode(String code) throws RushFilesTokenObtainingFailedException {
        final List<NameValuePair> params = new ArrayList<NameValuePair>() {{
            add(new BasicNameValuePair("grant_type", "authorization_code"));
            add(new BasicNameValuePair("code", code));
        }};

        return obtainToken(params);
    }

    /**
     * Any RushFilesException, including the 401 that RushFilesNetwork throws, and any encoding
     * error are wrapped as RushFilesTokenObtainingFailedException. Every other status goes on to
     * JSON parsing of whatever body it carried.
     */
    private JSONObject obtainToken(List<NameValuePair> additionalParams) throws RushFilesTokenObtainingFailedException {
        try {
            final List<NameValuePair> params = new ArrayList<>();

            params.add(new BasicNameValuePair("client_id", Config.oauth2_client_id));
            params.add(new BasicNameValuePair("client_secret", Config.oauth2_client_secret));
            params.add(new BasicNameValuePair("redirect_uri", Config.oauth2_url_authorize_callback));
            params.addAll(additionalParams);

            final HttpPost request = new HttpPost(Config.oauth2_url_token);

            request.setEntity(new UrlEncodedFormEntity(params));
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");

            RushFilesNetwork.Response response = RushFilesNetwork.requestExecute(request);

            return new JSONObject(response.toString());
        } catch (RushFilesException | UnsupportedEncodingException e) {
            throw new RushFilesTokenObtainingFailedException(e);
        }
    }

    // merging the JWT header and payload (base64url encoded)
    private JSONObject decodeAccessToken(String accessToken) {
        // Splits on dots, so aaa.bbb.ccc gives three parts, and decodes parts 0 and 1 as base64url
        // JSON while ignoring the third. new String uses the platform default charset.
        String[] chunks = accessToken.split("\\.");

        return mergeJsons(
                new JSONObject(new String(Base64.getUrlDecoder().decode(chunks[0]))),
                new JSONObject(new String(Base64.getUrlDecoder().decode(chunks[1])))
        );
    }

    /**
     * Copies every key of json2 into json1, overwriting duplicate keys, and returns json1 itself.
     * Because the header is passed first and the payload second, a claim present in both takes the
     * payload's value.
     */
    private JSONObject mergeJsons(JSONObject json1, JSONObject json2) {
        Iterator<String> itr = json2.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            json1.put(key, json2.get(key));
        }
        return json1;
    }

    @Override
    public String toString() {
        // Formats the five token fields, tokens included, one per line.
        return String.format("id token: %s\naccess token: %s\nexpiration time: %s\ntoken type: %s\nrefresh_token: %s\n",
                idToken, accessToken, expiresInUnixTime, tokenType, refreshToken);
    }
}
