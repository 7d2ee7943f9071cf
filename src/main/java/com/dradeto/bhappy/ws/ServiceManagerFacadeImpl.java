/*
 * Sends the app's requests to its backend server as JSON and turns each reply into a typed
 * response object handed to a WebServiceCallback. One instance, built by getInstance, sets up
 * static state that every method shares: an asynchronous HTTP client, a Gson parser, the base URL
 * and the application context. Each public method turns its parameter map into a JSON body and
 * posts it to its own endpoint path. Its handler then parses the reply into that endpoint's
 * response class and routes it to onSuccess or onFailure by the reply's errorCode. The callback's
 * onStart and onFinish are forwarded around every request.
 */
package com.dradeto.bhappy.ws;

import android.content.Context;

import com.dradeto.bhappy.json.GetHappyPacksResponse;
import com.dradeto.bhappy.json.LoginResponse;
import com.dradeto.bhappy.json.RegisterResponse;
import com.dradeto.bhappy.json.ReportErrorResponse;
import com.dradeto.bhappy.json.SuggestResponse;
import com.dradeto.bhappy.json.UnlockHappyPackResponse;
import com.dradeto.bhappy.json.UpdateProposalsResponse;
import com.dradeto.bhappy.json.UpdateTimeZoneResponse;
import com.dradeto.bhappy.util.Common;
import com.gmixon.phonetools.Log;
import com.gmixon.phonetools.WebServiceCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * All state is held in static fields assigned by the single constructor call, so every method
 * posts through the same client, base URL and context.
 */
public class ServiceManagerFacadeImpl implements ServiceManagerFacade {

	/**
	 * Set by the first getInstance call and never cleared, so the Context passed to any later call
	 * is ignored.
	 */
	private static ServiceManagerFacade instance = null;
	private static Gson gsonInstance;
	private static AsyncHttpClient client = null;
	private static SyncHttpClient clientSyncronous = null;
	/**
	 * Endpoint paths are joined to this with concat, which adds no separator, so the base must
	 * already end with whatever separator the paths need.
	 */
	private static String BASE_URL = "";
	/**
	 * Passed as the context argument of every post, which loopj uses to group requests so they can
	 * be cancelled together for that context.
	 */
	private static Context appContext;

	private ServiceManagerFacadeImpl(Context aAppContext) {
		// Anonymous subclass whose only change is to record each response handler just before the
		// request is sent.
		client = new AsyncHttpClient() {
			// loopj 1.4.4 holds a response handler only weakly while its answer waits for the main
			// thread, so a garbage collection there drops the answer: the latest ones are kept here.
			private final LinkedList<ResponseHandlerInterface> latest = new LinkedList<ResponseHandlerInterface>();

			@Override
			protected RequestHandle sendRequest(DefaultHttpClient httpClient, HttpContext httpContext, HttpUriRequest uriRequest,
					String contentType, ResponseHandlerInterface responseHandler, Context context) {
				// Requests can be started from different threads and LinkedList is not
				// synchronized, so every add and trim happens under this lock.
				synchronized (latest) {
					latest.addLast(responseHandler);
					// Caps the list at 20 handlers; sending a 21st drops the oldest, so a handler
					// stays reachable until 20 newer requests have been sent.
					if (latest.size() > 20)
						latest.removeFirst();
				}
				// The handler is recorded before the parent class sends the request, so it is
				// already held when the request starts.
				return super.sendRequest(httpClient, httpContext, uriRequest, contentType, responseHandler, context);
			}
		};
		// 60000 ms, one minute, which loopj applies to both the connection timeout and the socket
		// timeout.
		client.setTimeout(60000);
		// A JVM system property named "bhappy.server.url" overrides the server address; when it is
		// unset, Common.SERVER_URL is used.
		BASE_URL = System.getProperty("bhappy.server.url", Common.SERVER_URL);
		appContext = aAppContext;
		// Built once and shared by every response handler; a Gson instance can be used from
		// several threads.
		gsonInstance = new GsonBuilder().disableHtmlEscaping().serializeNulls().setPrettyPrinting().create();
	}

	/**
	 * Lazily creates the single instance on the first call and returns that same instance on every
	 * later call.
	 */
	public static ServiceManagerFacade getInstance(Context aAppContext) {
		if (instance == null) {
			instance = new ServiceManagerFacadeImpl(aAppContext);
		}
		return instance;
	}

