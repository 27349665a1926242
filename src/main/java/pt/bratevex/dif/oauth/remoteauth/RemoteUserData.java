/*
 * Holds the user data that a remote provider returns after a callback. The constructor fixes the
 * provider id and the raw user id, and getUserId may prefix that id with the provider id. Profile,
 * email, groups and attributes are filled in through setters. Flags such as searchEmail and
 * importGroupsFromRemote carry options from the provider to the code that creates or updates the
 * local user.
 */
package pt.bratevex.dif.oauth.remoteauth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteUserData {

    /**
     * Final, so the provider part of a prefixed id cannot change after construction.
     */
    private final String          providerId;
    private Boolean               importGroupsFromRemote = false;
    private Boolean               searchEmail            = true;
    private String                email;
    private String                name;
    private String                originalResponse;
    private String                profileId;
    private int                   status;
    private String                businessAttributeIdValue;
    private String                statusText;
    /**
     * Both collections start empty rather than null, but their setters replace the reference and
     * accept null.
     */
    private Map<String, Object>   userAttributes         = new HashMap<String, Object>();
    private List<String>          userGroups             = new ArrayList<String>();
    private String                userId;
    /**
     * When true, getUserId prepends the provider id so ids from different providers stay distinct.
     */
    private boolean               userPrefix             = false;
    private boolean				  useGroupsPrefix		 = true;

    public RemoteUserData(String providerId, String userId, boolean userPrefix) throws Exception {
        this.providerId = providerId;
        this.userId = userId;
        this.userPrefix = userPrefix;

        // Validation happens only here; setUserId later assigns without any check.
        if (this.providerId == null || this.userId == null) {
            throw new Exception("Remote user must be defined by a provider id and a username");
        }
    }

    public String getBusinessAttributeIdValue() {
	return businessAttributeIdValue;
    }

    public void setBusinessAttributeIdValue(String businessAttributeIdValue) {
	this.businessAttributeIdValue = businessAttributeIdValue;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getImportGroupsFromRemote() {
	return importGroupsFromRemote;
    }

    public void setImportGroupsFromRemote(Boolean importGroupsFromRemote) {
	this.importGroupsFromRemote = importGroupsFromRemote;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalResponse() {
        return originalResponse;
    }

    public void setOriginalResponse(String originalResponse) {
        this.originalResponse = originalResponse;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getProviderId() {
        return providerId;
    }

    public Boolean getSearchEmail() {
        return searchEmail;
    }

    public void setSearchEmail(Boolean searchEmail) {
        this.searchEmail = searchEmail;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    /**
     * Returns the live map, so callers can add attributes in place without calling the setter.
     */
    public Map<String, Object> getUserAttributes() {
        return userAttributes;
    }

    public void setUserAttributes(Map<String, Object> userAttributes) {
        this.userAttributes = userAttributes;
    }

    /**
     * Returns the live list, so groups added by the caller are kept on this object.
     */
    public List<String> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(List<String> userGroups) {
        this.userGroups = userGroups;
    }

    public String getUserId() {
	// Example: providerId "prov", userId "ann" and the prefix flag on give "prov__ann"; with the
	// flag off the result is just "ann".
	if (userPrefix) {
	    return providerId + "__" + userId;
	} else {
	    return userId;
	}
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

	public boolean isUseGroupsPrefix() {
		return useGroupsPrefix;
	}

	public void setUseGroupsPrefix(boolean useGroupsPrefix) {
		this.useGroupsPrefix = useGroupsPrefix;
	}

	/**
	 * Prints the raw userId rather than the prefixed form from getUserId, and leaves out the
	 * attributes, the groups and the business attribute.
	 */
	public String toString() {
	return "\nemail=" + this.email + "\n" + 
	 	   "name" + this.name + "\n" + 
	 	   "originalResponse" + this.originalResponse + "\n" + 
		   "profileId" + this.profileId + "\n" + 
		   "providerId" + this.providerId + "\n" + 
		   "status" + this.status + "\n" + 
		   "statusText" + this.statusText + "\n" + 
		   "userId" + this.userId + "\n" + 
		   "userPrefix" + this.userPrefix;
    }
}
