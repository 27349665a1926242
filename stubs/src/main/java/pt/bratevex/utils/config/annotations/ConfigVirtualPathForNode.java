// Stand-in for the DIF host framework: the @ConfigVirtualPathForNode settings annotation.
package pt.bratevex.utils.config.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigVirtualPathForNode {
	String value();
}
