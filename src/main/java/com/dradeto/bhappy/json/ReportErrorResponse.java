/*
 * Gson model for the ReportErrorResult wrapper, whose nested object carries ErrorCode and
 * ErrorMessage strings, left null when absent.
 */
package com.dradeto.bhappy.json;

import com.google.gson.annotations.SerializedName;

public class ReportErrorResponse {

    @SerializedName("ReportErrorResult")
    public ReportErrorResp responseObj;

    public static class ReportErrorResp{
        @SerializedName("ErrorCode")
        public String errorCode;
        @SerializedName("ErrorMessage")
        public String errorMessage;

    }

}
