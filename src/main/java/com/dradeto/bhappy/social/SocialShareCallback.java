/*
 * Callback reporting whether a social share ended in success or failure.
 */
package com.dradeto.bhappy.social;

public interface SocialShareCallback {
	void onShareSuccess();
	void onShareFailure();
}
