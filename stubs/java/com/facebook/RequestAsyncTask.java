// Stand-in for the Facebook SDK: sign-in stand-in, no network. Runs its requests on the main
// looper (no background thread), so their callbacks come after the caller's code returns.
package com.facebook;

public class RequestAsyncTask {

	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	public RequestAsyncTask execute(Void... params) {
		for (final Request request : requests) {
			Session.post(new Runnable() {
				public void run() {
					request.answer();
				}
			});
		}
		return this;
	}
}
