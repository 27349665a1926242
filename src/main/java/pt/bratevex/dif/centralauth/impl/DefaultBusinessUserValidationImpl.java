package pt.bratevex.dif.centralauth.impl;

import java.util.Map;

import pt.bratevex.dif.centralauth.interfaces.ICentralAuthenticationBusinessUserValidation;
import pt.bratevex.dif.controller.interfaces.IDIFContext;

/**
 * Accepts every user: the result is always valid and none of the arguments are read.
 */
public class DefaultBusinessUserValidationImpl implements ICentralAuthenticationBusinessUserValidation {

    @Override
    public BusinessUserValidationResult isBusinessUserValid(Map<String, Object> userAttributes, IDIFContext context, String userName) {
        //Default implementation which always grants the user. If you need to restrict access override this class.
        return new BusinessUserValidationResult(true);
    }    
}
