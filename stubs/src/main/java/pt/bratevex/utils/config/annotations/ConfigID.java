// Stand-in for the DIF host framework: the @ConfigID settings annotation.
package pt.bratevex.utils.config.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigID {
	String value();
}