	@Override
	public void unlockHappyPack(Map<String, String> params, final WebServiceCallback aCallBack) {
		HttpEntity entity = null;

		try {
			// Copies the string map into a JSON object, so each entry becomes a top-level string
			// field of the request body.
			JSONObject jsonObject = new JSONObject(params);
			Log.d("WS param: " + jsonObject.toString());
			// UTF-8 is a charset every Java platform must support, so this encoding exception is
			// only declared by the StringEntity constructor.
			entity = new StringEntity(jsonObject.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		// Posts the body to "unlockhappypack" with an application/json content type; the anonymous
		// handler below maps loopj's lifecycle events onto the callback.
		client.post(appContext, BASE_URL.concat("unlockhappypack"), entity, "application/json", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String aResult) {
				try {
					// Gson returns null when the body is empty. Malformed JSON throws instead and
					// ends up in the catch below.
					UnlockHappyPackResponse globalResponse = gsonInstance.fromJson(aResult, UnlockHappyPackResponse.class);
					if (globalResponse != null) {
						// The comparison ignores case, so "server_error" also counts as a failure.
						// If responseObj or errorCode is missing, the resulting
						// NullPointerException is reported through the catch below.
						if (!globalResponse.responseObj.errorCode.equalsIgnoreCase("SERVER_ERROR")) {
							aCallBack.onSuccess(globalResponse.responseObj);
						} else {
							aCallBack.onFailure(globalResponse.responseObj.errorCode);
						}
					} else {
						// Reached when the body held no JSON at all, for example an empty string.
						aCallBack.onFailure("Response is null.");
					}
				} catch (Exception e) {
					// Also catches exceptions thrown by the callback's own onSuccess, so a failing
					// success handler is followed by an onFailure call for the same request.
					aCallBack.onFailure(e.getMessage());
				}
			}

			@Override
			public void onStart() {
				// loopj calls onStart before the success or failure callback and calls onFinish
				// after either one, so callers can show and hide progress here.
				aCallBack.onStart();
			}

			@Override
			public void onFinish() {
				aCallBack.onFinish();
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				// Only the error body text is forwarded. The Throwable is not passed on, so the
				// callback cannot tell a timeout from an HTTP error status.
				aCallBack.onFailure(errorResponse);
			}

		});
	}

	@Override
	public void registerGCMDevice(Map<String, String> params, final WebServiceCallback aCallBack) {
		HttpEntity entity = null;

		try {
			JSONObject jsonObject = new JSONObject(params);
			Log.d("WS param: " + jsonObject.toString());
			entity = new StringEntity(jsonObject.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		// Same request and reply flow as unlockHappyPack, posted to "register_android_device" and
		// parsed as a RegisterResponse.
		client.post(appContext, BASE_URL.concat("register_android_device"), entity, "application/json", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String aResult) {
				try {
					// Shares the RegisterResponse class with registerUser, so both endpoints hand
					// the callback the same type of responseObj.
					RegisterResponse globalResponse = gsonInstance.fromJson(aResult, RegisterResponse.class);
					if (globalResponse != null) {
						if (!globalResponse.responseObj.errorCode.equalsIgnoreCase("SERVER_ERROR")) {
							aCallBack.onSuccess(globalResponse.responseObj);
						} else {
							aCallBack.onFailure(globalResponse.responseObj.errorCode);
						}
					} else {
						aCallBack.onFailure("Response is null.");
					}
				} catch (Exception e) {
					aCallBack.onFailure(e.getMessage());
				}
			}

			@Override
			public void onStart() {
				aCallBack.onStart();
			}

			@Override
			public void onFinish() {
				aCallBack.onFinish();
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				aCallBack.onFailure(errorResponse);
			}

		});

	}

	@Override
	public void registerUser(Map<String, String> params, final WebServiceCallback aCallBack) {
		HttpEntity entity = null;

		try {
			JSONObject jsonObject = new JSONObject(params);
			Log.d("WS param: " + jsonObject.toString());
			entity = new StringEntity(jsonObject.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		// Posts user registration to the "users" path; the reply is handled exactly as in
		// registerGCMDevice.
		client.post(appContext, BASE_URL.concat("users"), entity, "application/json", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String aResult) {
				try {
					RegisterResponse globalResponse = gsonInstance.fromJson(aResult, RegisterResponse.class);
					if (globalResponse != null) {
						if (!globalResponse.responseObj.errorCode.equalsIgnoreCase("SERVER_ERROR")) {
							aCallBack.onSuccess(globalResponse.responseObj);
						} else {
							aCallBack.onFailure(globalResponse.responseObj.errorCode);
						}
					} else {
						aCallBack.onFailure("Response is null.");
					}
				} catch (Exception e) {
					aCallBack.onFailure(e.getMessage());
				}
			}

			@Override
			public void onStart() {
				aCallBack.onStart();
			}

			@Override
			public void onFinish() {
				aCallBack.onFinish();
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				aCallBack.onFailure(errorResponse);
			}

		});

	}

