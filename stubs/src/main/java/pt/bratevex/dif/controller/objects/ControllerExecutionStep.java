// Stand-in for the DIF host framework: the controller's execution steps.
package pt.bratevex.dif.controller.objects;

public enum ControllerExecutionStep {
	DISPATCHER_AUTHENTICATION
}
