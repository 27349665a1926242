/*
 * Declares one method that derives a business user ID suffix from an IDIFContext.
 */
package pt.bratevex.dif.centralauth.interfaces;

import pt.bratevex.dif.controller.interfaces.IDIFContext;

public interface ICentralAuthenticationBusinessUserIDSuffix {

  public String getBusinessUserIDSuffix(IDIFContext context);
  
}
