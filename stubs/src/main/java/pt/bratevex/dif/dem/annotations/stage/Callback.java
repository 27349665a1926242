// Stand-in for the DIF host framework: the @Callback annotation.
package pt.bratevex.dif.dem.annotations.stage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Callback {
}
