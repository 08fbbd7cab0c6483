/*
 * Checked exception type for unexpected RushFiles responses, carrying only a message.
 */
package name.w.Zimbra.RushFilesZimlet.RushFiles;

public class RushFilesUnexpectedResponseException extends RushFilesException {
    public RushFilesUnexpectedResponseException(String message) {
        super(message);
    }
}
