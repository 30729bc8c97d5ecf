// Stand-in for lutung's com.microtripit.mandrillapp.lutung.model.MandrillRequestDispatcher, of which the
// app's sender uses the logger and the proxy lookup for the API's URL.
package com.microtripit.mandrillapp.lutung.model;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

public final class MandrillRequestDispatcher {
    public static final Log log = LogFactory.getLog(MandrillRequestDispatcher.class);

    private MandrillRequestDispatcher() {
    }

    /** The HTTP proxy the system's ProxySelector picks for this URL, or null to go direct. */
    public static ProxyData detectProxyServer(String url) {
        for (Proxy proxy : ProxySelector.getDefault().select(URI.create(url))) {
            if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                return new ProxyData(address.getHostString(), address.getPort());
            }
        }
        return null;
    }

    public static final class ProxyData {
        public final String host;
        public final int port;

        public ProxyData(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }
}
