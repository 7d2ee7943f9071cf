/*
 * Gson model for a login reply, whose LoginResult object carries ErrorCode, UserName and UserGuid
 * strings, each null when absent.
 */
package com.dradeto.bhappy.json;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    @SerializedName("LoginResult")
    public LoginResp responseObj;

    public static class LoginResp{
        @SerializedName("ErrorCode")
        public String errorCode;
        @SerializedName("UserName")
        public String userName;
        @SerializedName("UserGuid")
        public String userGiud;
    }



}
