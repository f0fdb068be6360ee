// Stand-in for the host server's base class of session processors (plain: no behaviour).
package telnolor.xmpp.impl.annotation;

public abstract class AnnotatedXMPPProcessor {
}
