package com.prinevo.shtrihksamu;

/**
 * A code row of MainActivity; codes that failed the format check are kept with isError set and
 * shown in red.
 */
public class UserAccountExtended extends UserAccount {
    private Boolean isError = false;

    public UserAccountExtended(String userName, String userType) {
        super(userName, userType);
    }

    public Boolean getIsError() {
        return isError;
    }

    public void setIsError(Boolean isError) {
        this.isError = isError;
    }
}
