// Stand-in for the DIF host framework: a servlet whose HTTP methods go to processRequest.
package pt.bratevex.dif.listeners;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pt.bratevex.dif.controller.objects.RESTAction;

public abstract class AbstractRESTfullHttpListener extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected abstract void processRequest(HttpServletRequest req, HttpServletResponse resp, RESTAction action) throws ServletException, IOException;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req, resp, RESTAction.GET);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req, resp, RESTAction.POST);
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req, resp, RESTAction.PUT);
	}

	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req, resp, RESTAction.DELETE);
	}
}
