// Stand-in for Zimbra's ZimbraExtension (Zimbra cannot be had here): the class that an extension
// jar's manifest names in Zimbra-Extension-Class implements it.
package com.zimbra.cs.extension;

public interface ZimbraExtension {
    String getName();

    void init();

    void destroy();
}
