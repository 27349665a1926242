// Stand-in for the DIF host framework: a service of the entity registry.
package pt.bratevex.dif.dem.interfaces;

public interface IService {

	boolean isRegistered();
}
