/*
 * Handler whose openConnection always throws, so URLs built with it can be parsed but never
 * opened.
 */
package com.vellaren.client.tool

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

internal class VirtualUrlStreamHandler : URLStreamHandler() {
    override fun openConnection(u: URL): URLConnection {
        throw UnsupportedOperationException("virtual")
    }
}
