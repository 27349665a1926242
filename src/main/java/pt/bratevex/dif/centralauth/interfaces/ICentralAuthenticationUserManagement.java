/*
 * Callback contract invoked with a user right after that user's creation.
 */
package pt.bratevex.dif.centralauth.interfaces;

import pt.bratevex.dif.controller.security.objects.IDIFUser;

public interface ICentralAuthenticationUserManagement {

	public void doAfterUserCreation(IDIFUser user);	
}
