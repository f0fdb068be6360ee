// Stand-in for the host server's setting annotation: the field takes the setting
// "<bean path>/<alias or field name>".
package telnolor.kernel.beans.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigField {

	String desc();

	String alias() default "";
}
