/*
 * Gson model for the UpdatePendingTaksResult wrapper, whose nested object carries ErrorCode and
 * ErrorMessage strings, left null when absent.
 */
package com.dradeto.bhappy.json;

import com.google.gson.annotations.SerializedName;

public class UpdatePendingTaksResponse {

    @SerializedName("UpdatePendingTaksResult")
    public UpdatePendingTaksResp responseObj;

    public static class UpdatePendingTaksResp{
        @SerializedName("ErrorCode")
        public String errorCode;
        @SerializedName("ErrorMessage")
        public String errorMessage;


    }

}
