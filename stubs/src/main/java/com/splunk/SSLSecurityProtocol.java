// Stand-in for the host's client SDK enum com.splunk.SSLSecurityProtocol.
package com.splunk;

public enum SSLSecurityProtocol { TLSv1_2 }
