/*
 * Loads the OAuth2 client settings once, on first use of the class, from a fixed properties file
 * into public static constants that the authenticator and the servlet read. A key missing from the
 * file leaves its constant null, because Properties.getProperty returns null. An unreadable file
 * makes the static initializer throw, and the JVM then reports an initialization error each time
 * the class is used.
 */
package name.w.Zimbra.RushFilesZimlet;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Config {
    public static final String oauth2_client_id;
    public static final String oauth2_client_secret;
    public static final String oauth2_url_token;
    public static final String oauth2_url_authorize;
    public static final String oauth2_url_logout;
    public static final String oauth2_url_authorize_callback;
    public static final String oauth2_url_logout_callback;

    static {
        // Try-with-resources closes the stream after loading, whether or not load succeeds.
        try (FileInputStream file = new FileInputStream("/opt/zimbra/lib/ext/rushfiles/config.properties")) {
            Properties config = new Properties();
            config.load(file);

            oauth2_client_id = config.getProperty("oauth2.client_id");
            oauth2_client_secret = config.getProperty("oauth2.client_secret");
            oauth2_url_token = config.getProperty("oauth2.url_token");
            oauth2_url_authorize = config.getProperty("oauth2.url_authorize");
            oauth2_url_logout = config.getProperty("oauth2.url_logout");
            oauth2_url_authorize_callback = config.getProperty("oauth2.url_authorize_callback");
            oauth2_url_logout_callback = config.getProperty("oauth2.url_logout_callback");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
