// Stand-in for the DIF host framework: the @Parameter annotation.
package pt.bratevex.dif.dem.annotations.parameter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {
	String linkToForm() default "";

	String constraints() default "";

	String defaultValue() default "";
}
