/*
 * Base checked exception for RushFiles failures, built from either a message or a cause.
 */
package name.w.Zimbra.RushFilesZimlet.RushFiles;

public class RushFilesException extends Exception {
    public RushFilesException(String message) {
        super(message);
    }

    public RushFilesException(Throwable e) {
        super(e);
    }
}
