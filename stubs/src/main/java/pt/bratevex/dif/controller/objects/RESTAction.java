// Stand-in for the DIF host framework: the HTTP method a REST listener serves.
package pt.bratevex.dif.controller.objects;

public enum RESTAction {
	GET, POST, PUT, DELETE
}
