// Working replacement for the maker's helper library (com.gmixon.phonetools): base class of the
// app's error code constants (the app adds its own in BHappyErrorCode).
package com.gmixon.phonetools;

public class ErrorCode {
}
