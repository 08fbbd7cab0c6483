/*
 * Signals a missing sign-in or a 401 from RushFiles, carrying only a message.
 */
package name.w.Zimbra.RushFilesZimlet.RushFiles;

public class RushFilesUnauthorizedException extends RushFilesException {
    public RushFilesUnauthorizedException(String message) {
        super(message);
    }
}
