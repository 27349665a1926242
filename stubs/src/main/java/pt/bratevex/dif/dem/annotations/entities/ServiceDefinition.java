// Stand-in for the DIF host framework: the @ServiceDefinition annotation.
package pt.bratevex.dif.dem.annotations.entities;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceDefinition {
	String application();

	String id() default "";

	String name();
}
