/*
 * Gson model for the AddNewUserResult reply, whose nested object carries ErrorCode and UserGuid; a
 * missing wrapper leaves responseObj null.
 */
package com.dradeto.bhappy.json;

import com.google.gson.annotations.SerializedName;

public class RegisterResponse{


    @SerializedName("AddNewUserResult")
    public ResgisterResp responseObj;

    public static class ResgisterResp{
        @SerializedName("ErrorCode")
        public String errorCode;
        @SerializedName("UserGuid")
        public String userGiud;
    }



}
