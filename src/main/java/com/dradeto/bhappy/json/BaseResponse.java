/*
 * Gson model holding only the top-level ErrorCode string of a reply.
 */
package com.dradeto.bhappy.json;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    @SerializedName("ErrorCode")
    public String errorCode;

    public BaseResponse() {
    }

}
