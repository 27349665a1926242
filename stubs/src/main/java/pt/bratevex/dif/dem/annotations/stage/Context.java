// Stand-in for the DIF host framework: the @Context annotation.
package pt.bratevex.dif.dem.annotations.stage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Context {
}
