// Stand-in for the DIF host framework: a module that binds its classes in the registry.
package pt.bratevex.utils.ioc.modules;

public interface IIoCModule {

	void configure(IoCBinder binder);
}
