// Stand-in for the host server's algorithm helpers.
package telnolor.util;

public class Algorithms {

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
