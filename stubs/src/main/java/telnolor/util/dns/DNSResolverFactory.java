// Stand-in for the host server's DNS resolver: the default host is this machine's name.
package telnolor.util.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DNSResolverFactory {

	private static final DNSResolverFactory INSTANCE = new DNSResolverFactory();

	public static DNSResolverFactory getInstance() {
		return INSTANCE;
	}

	public String getDefaultHost() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}