	@Override
	public void loginUser(Map<String, String> params, final WebServiceCallback aCallBack) {
		HttpEntity entity = null;

		try {
			JSONObject jsonObject = new JSONObject(params);
			Log.d("WS param: " + jsonObject.toString());
			entity = new StringEntity(jsonObject.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		// Sets the content charset on the shared underlying HttpClient. Because that client is
		// shared, the setting stays in force for every later request from any method, not just
		// this login.
		client.getHttpClient().getParams().setParameter("http.protocol.content-charset", "UTF-8");
		client.post(appContext, BASE_URL.concat("login"), entity, "application/json", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String aResult) {
				try {
					// The reply is read as a LoginResponse, and only its responseObj reaches the
					// callback.
					LoginResponse globalResponse = gsonInstance.fromJson(aResult, LoginResponse.class);
					if (globalResponse != null) {
						if (!globalResponse.responseObj.errorCode.equalsIgnoreCase("SERVER_ERROR")) {
							aCallBack.onSuccess(globalResponse.responseObj);
						} else {
							aCallBack.onFailure(globalResponse.responseObj.errorCode);
						}
					} else {
						aCallBack.onFailure("Response is null.");
					}
				} catch (Exception e) {
					aCallBack.onFailure(e.getMessage());
				}
			}

			@Override
			public void onStart() {
				aCallBack.onStart();
			}

			@Override
			public void onFinish() {
				aCallBack.onFinish();
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				aCallBack.onFailure(errorResponse);
			}

		});

	}

	@Override
	public void recoveryPass(Map<String, String> params, final WebServiceCallback aCallBack) {
		HttpEntity entity = null;

		try {
			JSONObject jsonObject = new JSONObject(params);
			Log.d("WS param: " + jsonObject.toString());
			entity = new StringEntity(jsonObject.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		// The endpoint path comes from Common.WS_RECOVERY_PASS rather than a literal.
		client.post(appContext, BASE_URL.concat(Common.WS_RECOVERY_PASS), entity, "application/json", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String aResult) {
				try {
					// Parsed with the login reply class, so the callback receives the same kind of
					// responseObj that loginUser delivers.
					LoginResponse globalResponse = gsonInstance.fromJson(aResult, LoginResponse.class);
					if (globalResponse != null) {
						if (!globalResponse.responseObj.errorCode.equalsIgnoreCase("SERVER_ERROR")) {
							aCallBack.onSuccess(globalResponse.responseObj);
						} else {
							aCallBack.onFailure(globalResponse.responseObj.errorCode);
						}
					} else {
						aCallBack.onFailure("Response is null.");
					}
				} catch (Exception e) {
					aCallBack.onFailure(e.getMessage());
				}
			}

			@Override
			public void onStart() {
				aCallBack.onStart();
			}

			@Override
			public void onFinish() {
				aCallBack.onFinish();
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				aCallBack.onFailure(errorResponse);
			}

		});

	}

	@Override
	public void reportErrorUser(Map<String, String> params, final WebServiceCallback aCallBack) {
		HttpEntity entity = null;

		try {
			JSONObject jsonObject = new JSONObject(params);
			Log.d("WS param: " + jsonObject.toString());
			entity = new StringEntity(jsonObject.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		// Posts to "report_error"; the reply is handled as above, except for what reaches the
		// callback on success.
		client.post(appContext, BASE_URL.concat("report_error"), entity, "application/json", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String aResult) {
				try {
					ReportErrorResponse globalResponse = gsonInstance.fromJson(aResult, ReportErrorResponse.class);
					if (globalResponse != null) {
						if (!globalResponse.responseObj.errorCode.equalsIgnoreCase("SERVER_ERROR")) {
							// Unlike most methods, success passes the whole ReportErrorResponse
							// wrapper, not its responseObj, so callers must unwrap it themselves.
							aCallBack.onSuccess(globalResponse);
						} else {
							aCallBack.onFailure(globalResponse.responseObj.errorCode);
						}
					} else {
						aCallBack.onFailure("Response is null.");
					}
				} catch (Exception e) {
					aCallBack.onFailure(e.getMessage());
				}
			}

			@Override
			public void onStart() {
				aCallBack.onStart();
			}

			@Override
			public void onFinish() {
				aCallBack.onFinish();
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				aCallBack.onFailure(errorResponse);
			}

		});
	}

