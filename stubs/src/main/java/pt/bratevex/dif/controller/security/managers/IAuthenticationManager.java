// Stand-in for the DIF host framework: the authentication manager (the module calls none of its members).
package pt.bratevex.dif.controller.security.managers;

public interface IAuthenticationManager {
}
