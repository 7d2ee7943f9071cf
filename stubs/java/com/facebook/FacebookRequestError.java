// Stand-in for the Facebook SDK: sign-in stand-in, no network. The error a Response carries.
package com.facebook;

public class FacebookRequestError {
}
