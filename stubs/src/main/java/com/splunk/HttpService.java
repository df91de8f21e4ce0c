// Stand-in for the host's client SDK class com.splunk.HttpService: the process-wide TLS protocol
// used for https connections to the host.
package com.splunk;

public class HttpService {

    private static SSLSecurityProtocol sslSecurityProtocol = SSLSecurityProtocol.TLSv1_2;

    public static void setSslSecurityProtocol(SSLSecurityProtocol protocol) {
        sslSecurityProtocol = protocol;
    }

    static String sslProtocolName() {
        return sslSecurityProtocol.name().replace('_', '.');
    }
}
