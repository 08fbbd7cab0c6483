/*
 * Serves the browser side of the RushFiles sign-in and passes file API calls through to the
 * gateway. Each handler first binds the request, the response and a session wrapper to the current
 * thread. It then strips the extension prefix from the URI to get a route. Next it either builds a
 * RushFilesAuthenticator from the session and forwards the call through RushFiles, or runs one of
 * the sign-in steps. authorize_url stores a random state in the HTTP session, and
 * authorize_callback must consume that state before the code is exchanged for tokens. The session
 * wrapper then keeps those tokens for later calls. Results go back as JSON, as gateway bodies
 * copied unchanged, or as a small page that closes the callback window.
 */
package name.w.Zimbra.RushFilesZimlet.HttpServlet;

import com.zimbra.cs.extension.ExtensionHttpHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import name.w.Zimbra.RushFilesZimlet.Config;
import name.w.Zimbra.RushFilesZimlet.RushFiles.RushFiles;
import name.w.Zimbra.RushFilesZimlet.RushFiles.RushFilesAuthenticator;
import name.w.Zimbra.RushFilesZimlet.RushFiles.RushFilesNetwork;
import name.w.Zimbra.RushFilesZimlet.RushFiles.RushFilesTokenObtainingFailedException;
import name.w.Zimbra.RushFilesZimlet.RushFiles.RushFilesUnauthorizedException;

import org.json.JSONObject;

/**
 * Handles the OAuth2 sign-in routes and forwards api/ calls to the RushFiles gateway. One instance
 * serves all requests at once, so the request, response and session wrapper live in per-thread
 * fields that constructor() resets at the start of every handler method.
 */
public class HttpServlet extends ExtensionHttpHandler {

    /**
     * Each field holds the value for the thread that is currently inside a handler. Values are
     * overwritten by the next constructor() call on that thread and are never removed.
     */
    private final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();
    private final ThreadLocal<HttpServletResponse> response = new ThreadLocal<>();
    private final ThreadLocal<HttpServletAuthenticationSession> authSession = new ThreadLocal<>();

    /**
     * @return http servlet path
     */
    @Override
    public String getPath() {
        // The extension framework routes requests under this path to the handler, and the route
        // parsing in each handler removes the extension prefix in front of it.
        return "/rushfiles";
    }

