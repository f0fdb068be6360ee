// Stand-in for the host server's injection annotation: by type, or by bean name when given.
package telnolor.kernel.beans;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Inject {

	String bean() default "";
}
