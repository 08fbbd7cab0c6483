package name.w.Zimbra.RushFilesZimlet;

import com.zimbra.cs.extension.ExtensionDispatcherServlet;
import com.zimbra.cs.extension.ZimbraExtension;

import name.w.Zimbra.RushFilesZimlet.HttpServlet.HttpServlet;

/**
 * The class that Zimbra starts, as the jar's manifest names it in Zimbra-Extension-Class: it
 * serves the HttpServlet routes under /service/extension/rushfiles/.
 */
public class RushFilesExtension implements ZimbraExtension {
    @Override
    public String getName() {
        return "rushfiles";
    }

    @Override
    public void init() {
        ExtensionDispatcherServlet.register(this, new HttpServlet());
    }

    @Override
    public void destroy() {
        ExtensionDispatcherServlet.unregister(this);
    }
}
