// Stand-in for the DIF host framework: the @ConfigPrivate settings annotation.
package pt.bratevex.utils.config.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigPrivate {
}
