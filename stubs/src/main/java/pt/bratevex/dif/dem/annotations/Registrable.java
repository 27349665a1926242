// Stand-in for the DIF host framework: the @Registrable annotation.
package pt.bratevex.dif.dem.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Registrable {
}
