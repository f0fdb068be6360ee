// Stand-in for the host server's bean annotation: a bean's name, the class it belongs under,
// and whether it is active unless the settings say otherwise.
package telnolor.kernel.beans;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import telnolor.kernel.core.Kernel;

@Retention(RetentionPolicy.RUNTIME)
public @interface Bean {

	String name();

	Class<?> parent() default Kernel.class;

	boolean active() default true;
}
