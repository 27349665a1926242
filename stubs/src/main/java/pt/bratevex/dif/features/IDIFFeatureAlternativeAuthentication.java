// Stand-in for the DIF host framework: an alternative (remote) authentication feature.
package pt.bratevex.dif.features;

public interface IDIFFeatureAlternativeAuthentication extends IDIFFeature {

	String getId();
}
