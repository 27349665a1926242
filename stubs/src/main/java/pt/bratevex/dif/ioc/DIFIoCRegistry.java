// Stand-in for the DIF host framework: the IoC registry (host managers are shared; module classes are made anew per call).
package pt.bratevex.dif.ioc;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.inject.Inject;

import pt.bratevex.dif.controller.http.DispatcherHTTPImpl;
import pt.bratevex.dif.controller.interfaces.IDIFDispatcher;
import pt.bratevex.dif.controller.security.managers.IAuthenticationManager;
import pt.bratevex.dif.controller.security.managers.IAuthorizationManager;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.controller.security.managers.impl.IdentityManagerImpl;
import pt.bratevex.dif.controller.security.managers.impl.SessionManagerImpl;
import pt.bratevex.dif.dem.managers.IRegistrationManager;
import pt.bratevex.dif.dem.managers.impl.RegistrationManagerImpl;
import pt.bratevex.dif.utils.logging.ErrorLogManagerImpl;
import pt.bratevex.dif.utils.logging.IErrorLogManager;
import pt.bratevex.utils.config.FileConfigurations;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;
import pt.bratevex.utils.ioc.modules.IoCBinder.Binding;

public class DIFIoCRegistry {

	private static DIFIoCRegistry registry;

	private final List<Binding> bindings = new ArrayList<Binding>();

	private boolean hostBound;

	/** The registry, with the host's managers already bound. */
	public static synchronized DIFIoCRegistry getRegistry() {
		if (registry == null) {
			registry = new DIFIoCRegistry();
			registry.bindHostManagers();
		}
		return registry;
	}

	/** Host-internal: binds the host's own managers (once; later calls do nothing). */
	public synchronized void bindHostManagers() {
		if (hostBound)
			return;
		hostBound = true;
		IoCBinder binder = new IoCBinder();
		Object authentication = new IAuthenticationManager() {};
		Object authorization = new IAuthorizationManager() {};
		Object[][] managers = { { IConfigurations.class, new FileConfigurations() }, { IIdentityManager.class, new IdentityManagerImpl() },
				{ IAuthenticationManager.class, authentication }, { IAuthorizationManager.class, authorization },
				{ ISessionManager.class, new SessionManagerImpl() }, { IRegistrationManager.class, new RegistrationManagerImpl() },
				{ IErrorLogManager.class, new ErrorLogManagerImpl() } };
		for (Object[] m : managers)
			binder.bindings.add(new Binding((Class<?>) m[0], m[1].getClass(), m[1]));
		binder.bind(IDIFDispatcher.class, DispatcherHTTPImpl.class).withId("http");
		add(binder);
	}

	/** Host-internal: runs a module's configure and adds its bindings; override() replaces the earlier binding of the same type and id. */
	public synchronized void loadModule(IIoCModule module) {
		IoCBinder binder = new IoCBinder();
		module.configure(binder);
		add(binder);
	}

	private void add(IoCBinder binder) {
		for (Binding b : binder.bindings) {
			int index = -1;
			for (int i = 0; b.override && index < 0 && i < bindings.size(); i++)
				if (bindings.get(i).type == b.type && (b.id == null ? bindings.get(i).id == null : b.id.equalsIgnoreCase(bindings.get(i).id)))
					index = i;
			if (index < 0)
				bindings.add(b);
			else
				bindings.set(index, b);
		}
	}

	/** The binding of that type without an id, else its first binding, else the first bound class that is a T; null if none. */
	public <T> T getImplementation(Class<T> type) {
		Binding found = null;
		for (Binding b : bindings)
			if (b.type == type && (found == null || found.id != null && b.id == null))
				found = b;
		for (int i = 0; found == null && i < bindings.size(); i++)
			if (type.isAssignableFrom(bindings.get(i).implementation))
				found = bindings.get(i);
		return found == null ? null : type.cast(create(found));
	}

	/** The bound class with that id (ignoring case) that is a T, whatever type it was bound under; null if none. */
	public <T> T getImplementation(Class<T> type, String id) {
		for (Binding b : bindings)
			if (b.id != null && b.id.equalsIgnoreCase(id) && type.isAssignableFrom(b.implementation))
				return type.cast(create(b));
		return null;
	}

	/** One instance of each bound class that is a T, in binding order. */
	public <T> List<T> getImplementations(Class<T> type) {
		List<T> result = new ArrayList<T>();
		Set<Class<?>> seen = new LinkedHashSet<Class<?>>();
		for (Binding b : bindings)
			if (type.isAssignableFrom(b.implementation) && seen.add(b.implementation))
				result.add(type.cast(create(b)));
		return result;
	}

	private Object create(Binding b) {
		if (b.instance != null)
			return b.instance;
		try {
			Object object = null;
			for (Constructor<?> c : b.implementation.getDeclaredConstructors())
				if (c.isAnnotationPresent(Inject.class)) {
					Object[] args = new Object[c.getParameterCount()];
					for (int i = 0; i < args.length; i++)
						args[i] = getImplementation(c.getParameterTypes()[i]);
					c.setAccessible(true);
					object = c.newInstance(args);
				}
			if (object == null) {
				Constructor<?> c = b.implementation.getDeclaredConstructor();
				c.setAccessible(true);
				object = c.newInstance();
			}
			for (Class<?> c = b.implementation; c != null; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields())
					if (f.isAnnotationPresent(Inject.class)) {
						f.setAccessible(true);
						f.set(object, getImplementation(f.getType()));
					}
			return object;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + b.implementation.getName(), e);
		}
	}
}
