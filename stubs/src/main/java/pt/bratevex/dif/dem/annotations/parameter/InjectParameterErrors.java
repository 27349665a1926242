// Stand-in for the DIF host framework: the @InjectParameterErrors annotation.
package pt.bratevex.dif.dem.annotations.parameter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface InjectParameterErrors {
}
