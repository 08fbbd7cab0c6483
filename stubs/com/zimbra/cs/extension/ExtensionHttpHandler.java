// Stand-in for Zimbra's ExtensionHttpHandler (Zimbra cannot be had here): only the members that
// the extension overrides and the dispatcher calls.
package com.zimbra.cs.extension;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ExtensionHttpHandler {
    /**
     * @return the start of the paths under /service/extension that this handler takes
     */
    public abstract String getPath();

    public abstract void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

    public abstract void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

    public abstract void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

    public abstract void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;
}
