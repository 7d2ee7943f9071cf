/*
 * Gson model for the SuggestProposalResult wrapper, whose nested object carries ErrorCode and
 * ErrorMessage strings, left null when absent.
 */
package com.dradeto.bhappy.json;

import com.google.gson.annotations.SerializedName;

public class SuggestResponse {

    @SerializedName("SuggestProposalResult")
    public SuggestResp responseObj;

    public static class SuggestResp {
        @SerializedName("ErrorCode")
        public String errorCode;
        @SerializedName("ErrorMessage")
        public String errorMessage;

    }

}
