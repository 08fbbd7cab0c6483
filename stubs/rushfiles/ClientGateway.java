// Stand-in for the RushFiles client gateway (it cannot be had here): an HTTPS server for
// clientgateway.<primary_domain> on localhost that takes the access tokens of SignInServer and,
// under /api/, answers with what it received. Settings: stubs/rushfiles.properties.
package rushfiles;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.json.JSONObject;

public class ClientGateway extends Server {
    public ClientGateway(Properties settings, SignInServer signIn) throws Exception {
        String[] domain = settings.getProperty("primary_domain").split(":");
        String host = "clientgateway." + domain[0];
        String keystore = settings.getProperty("keystore");
        String password = settings.getProperty("keystore_password");
        if (!new File(keystore).exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore,
                    "-storepass", password, "-alias", "gateway", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=" + host, "-ext", "SAN=dns:" + host).inheritIO().start().waitFor();
        }
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keystore);
        ssl.setKeyStorePassword(password);
        ServerConnector connector = new ServerConnector(this, ssl);
        connector.setHost("localhost");
        connector.setPort(domain.length > 1 ? Integer.parseInt(domain[1]) : 443);
        addConnector(connector);

        setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
                base.setHandled(true);
                String authorization = String.valueOf(request.getHeader("Authorization"));
                String user = authorization.startsWith("Bearer ") ? signIn.userOf(authorization.substring(7)) : null;
                if (user == null) {
                    SignInServer.answer(response, HttpServletResponse.SC_UNAUTHORIZED, new JSONObject().put("error", "unauthorized"));
                } else if (!target.startsWith("/api/")) {
                    SignInServer.answer(response, HttpServletResponse.SC_NOT_FOUND, new JSONObject().put("error", "not_found"));
                } else {
                    SignInServer.answer(response, HttpServletResponse.SC_OK, new JSONObject().put("method", request.getMethod())
                            .put("path", target).put("query", request.getQueryString())
                            .put("content_type", request.getContentType())
                            .put("body", IO.toString(request.getInputStream(), "UTF-8")).put("user", user));
                }
            }
        });
    }
}
