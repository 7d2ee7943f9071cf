/*
 * Declares the web-service operations the app can call: registration, login, device registration,
 * packs, proposals, time offset, password recovery and error reports. Each method takes its
 * request parameters as a map and reports the outcome through a WebServiceCallback rather than a
 * return value. The implementation decides when and on which thread the callback runs.
 */
package com.dradeto.bhappy.ws;

import com.gmixon.phonetools.WebServiceCallback;

import java.util.Map;

public interface ServiceManagerFacade {

	void registerUser(Map<String, String> registerParams, WebServiceCallback callback);

	void loginUser(Map<String, String> params, WebServiceCallback callback);

	void registerGCMDevice(Map<String, String> params, WebServiceCallback callback);

	void getPackages(Map<String, String> params, WebServiceCallback callback);

	void unlockHappyPack(Map<String, String> params, WebServiceCallback callback);

	void getHappyPack(Map<String, String> params, WebServiceCallback callback);

	void suggestProposal(Map<String, String> params, WebServiceCallback callback);

	/**
	 * The only method whose map takes Object values, so parameters that are not strings can be
	 * passed.
	 */
	void updateProposalsStatus(Map<String, Object> params, WebServiceCallback callback);

	void getUserProposalsSycronized(Map<String, String> params, WebServiceCallback callback);

	void updateTimeOffSet(Map<String, String> params, WebServiceCallback callback);

    void recoveryPass(Map<String, String> params, WebServiceCallback callback);

    void reportErrorUser(Map<String, String> params, WebServiceCallback callback);
}
