// Stand-in for the DIF host framework: collects a module's bindings for the registry.
package pt.bratevex.utils.ioc.modules;

import java.util.ArrayList;
import java.util.List;

public class IoCBinder {

	/** Host-internal: the bindings made, in order. */
	public final List<Binding> bindings = new ArrayList<Binding>();

	public Binding bind(Class<?> type, Class<?> implementation) {
		Binding binding = new Binding(type, implementation, null);
		bindings.add(binding);
		return binding;
	}

	public static class Binding {

		public final Class<?> type;

		public final Class<?> implementation;

		/** Host-internal: the shared instance of a host manager, null for module classes (a new instance per call). */
		public final Object instance;

		public String id;

		public boolean override;

		public Binding(Class<?> type, Class<?> implementation, Object instance) {
			this.type = type;
			this.implementation = implementation;
			this.instance = instance;
		}

		public Binding withId(String id) {
			this.id = id;
			return this;
		}

		/** Replaces the earlier binding of the same type and id. */
		public Binding override() {
			override = true;
			return this;
		}
	}
}
