/*
 * Thrown when a token request fails; it always wraps the underlying cause.
 */
package name.w.Zimbra.RushFilesZimlet.RushFiles;

public class RushFilesTokenObtainingFailedException extends RushFilesException {
    public RushFilesTokenObtainingFailedException(Throwable e) {
        super(e);
    }
}
