// Stand-in for the host server's annotation of the setups a bean is part of.
package telnolor.kernel.beans.selector;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigType {

	ConfigTypeEnum[] value();
}
