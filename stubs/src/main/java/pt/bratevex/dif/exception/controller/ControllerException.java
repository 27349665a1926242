// Stand-in for the DIF host framework: a failure of a controller step.
package pt.bratevex.dif.exception.controller;

import pt.bratevex.dif.controller.objects.ControllerExecutionStep;

public class ControllerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ControllerException(ControllerExecutionStep step, Exception cause) {
		super(step + ": " + cause, cause);
	}

	public ControllerException(ControllerExecutionStep step, String message, Exception cause) {
		super(step + ": " + message, cause);
	}
}
