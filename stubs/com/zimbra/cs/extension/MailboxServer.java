// Stand-in for the Zimbra mailbox server (Zimbra cannot be had here): Jetty with HTTP sessions on
// a localhost port (system property mailbox.port, 7070 if unset), the extension dispatcher at
// /service/extension/*, and every extension under /opt/zimbra/lib/ext/*/ loaded and started.
package com.zimbra.cs.extension;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class MailboxServer extends Server {
    private final List<ZimbraExtension> extensions = new ArrayList<>();

    public MailboxServer(int port, File extensionsDirectory) throws Exception {
        super(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(ExtensionDispatcherServlet.class, "/service/extension/*");
        setHandler(context);

        // one class loader for each extension's folder, holding all of its jars
        File[] folders = extensionsDirectory.listFiles(File::isDirectory);
        for (File folder : folders == null ? new File[0] : folders) {
            File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
            List<URL> urls = new ArrayList<>();
            for (File jar : jars) {
                urls.add(jar.toURI().toURL());
            }
            ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
            for (File jar : jars) {
                try (JarFile file = new JarFile(jar)) {
                    Manifest manifest = file.getManifest();
                    String name = manifest == null ? null : manifest.getMainAttributes().getValue("Zimbra-Extension-Class");
                    if (name != null) {
                        ZimbraExtension extension = (ZimbraExtension) loader.loadClass(name).getDeclaredConstructor().newInstance();
                        extension.init();
                        extensions.add(extension);
                    }
                }
            }
        }
    }

    @Override
    protected void doStop() throws Exception {
        for (ZimbraExtension extension : extensions) {
            extension.destroy();
        }
        super.doStop();
    }

    public static void main(String[] args) throws Exception {
        MailboxServer server = new MailboxServer(Integer.getInteger("mailbox.port", 7070), new File("/opt/zimbra/lib/ext"));
        server.setStopAtShutdown(true);
        server.start();
        server.join();
    }
}
