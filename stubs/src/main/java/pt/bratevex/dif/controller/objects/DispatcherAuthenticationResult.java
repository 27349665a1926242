// Stand-in for the DIF host framework: what the dispatcher's authentication step did.
package pt.bratevex.dif.controller.objects;

public enum DispatcherAuthenticationResult {
	NO_ACTION, LOGIN, LOGOUT
}
