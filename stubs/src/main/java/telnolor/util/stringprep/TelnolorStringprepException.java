// Stand-in for the host server's JID preparation failure.
package telnolor.util.stringprep;

public class TelnolorStringprepException extends Exception {
}
