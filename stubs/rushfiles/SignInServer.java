// Stand-in for the RushFiles sign-in service (it cannot be had here): a plain OAuth2 provider on a
// localhost port that signs the configured user in without a form. Settings: stubs/rushfiles.properties.
// Its main starts it with the client gateway stand-in.
package rushfiles;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.utils.URIBuilder;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONObject;

public class SignInServer extends Server {
    public final Properties settings;
    private final byte[] signingKey = random().getBytes(StandardCharsets.UTF_8);

    // each code, refresh token and access token maps to the id token of its sign-in
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();

    public SignInServer(Properties settings) {
        super(new InetSocketAddress("localhost", Integer.parseInt(settings.getProperty("port"))));
        this.settings = settings;
        setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
                base.setHandled(true);
                synchronized (SignInServer.this) {
                    switch (request.getMethod() + " " + target) {
                        case "GET /connect/authorize": authorize(request, response); break;
                        case "POST /connect/token": token(request, response); break;
                        case "GET /connect/endsession": endSession(request, response); break;
                        default: answer(response, HttpServletResponse.SC_NOT_FOUND, new JSONObject().put("error", "not_found"));
                    }
                }
            }
        });
    }

    /**
     * @return the user of an access token that this provider issued, whose sign-in has not ended
     * and which has not expired, else null
     */
    public synchronized String userOf(String accessToken) {
        if (!accessTokens.containsKey(accessToken)) {
            return null;
        }
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(accessToken.split("\\.")[1]), StandardCharsets.UTF_8));
        return claims.getLong("exp") > Instant.now().getEpochSecond() ? claims.getString("sub") : null;
    }

    private void authorize(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!settings.getProperty("client_id").equals(request.getParameter("client_id"))
                || !settings.getProperty("redirect_uri").equals(request.getParameter("redirect_uri"))) {
            answer(response, HttpServletResponse.SC_BAD_REQUEST, new JSONObject().put("error", "invalid_request"));
            return;
        }
        // the sign-in begins here, and its id token names it
        String code = random();
        // The id token built here carries only sub, aud and sid, with no iss, iat or exp, whereas
        // OpenID Connect requires all three in an id token.
        codes.put(code, jwt(new JSONObject().put("sub", settings.getProperty("user_id"))
                .put("aud", settings.getProperty("client_id")).put("sid", random())));
        try {
            URIBuilder redirect = new URIBuilder(request.getParameter("redirect_uri")).addParameter("code", code);
            if (request.getParameter("state") != null) {
                redirect.addParameter("state", request.getParameter("state"));
            }
            response.sendRedirect(redirect.toString());
        } catch (URISyntaxException e) {
            answer(response, HttpServletResponse.SC_BAD_REQUEST, new JSONObject().put("error", "invalid_request"));
        }
    }

    private void token(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The client is taken only from the client_id and client_secret parameters; an OAuth2
        // server must also accept a client password sent with HTTP Basic authentication, which
        // this stub does not read.
        if (!settings.getProperty("client_id").equals(request.getParameter("client_id"))
                || !settings.getProperty("client_secret").equals(request.getParameter("client_secret"))) {
            answer(response, HttpServletResponse.SC_UNAUTHORIZED, new JSONObject().put("error", "invalid_client"));
            return;
        }
        final String idToken;
        switch (String.valueOf(request.getParameter("grant_type"))) {
            // The code is redeemed without comparing redirect_uri to the one sent to
            // /connect/authorize, a match that OAuth2 requires when the authorization request
            // included it.
            case "authorization_code": idToken = codes.remove(request.getParameter("code")); break;
            // the refresh token is retired as it is used
            case "refresh_token": idToken = refreshTokens.remove(request.getParameter("refresh_token")); break;
            default:
                answer(response, HttpServletResponse.SC_BAD_REQUEST, new JSONObject().put("error", "unsupported_grant_type"));
                return;
        }
        if (idToken == null) {
            answer(response, HttpServletResponse.SC_BAD_REQUEST, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        long lifetime = Long.parseLong(settings.getProperty("access_token_lifetime"));
        String accessToken = jwt(new JSONObject().put("sub", settings.getProperty("user_id"))
                .put("primary_domain", settings.getProperty("primary_domain"))
                .put("exp", Instant.now().getEpochSecond() + lifetime).put("jti", random()));
        String refreshToken = random();
        accessTokens.put(accessToken, idToken);
        refreshTokens.put(refreshToken, idToken);
        answer(response, HttpServletResponse.SC_OK, new JSONObject().put("id_token", idToken).put("access_token", accessToken)
                .put("token_type", "Bearer").put("refresh_token", refreshToken).put("expires_in", lifetime));
    }

    private void endSession(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String idToken = request.getParameter("id_token_hint");
        String redirect = request.getParameter("post_logout_redirect_uri");
        if (idToken == null || redirect == null) {
            answer(response, HttpServletResponse.SC_BAD_REQUEST, new JSONObject().put("error", "invalid_request"));
            return;
        }
        // the sign-in's tokens stop working
        refreshTokens.values().removeIf(idToken::equals);
        accessTokens.values().removeIf(idToken::equals);
        response.sendRedirect(redirect);
    }

    private String jwt(JSONObject claims) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String signed = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return signed + "." + base64.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static void answer(HttpServletResponse response, int status, JSONObject json) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.getOutputStream().write(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static Properties settings(String path) throws IOException {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            settings.load(in);
        }
        return settings;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = settings(args.length > 0 ? args[0] : "stubs/rushfiles.properties");
        SignInServer signIn = new SignInServer(settings);
        signIn.start();
        new ClientGateway(settings, signIn).start();
        signIn.join();
    }
}
