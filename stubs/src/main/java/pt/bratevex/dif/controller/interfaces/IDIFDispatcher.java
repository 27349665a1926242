// Stand-in for the DIF host framework: the controller's dispatcher (bound with id "http").
package pt.bratevex.dif.controller.interfaces;

public interface IDIFDispatcher {
}
