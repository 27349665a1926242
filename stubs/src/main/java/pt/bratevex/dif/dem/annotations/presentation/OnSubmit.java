// Stand-in for the DIF host framework: the @OnSubmit annotation.
package pt.bratevex.dif.dem.annotations.presentation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OnSubmit {
	String value();
}
