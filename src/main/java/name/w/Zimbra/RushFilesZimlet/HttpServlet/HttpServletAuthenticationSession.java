/*
 * Stores an authenticator's tokens, expiry, domain and user id as attributes of one HTTP session
 * and reads them back, so a later request on that session can rebuild a RushFilesAuthenticator
 * without a new sign-in. setFrom writes seven attributes and clear removes the same seven. The
 * getters cast each attribute back to its stored type and return null for any attribute that was
 * never set or has been cleared.
 */
package name.w.Zimbra.RushFilesZimlet.HttpServlet;

import javax.servlet.http.HttpSession;

import name.w.Zimbra.RushFilesZimlet.RushFiles.RushFilesAuthenticator;

public class HttpServletAuthenticationSession {
    private final HttpSession session;

    public HttpServletAuthenticationSession(HttpSession session) {
        this.session = session;
    }

    public void setFrom(RushFilesAuthenticator authenticator) {
        session.setAttribute("idToken", authenticator.idToken);
        session.setAttribute("accessToken", authenticator.accessToken);
        // The long is boxed to a Long here, and getExpiresInUnixTime casts it back.
        session.setAttribute("expiresInUnixTime", authenticator.expiresInUnixTime);
        session.setAttribute("tokenType", authenticator.tokenType);
        session.setAttribute("refreshToken", authenticator.refreshToken);

        session.setAttribute("primaryDomain", authenticator.primaryDomain);

        // The user id is stored under the key username and read back by getUsername.
        session.setAttribute("username", authenticator.userId);
    }

    public void clear() {
        session.removeAttribute("idToken");
        session.removeAttribute("accessToken");
        session.removeAttribute("expiresInUnixTime");
        session.removeAttribute("tokenType");
        session.removeAttribute("refreshToken");

        session.removeAttribute("primaryDomain");

        session.removeAttribute("username");
    }

    public String getIdToken() {
        return (String) session.getAttribute("idToken");
    }
    public String getAccessToken() {
        return (String) session.getAttribute("accessToken");
    }
    /**
     * The authenticator checks for null here first and treats null as not signed in.
     */
    public Long getExpiresInUnixTime() {
        return (Long) session.getAttribute("expiresInUnixTime");
    }
    public String getTokenType() { return (String) session.getAttribute("tokenType"); }
    public String getRefreshToken() {
        return (String) session.getAttribute("refreshToken");
    }

    public String getPrimaryDomain() {
        return (String) session.getAttribute("primaryDomain");
    }

    public String getUsername() {
        return (String) session.getAttribute("username");
    }
}
