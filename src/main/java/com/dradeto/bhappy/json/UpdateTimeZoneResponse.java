/*
 * Gson model for the UpdateUsersTimeOffSetResult wrapper, carrying ErrorCode, ErrorMessage and the
 * TimeZone value, all raw strings left null when absent.
 */
package com.dradeto.bhappy.json;

import com.google.gson.annotations.SerializedName;

public class UpdateTimeZoneResponse {

    @SerializedName("UpdateUsersTimeOffSetResult")
    public UpdateUsersTimeOffSetResp responseObj;

    public static class UpdateUsersTimeOffSetResp{
        @SerializedName("ErrorCode")
        public String errorCode;
        @SerializedName("ErrorMessage")
        public String errorMessage;

        @SerializedName("TimeZone")
        public String timeZone;


    }


}
