// Stand-in for the DIF host framework: the kinds of features.
package pt.bratevex.dif.features;

public enum Feature {
	BASE_AUTHENTICATION, ALTERNATIVE_AUTHENTICATION
}
