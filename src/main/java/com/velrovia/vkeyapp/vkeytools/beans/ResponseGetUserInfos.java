/*
 * Holds an array of UserInfo records next to the response code and message.
 */
package com.velrovia.vkeyapp.vkeytools.beans;

public class ResponseGetUserInfos extends ResponseHeader {
    private UserInfo[] users;

    public UserInfo[] getUsers() {
        return users;
    }

    public void setUsers(UserInfo[] users) {
        this.users = users;
    }

}
