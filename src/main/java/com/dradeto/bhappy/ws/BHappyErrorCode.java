/*
 * Adds two web-service error code strings to those inherited from ErrorCode.
 */
package com.dradeto.bhappy.ws;

import com.gmixon.phonetools.ErrorCode;

public class BHappyErrorCode extends ErrorCode {

    public static final String NotMethodFound = "NotMethodFound";
    public static final String UserExists = "USER_EXISTS";

}