	@Override
	public void suggestProposal(Map<String, String> params, final WebServiceCallback aCallBack) {
		HttpEntity entity = null;

		try {
			JSONObject jsonObject = new JSONObject(params);
			Log.d("WS param: " + jsonObject.toString());
			entity = new StringEntity(jsonObject.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		// Posts to "suggest"; errors are detected through responseObj.errorCode as in the other
		// methods.
		client.post(appContext, BASE_URL.concat("suggest"), entity, "application/json", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String aResult) {
				try {
					SuggestResponse globalResponse = gsonInstance.fromJson(aResult, SuggestResponse.class);
					if (globalResponse != null) {
						if (!globalResponse.responseObj.errorCode.equalsIgnoreCase("SERVER_ERROR")) {
							// As in reportErrorUser, the full SuggestResponse wrapper is
							// delivered, not responseObj.
							aCallBack.onSuccess(globalResponse);
						} else {
							aCallBack.onFailure(globalResponse.responseObj.errorCode);
						}
					} else {
						aCallBack.onFailure("Response is null.");
					}
				} catch (Exception e) {
					aCallBack.onFailure(e.getMessage());
				}
			}

			@Override
			public void onStart() {
				aCallBack.onStart();
			}

			@Override
			public void onFinish() {
				aCallBack.onFinish();
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				aCallBack.onFailure(errorResponse);
			}

		});
		
	}

	@Override
	public void updateTimeOffSet(Map<String, String> params,final WebServiceCallback aCallBack) {
		HttpEntity entity = null;

		try {
			JSONObject jsonObject = new JSONObject(params);
			Log.d("WS param: " + jsonObject.toString());
			entity = new StringEntity(jsonObject.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		// Posts the map to "update_timeoffset" and reads the reply as an UpdateTimeZoneResponse.
		client.post(appContext, BASE_URL.concat("update_timeoffset"), entity, "application/json", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String aResult) {
				try {
					UpdateTimeZoneResponse globalResponse = gsonInstance.fromJson(aResult, UpdateTimeZoneResponse.class);
					if (globalResponse != null) {
						if (!globalResponse.responseObj.errorCode.equalsIgnoreCase("SERVER_ERROR")) {
							aCallBack.onSuccess(globalResponse.responseObj);
						} else {
							aCallBack.onFailure(globalResponse.responseObj.errorCode);
						}
					} else {
						aCallBack.onFailure("Response is null.");
					}
				} catch (Exception e) {
					aCallBack.onFailure(e.getMessage());
				}
			}

			@Override
			public void onStart() {
				aCallBack.onStart();
			}

			@Override
			public void onFinish() {
				aCallBack.onFinish();
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				aCallBack.onFailure(errorResponse);
			}

		});
		
	}

	@Override
	public void getHappyPack(Map<String, String> params,final WebServiceCallback aCallBack) {
		HttpEntity entity = null;

		try {
			JSONObject jsonObject = new JSONObject(params);
			Log.d("WS param: " + jsonObject.toString());
			entity = new StringEntity(jsonObject.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		// Uses the "unlock_happy_pack" path, which differs from the "unlockhappypack" path in
		// unlockHappyPack, although both replies are parsed with UnlockHappyPackResponse.
		client.post(appContext, BASE_URL.concat("unlock_happy_pack"), entity, "application/json", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String aResult) {
				try {
					UnlockHappyPackResponse globalResponse = gsonInstance.fromJson(aResult, UnlockHappyPackResponse.class);
					if (globalResponse != null) {
						// Reads errorCode from happyPackObj instead of responseObj, and that same
						// field is what the callback receives on success.
						if (!globalResponse.happyPackObj.errorCode.equalsIgnoreCase("SERVER_ERROR")) {
							aCallBack.onSuccess(globalResponse.happyPackObj);
						} else {
							aCallBack.onFailure(globalResponse.happyPackObj.errorCode);
						}
					} else {
						aCallBack.onFailure("Response is null.");
					}
				} catch (Exception e) {
					aCallBack.onFailure(e.getMessage());
				}
			}

			@Override
			public void onStart() {
				aCallBack.onStart();
			}

			@Override
			public void onFinish() {
				aCallBack.onFinish();
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				aCallBack.onFailure(errorResponse);
			}

		});
		
	}

