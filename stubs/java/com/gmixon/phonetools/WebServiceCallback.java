// Working replacement for the maker's helper library (com.gmixon.phonetools): the callback that
// every web call gets.
package com.gmixon.phonetools;

public abstract class WebServiceCallback {

	public abstract void onSuccess(Object result);

	public abstract void onFailure(String error);

	/** Called when the request starts; nothing to do by default. */
	public void onStart() {
	}

	/** Called when the request has ended, after onSuccess or onFailure; nothing to do by default. */
	public void onFinish() {
	}
}
