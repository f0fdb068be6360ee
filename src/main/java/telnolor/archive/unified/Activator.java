/*
 * Bundle activator that inherits all its behaviour from AbstractActivator.
 */
package telnolor.archive.unified;

import telnolor.osgi.AbstractActivator;

public class Activator extends AbstractActivator {
}
