// Stand-in for the DIF host framework: how a redirect is sent.
package pt.bratevex.dif.controller.objects;

public enum RedirectAction {
	GET, POST
}
