package com.prinevo.shtrihksamu;

/**
 * A row of the pack and code lists: the shown name, a second value (the pack's file name in
 * ListPathActivity) and the row's check state.
 */
public class UserAccount {
    private final String userName;
    private final String userType;
    private boolean active;

    public UserAccount(String userName, String userType) {
        this.userName = userName;
        this.userType = userType;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserType() {
        return userType;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    // ArrayAdapter shows toString(), so the row shows the name.
    @Override
    public String toString() {
        return userName;
    }
}
