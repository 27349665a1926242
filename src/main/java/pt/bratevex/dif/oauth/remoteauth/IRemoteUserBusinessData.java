package pt.bratevex.dif.oauth.remoteauth;

/**
 * Business data of remote users, bound in RemoteAuthenticationModule.
 */
public interface IRemoteUserBusinessData {
}
