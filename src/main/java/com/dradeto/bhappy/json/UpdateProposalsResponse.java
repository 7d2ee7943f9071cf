/*
 * Gson model for the UpdateProposalsStatusResult wrapper, whose nested object carries ErrorCode
 * and ErrorMessage strings, left null when absent.
 */
package com.dradeto.bhappy.json;

import com.google.gson.annotations.SerializedName;

public class UpdateProposalsResponse {

    @SerializedName("UpdateProposalsStatusResult")
    public UpdateProposalsResp responseObj;

    public static class UpdateProposalsResp{
        @SerializedName("ErrorCode")
        public String errorCode;
        @SerializedName("ErrorMessage")
        public String errorMessage;


    }

}
