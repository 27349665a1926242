// Stand-in for the DIF host framework: the registered implementations of a feature kind.
package pt.bratevex.dif.features;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.ioc.DIFIoCRegistry;

public class DIFFeatures {

	public static List<IDIFFeature> getImplementations(Feature feature) {
		Class<? extends IDIFFeature> type = feature == Feature.BASE_AUTHENTICATION ? IDIFFeatureBaseAuthentication.class : IDIFFeatureAlternativeAuthentication.class;
		return new ArrayList<IDIFFeature>(DIFIoCRegistry.getRegistry().getImplementations(type));
	}
}