	@Override
	public void getUserProposalsSycronized(Map<String, String> params,final WebServiceCallback aCallBack) {
		HttpEntity entity = null;

		try {
			JSONObject jsonObject = new JSONObject(params);
			Log.d("WS param: " + jsonObject.toString());
			entity = new StringEntity(jsonObject.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		// Sent through the same asynchronous client as every other method; the result still
		// arrives only through the callback.
		client.post(appContext, BASE_URL.concat("get_user_proposals_sync"), entity, "application/json", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String aResult) {
				try {
					UnlockHappyPackResponse globalResponse = gsonInstance.fromJson(aResult, UnlockHappyPackResponse.class);
					if (globalResponse != null) {
						// Uses the userProposalsObj field of UnlockHappyPackResponse, both for the
						// error check and for the success value.
						if (!globalResponse.userProposalsObj.errorCode.equalsIgnoreCase("SERVER_ERROR")) {
							aCallBack.onSuccess(globalResponse.userProposalsObj);
						} else {
							aCallBack.onFailure(globalResponse.userProposalsObj.errorCode);
						}
					} else {
						aCallBack.onFailure("Response is null.");
					}
				} catch (Exception e) {
					aCallBack.onFailure(e.getMessage());
				}
			}

			@Override
			public void onStart() {
				aCallBack.onStart();
			}

			@Override
			public void onFinish() {
				aCallBack.onFinish();
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				aCallBack.onFailure(errorResponse);
			}

		});
		
	}

	@Override
	public void getPackages(Map<String, String> params,final WebServiceCallback aCallBack) {
		HttpEntity entity = null;

		try {
			JSONObject jsonObject = new JSONObject(params);
			Log.d("WS param: " + jsonObject.toString());
			entity = new StringEntity(jsonObject.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		client.post(appContext, BASE_URL.concat("get_packages"), entity, "application/json", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String aResult) {
				try {
					// Parsed as GetHappyPacksResponse, and only its responseObj is passed on.
					GetHappyPacksResponse globalResponse = gsonInstance.fromJson(aResult, GetHappyPacksResponse.class);
					if (globalResponse != null) {
						if (!globalResponse.responseObj.errorCode.equalsIgnoreCase("SERVER_ERROR")) {
							aCallBack.onSuccess(globalResponse.responseObj);
						} else {
							aCallBack.onFailure(globalResponse.responseObj.errorCode);
						}
					} else {
						aCallBack.onFailure("Response is null.");
					}
				} catch (Exception e) {
					aCallBack.onFailure(e.getMessage());
				}
			}

			@Override
			public void onStart() {
				aCallBack.onStart();
			}

			@Override
			public void onFinish() {
				aCallBack.onFinish();
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				aCallBack.onFailure(errorResponse);
			}

		});
		
	}

	@Override
	public void updateProposalsStatus(Map<String, Object> params,final WebServiceCallback aCallBack) {
		HttpEntity entity = null;

		try {
			JSONObject jsonObject = new JSONObject(params);
			Log.d("WS param: " + jsonObject.toString());
			entity = new StringEntity(jsonObject.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		client.post(appContext, BASE_URL.concat("update_proposals_status"), entity, "application/json", new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String aResult) {
				try {
					UpdateProposalsResponse globalResponse = gsonInstance.fromJson(aResult, UpdateProposalsResponse.class);
					// Also checks responseObj itself, so a reply without that field yields
					// "Response is null." here, whereas the other methods report it through the
					// NullPointerException's message.
					if (globalResponse != null && globalResponse.responseObj != null) {
						if (!globalResponse.responseObj.errorCode.equalsIgnoreCase("SERVER_ERROR")) {
							// Delivers the whole UpdateProposalsResponse, like reportErrorUser and
							// suggestProposal.
							aCallBack.onSuccess(globalResponse);
						} else {
							aCallBack.onFailure(globalResponse.responseObj.errorCode);
						}
					} else {
						aCallBack.onFailure("Response is null.");
					}
				} catch (Exception e) {
					aCallBack.onFailure(e.getMessage());
				}
			}

			@Override
			public void onStart() {
				aCallBack.onStart();
			}

			@Override
			public void onFinish() {
				aCallBack.onFinish();
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				aCallBack.onFailure(errorResponse);
			}

		});
		
	}

}
