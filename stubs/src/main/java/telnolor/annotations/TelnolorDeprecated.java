// Stand-in for the host server's deprecation note.
package telnolor.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TelnolorDeprecated {

	String since();

	String note();
}
