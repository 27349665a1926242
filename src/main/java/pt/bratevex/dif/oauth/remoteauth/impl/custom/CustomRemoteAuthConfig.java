/*
 * Holds the settings of a custom OAuth remote-authentication client: endpoints, API key and
 * secret, scope, user profile and two flags. The annotations map these settings to section
 * RemoteAuthentication/Clients/Custom of config dif2. On its first call, getInstance reads one
 * shared instance through the IoC-registered IConfigurations and then keeps returning it. The
 * getters and setters are plain field access, except getActive, which turns a missing value into
 * false.
 */
package pt.bratevex.dif.oauth.remoteauth.impl.custom;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.annotations.ConfigDefault;
import pt.bratevex.utils.config.annotations.ConfigID;
import pt.bratevex.utils.config.annotations.ConfigIgnore;
import pt.bratevex.utils.config.annotations.ConfigSectionID;
import pt.bratevex.utils.config.annotations.ConfigVirtualPathForNode;

@ConfigID("dif2")
@ConfigSectionID("RemoteAuthentication/Clients/Custom")
@ConfigVirtualPathForNode("dif2/Remote Authentication/OAuth/Custom")
public class CustomRemoteAuthConfig {

    private static CustomRemoteAuthConfig instance;

    @ConfigIgnore
    public static CustomRemoteAuthConfig getInstance() {
        if (instance == null) {
            try {
                instance = DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(CustomRemoteAuthConfig.class);
            } catch (Exception e) {
                e.printStackTrace();
                instance = null;
            }
        }
        return instance;
    }

    private String accessTokenEndpointURL;

    private Boolean active;

    private String apiKey;

    private String apiSecret;

    private String authorizationURL;

    /**
     * Unlike the private fields, name, protectedResourceURL and userProfile are protected, so
     * subclasses can set them directly.
     */
    protected String name;

    protected String protectedResourceURL;

    private String scope;

    private Boolean usePrefixForUsername;

    protected String userProfile;

    public String getAccessTokenEndpointURL() {
        return accessTokenEndpointURL;
    }

    /**
     * @return the active
     */
    @ConfigDefault("false")
    public final Boolean getActive() {
        // A null field counts as false, so an unset or cleared flag reports inactive and this
        // getter never returns null.
        return this.active != null && this.active;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public String getAuthorizationURL() {
        return authorizationURL;
    }

    @ConfigDefault("Custom")
    public String getName() {
        // Returns null when the field was never set, since the Custom default is declared only for
        // the configuration reader.
        return name;
    }

    public String getProtectedResourceURL() {
        return protectedResourceURL;
    }

    public String getScope() {
        return scope;
    }

    /**
     * @return the usePrefixForUsername
     */
    @ConfigDefault("true")
    public final Boolean getUsePrefixForUsername() {
        // Returns the field as stored, so unlike getActive this can be null.
        return usePrefixForUsername;
    }

    /**
     * @return the userProfile
     */
    public String getUserProfile() {
        return userProfile;
    }

    public void setAccessTokenEndpointURL(String accessTokenEndpointURL) {
        this.accessTokenEndpointURL = accessTokenEndpointURL;
    }

    /**
     * @param active
     *            the active to set
     */
    public final void setActive(Boolean active) {
        // Passing null is allowed here; getActive then reads it as false.
        this.active = active;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    public void setAuthorizationURL(String authorizationURL) {
        this.authorizationURL = authorizationURL;
    }

    /**
     * @param name
     *            the name to set
     */
    public final void setName(String name) {
        this.name = name;
    }

    public void setProtectedResourceURL(String protectedResourceURL) {
        this.protectedResourceURL = protectedResourceURL;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    /**
     * @param usePrefixForUsername
     *            the usePrefixForUsername to set
     */
    public final void setUsePrefixForUsername(Boolean usePrefixForUsername) {
        // Null may be stored here and is returned unchanged by getUsePrefixForUsername.
        this.usePrefixForUsername = usePrefixForUsername;
    }

    /**
     * @param userProfile
     *            the userProfile to set
     */
    public void setUserProfile(String userProfile) {
        this.userProfile = userProfile;
    }

}
