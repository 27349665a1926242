// Stand-in for the DIF host framework: the @Rules annotation.
package pt.bratevex.dif.dem.annotations.parameter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Rules {
	Rule[] value();
}
