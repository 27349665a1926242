// Stand-in for the DIF host framework: the @View annotation.
package pt.bratevex.dif.dem.annotations.stage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface View {
	String target();
}
