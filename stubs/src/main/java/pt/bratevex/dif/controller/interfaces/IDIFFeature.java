// Stand-in for the DIF host framework: a feature a module offers, with its implementations.
package pt.bratevex.dif.controller.interfaces;

import java.util.Map;

public interface IDIFFeature {

	Map<String, String> getImplementations();

	boolean isActive();
}
