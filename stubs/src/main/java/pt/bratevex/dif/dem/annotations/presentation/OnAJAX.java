// Stand-in for the DIF host framework: the @OnAJAX annotation.
package pt.bratevex.dif.dem.annotations.presentation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OnAJAX {
	String value();
}
