/*
 * Callback receiving a request's JSON result, its type and an error message.
 */
package com.brarenor.cbdreader.Helper;

import org.json.JSONObject;

public interface CBDWebServiceRequestInterface {
	public void didHearBackFromWebServiceRequest(JSONObject response,
			CBDReaderWebRequestType requestType, String error);
}
