// Plain stand-in for the host server's OSGi bundle activator: only an OSGi host loads it, and
// there is no OSGi framework here.
package telnolor.osgi;

public abstract class AbstractActivator {
}
