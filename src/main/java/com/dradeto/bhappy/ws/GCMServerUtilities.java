package com.dradeto.bhappy.ws;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dradeto.bhappy.R;
import com.dradeto.bhappy.json.RegisterResponse;
import com.dradeto.bhappy.util.Common;
import com.dradeto.bhappy.util.Util;
import com.gmixon.phonetools.WebServiceCallback;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the BHappy server (register_android_device) which push registration id reaches the user.
 */
public final class GCMServerUtilities {

	private GCMServerUtilities() {
	}

	/**
	 * May be called from any thread: the web call is started on the main thread, so its answer
	 * still arrives when the calling worker thread has ended. On OK the device is marked
	 * registered on server.
	 */
	public static void register(Context context, final String userGuid, final String regId) {
		final Context appContext = context.getApplicationContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("aUserGuid", userGuid);
				params.put("aDeviceToken", regId);
				params.put("aPlatformDevice", Common.DEVICE_PLATFORM);

				ServiceManagerFacadeImpl.getInstance(appContext).registerGCMDevice(params, new WebServiceCallback() {
					@Override
					public void onSuccess(Object response) {
						RegisterResponse.ResgisterResp registerResponse = (RegisterResponse.ResgisterResp) response;
						if ("OK".equalsIgnoreCase(registerResponse.errorCode)) {
							GCMRegistrar.setRegisteredOnServer(appContext, true);
							Util.displayMessage(appContext, appContext.getString(R.string.server_registered, regId));
						} else {
							onFailure(registerResponse.errorCode);
						}
					}

					@Override
					public void onFailure(String error) {
						Util.displayMessage(appContext, appContext.getString(R.string.server_register_error, error));
					}
				});
			}
		});
	}
}
