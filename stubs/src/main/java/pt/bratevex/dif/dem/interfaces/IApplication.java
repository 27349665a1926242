// Stand-in for the DIF host framework: an application of the entity registry.
package pt.bratevex.dif.dem.interfaces;

public interface IApplication {

	boolean isRegistered();
}
