// Stand-in for Zimbra's ExtensionDispatcherServlet (Zimbra cannot be had here): mounted at
// /service/extension/*, it hands each request to the registered handler whose path begins it.
package com.zimbra.cs.extension;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExtensionDispatcherServlet extends HttpServlet {
    // one handler instance for all requests
    private static final Map<ZimbraExtension, ExtensionHttpHandler> handlers = new ConcurrentHashMap<>();

    public static void register(ZimbraExtension extension, ExtensionHttpHandler handler) {
        handlers.put(extension, handler);
    }

    public static void unregister(ZimbraExtension extension) {
        handlers.remove(extension);
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        final String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        for (ExtensionHttpHandler handler : handlers.values()) {
            if (path.startsWith(handler.getPath())) {
                switch (request.getMethod()) {
                    case "GET": handler.doGet(request, response); return;
                    case "POST": handler.doPost(request, response); return;
                    case "PUT": handler.doPut(request, response); return;
                    case "DELETE": handler.doDelete(request, response); return;
                    default: response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED); return;
                }
            }
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
}
