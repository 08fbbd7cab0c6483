/*
 * Declares a checked exception type with no members of its own.
 */
package name.w.Zimbra.RushFilesZimlet.HttpServlet;

public class HttpServletAuthorization extends Exception {
}
