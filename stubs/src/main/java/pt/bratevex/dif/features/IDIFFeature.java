// Stand-in for the DIF host framework: a named feature implementation.
package pt.bratevex.dif.features;

public interface IDIFFeature {

	String getName();

	Boolean isActive();
}
