package pt.bratevex.dif.oauth.remoteauth;

/**
 * The default remote user business data: adds nothing.
 */
public class RemoteUserBusinessDataDefaultImpl implements IRemoteUserBusinessData {
}