    /**
     * @param request http request
     * @param response http response
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        try {
            // This must run before anything reads request, response or authSession, and it creates
            // the HTTP session if none exists. The lazy regex below removes only up to the first
            // slash after the extension segment, so /service/extension/rushfiles/api/files becomes
            // api/files. Any route that does not start with api/ goes to the switch.
            constructor(request, response);

            // getting request uri
            final String route = request.getRequestURI().replaceFirst("/service/extension/.*?/", "");

            // api pass through?
            if (route.matches("^api/.*")) {
                // pass through
                try {
                    // Building the authenticator throws RushFilesUnauthorizedException when the
                    // session has no stored expiry. When the stored token has expired, it
                    // refreshes the token and updates the session first.
                    RushFiles api = new RushFiles(new RushFilesAuthenticator(authSession.get()));

                    // This re-attaches the original query string so the gateway sees the same
                    // parameters, and adds nothing when there is none. Example: route api/files
                    // with query a=1 forwards api/files?a=1.
                    final String query = (request.getQueryString() == null ? "" : "?" + request.getQueryString());

                    // The route keeps its api/ prefix in the gateway path. The gateway's status,
                    // content type and body go back to the browser unchanged, except that a 401
                    // arrives as RushFilesUnauthorizedException.
                    returnResponse(api.get(route + query, request.getContentType()));
                } catch (RushFilesUnauthorizedException e) {
                    // Sends a JSON body with status 401 that the client can recognise.
                    returnResponseJson(HttpServletResponse.SC_UNAUTHORIZED, new JSONObject() {{put("result", "unauthorized");}});
                }
            }
            else {
                // A route that matches no case sets no status and writes no body.
                switch (route) {
                    case "authorize_verify": {
                        // authorization verification

                        // result
                        try {
                            // Constructing the authenticator is the check itself, and it may
                            // refresh an expired token. A failed refresh throws
                            // RushFilesTokenObtainingFailedException, which this block does not
                            // catch, so it ends in throwLoggableException.
                            RushFilesAuthenticator auth = new RushFilesAuthenticator(authSession.get());
                            // test
                            new RushFiles(auth);

                            // successful
                            returnResponseJson(HttpServletResponse.SC_OK, new JSONObject() {{
                                put("result", "authorized");
                                // userId comes from the token's sub claim, or from the session's
                                // username attribute when the stored token is still valid.
                                put("user_id", auth.userId);
                            }});
                        } catch (RushFilesUnauthorizedException e) {
                            // unsuccessful
                            returnResponseJson(HttpServletResponse.SC_OK, new JSONObject() {{
                                // Unlike the api/ routes, this route reports unauthorized with
                                // status 200.
                                put("result", "unauthorized");
                            }});
                        }
                        break;
                    }

                    // The provider URL is returned as JSON under result, with a fresh state
                    // appended. The device values come from browser parameters, and a missing
                    // parameter is formatted as the text null.
                    case "authorize_url": {
                        // authorization url

                        // getting authorization url with clientId according to browser parameters
                        returnResponseRedirectURL(RushFilesAuthenticator.authorizationURL(
                                request.getParameter("deviceName"),
                                request.getParameter("deviceOs"),
                                request.getParameter("deviceType")
                        ) + "&state=" + newAuthorizationState());
                        break;
                    }

                    // The state check runs before the code exchange and always consumes the stored
                    // state. A callback with a missing or different state, or a replay of an
                    // earlier one, therefore stores no tokens but still closes the window.
                    case "authorize_callback": {
                        // authorization callback

                        // completing authorization with the code
                        if (authorizationStateMatches()) {
                            // Exchanges the code and writes the tokens into the session. A failed
                            // exchange throws, so the window-closing page is never written.
                            completeAuthorizationWithCode();
                        }

                        // closing callback window
                        returnResponseWindowClose();
                        break;
                    }

                    // Logout needs the id token for the provider's id_token_hint. When the session
                    // is not signed in or the refresh fails, the client is sent straight to the
                    // configured logout callback instead.
                    case "logout": {
                        try {
                            RushFilesAuthenticator authenticator = new RushFilesAuthenticator(authSession.get());
                            returnResponseRedirectURL(authenticator.logoutURL());
                        } catch (RushFilesTokenObtainingFailedException | RushFilesUnauthorizedException e) {
                            // unable to obtain idToken
                            returnResponseRedirectURL(Config.oauth2_url_logout_callback);
                        }
                        break;
                    }

                    // Removes every stored token attribute, so the next api/ call or
                    // authorize_verify reports unauthorized. As the last case it needs no break.
                    case "logout_callback": {
                        // logout callback

                        // clearing session
                        authSession.get().clear();

                        // closing callback window
                        returnResponseWindowClose();
                    }
                }
            }
        } catch (Throwable e) {
            // Any other failure, such as a failed token exchange or a JSON error, is rethrown as a
            // RuntimeException whose message holds the stack trace text.
            throwLoggableException(e);
        }
    }

    /**
     * Unlike doGet, every POST route is forwarded to the gateway, including routes that do not
     * start with api/. The body is read as text and sent on as UTF-8.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
        try {
            constructor(request, response);

            // getting request uri
            final String route = request.getRequestURI().replaceFirst("/service/extension/.*?/", "");

            // Authentication is resolved before the body is read, so a request that is not signed
            // in gets a 401 without the payload being consumed.
            RushFiles api = new RushFiles(new RushFilesAuthenticator(authSession.get()));

            final String query = (request.getQueryString() == null ? "" : "?" + request.getQueryString());

            // The incoming Content-Type is passed on unchanged together with the payload.
            returnResponse(api.post(route + query, request.getContentType(), getPayload()));
        } catch (RushFilesUnauthorizedException e) {
            returnResponseJson(HttpServletResponse.SC_UNAUTHORIZED, new JSONObject() {{put("result", "unauthorized");}});
        } catch (Throwable e) {
            throwLoggableException(e);
        }
    }

    /**
     * Same flow as doPost, but the call goes to the gateway as a PUT with the same joined body.
     */
    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response)
    {
        try {
            constructor(request, response);

            // getting request uri
            final String route = request.getRequestURI().replaceFirst("/service/extension/.*?/", "");

            RushFiles api = new RushFiles(new RushFilesAuthenticator(authSession.get()));

            final String query = (request.getQueryString() == null ? "" : "?" + request.getQueryString());

            returnResponse(api.put(route + query, request.getContentType(), getPayload()));
        } catch (RushFilesUnauthorizedException e) {
            returnResponseJson(HttpServletResponse.SC_UNAUTHORIZED, new JSONObject() {{put("result", "unauthorized");}});
        } catch (Throwable e) {
            throwLoggableException(e);
        }
    }

    /**
     * Same flow with DELETE, sending no body but still forwarding the request's Content-Type.
     */
    @Override
    public void doDelete(HttpServletRequest request, HttpServletResponse response)
    {
        try {
            constructor(request, response);

            // getting request uri
            final String route = request.getRequestURI().replaceFirst("/service/extension/.*?/", "");

            RushFiles api = new RushFiles(new RushFilesAuthenticator(authSession.get()));

            final String query = (request.getQueryString() == null ? "" : "?" + request.getQueryString());

            returnResponse(api.delete(route + query, request.getContentType()));
        } catch (RushFilesUnauthorizedException e) {
            returnResponseJson(HttpServletResponse.SC_UNAUTHORIZED, new JSONObject() {{put("result", "unauthorized");}});
        } catch (Throwable e) {
            throwLoggableException(e);
        }
    }

    /**
     * Reads the body line by line and joins the lines with the platform line separator, so line
     * endings follow the server's platform and a final trailing newline is dropped. An empty body
     * yields an empty string.
     */
    private String getPayload() throws IOException {
        return request.get().getReader().lines().collect(Collectors.joining(System.lineSeparator()));
    }

    // HTTP SERVLET
    // ============
    // HttpServlet constructor must be called for each request object for correct session initialization
    private void constructor(HttpServletRequest request, HttpServletResponse response) {
        // getSession(true) below creates a session on first contact, so the wrapper never holds a
        // null session. The wrapper is rebuilt on every call so that it points at this request's
        // session.
        this.request.set(request);
        this.response.set(response);
        authSession.set(new HttpServletAuthenticationSession(request.getSession(true)));
    }

    // APPLICATION
    // ===========

    private void completeAuthorizationWithCode() throws RushFilesTokenObtainingFailedException {
        // Passes the callback's code parameter to the authenticator, which calls the token
        // endpoint. The resulting tokens replace whatever the session held before.
        authSession.get().setFrom(new RushFilesAuthenticator(request.get().getParameter("code")));
    }

    /**
     * The 32 random bytes encode to a 43-character URL-safe string without padding (256 bits / 6
     * bits per character, rounded up), which can go into the query as it is. Each call overwrites
     * the stored value, so only the most recently issued state can match.
     */
    private String newAuthorizationState() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        String state = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        request.get().getSession(true).setAttribute("authorizationState", state);
        return state;
    }

    /**
     * The stored state is removed before the comparison, so each state serves for one callback
     * whether it matched or not. MessageDigest.isEqual examines the content without stopping at
     * the first differing byte, and arrays of different lengths are unequal.
     */
    private boolean authorizationStateMatches() {
        HttpSession session = request.get().getSession(true);
        Object expected = session.getAttribute("authorizationState");
        session.removeAttribute("authorizationState");
        String actual = request.get().getParameter("state");
        return expected != null && actual != null && MessageDigest.isEqual(
                expected.toString().getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8));
    }

    // EXCEPTIONS
    // ===========

    private void throwLoggableException(Throwable e) {
        // The new exception's message holds the full printed stack trace of the original, which is
        // not attached as the cause.
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));

        throw new RuntimeException(errors.toString());
    }

    // RESPONSE
    // ===========

    /**
     * Closing client window.
     */
    private void returnResponseWindowClose() {
        // Both callback routes use this; the script closes the window the page loads in.
        returnResponse(HttpServletResponse.SC_OK, ResponseContentType.HTML.toString(), "<script>window.close()</script>");
    }

    /**
     * Redirecting client to different URL.
     */
    private void returnResponseRedirectURL(String URL) {
        // No HTTP redirect is sent: the URL goes back as JSON under result with status 200, and
        // the client has to navigate to it.
        returnResponseJson(HttpServletResponse.SC_OK, new JSONObject() {{
            put("result", URL);
        }});
    }

    /**
     * Returning application/json for the client.
     */
    private void returnResponseJson(int code, JSONObject payload) {
        returnResponse(code, ResponseContentType.JSON.toString(), payload.toString());
    }

    private void returnResponse(RushFilesNetwork.Response response) {
        // Copies the gateway's status and content type, and Response.toString supplies the body
        // text.
        returnResponse(response.code, response.contentType, response.toString());
    }

    /**
     * The header and status must be set before the writer is written, because writing can commit
     * the response.
     */
    private void returnResponse(int code, String contentType, String output) {
        try {
            response.get().setHeader("Content-Type", contentType);
            // set header before getting the writer
            response.get().setStatus(code);
            // nothing to output? skip the writer
            if (output != null) {
                // the writer encodes in the charset that the content type names
                response.get().getWriter().print(output);
            }
        } catch (IOException e) {
            // When this runs inside a handler's try block, the handler's catch wraps the exception
            // again with its stack trace.
            throw new RuntimeException(e);
        }
    }

    /**
     * Fixed content types for responses built here. Responses from the gateway carry the gateway's
     * own type instead.
     */
    private enum ResponseContentType {
        JSON("application/json;charset=UTF-8"),
        HTML("text/html;charset=UTF-8")
        ;

        private final String type;

        ResponseContentType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return this.type;
        }
    }
}
