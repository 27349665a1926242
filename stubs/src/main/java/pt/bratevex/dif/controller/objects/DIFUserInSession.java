// Stand-in for the DIF host framework: the user held by a logged session.
package pt.bratevex.dif.controller.objects;

import pt.bratevex.dif.controller.security.objects.IDIFUser;

public class DIFUserInSession {

	private final IDIFUser user;

	public DIFUserInSession(IDIFUser user, String password) {
		this.user = user;
	}

	public String getID() {
		return user.getID();
	}

	public String getName() {
		return user.getName();
	}

	public IDIFUser getUser() {
		return user;
	}
}
