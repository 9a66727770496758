/*
 * Fetches a nonce from the server, either through a listener or with a blocking call. The listener
 * path parses the response as JSON and, if that fails, tries once more after converting the text
 * with OKHttpRequest.encodeResponseToJson. Any failure reaches the listener as null, while the
 * blocking call returns an empty string.
 */
package com.elvalio.api.fileApi;

import timber.log.Timber;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class Nonce {

    private static final String TAG = "NONCE";

    interface NonceListener {
        void onNonceReceived(String nonce);
    }

    static void getNonce(String nonceRequestURL, Map<String, String> formDatas, String jsonBody, final NonceListener nonceListener) {

        OKHttpRequest.makeStringRequest(nonceRequestURL, null, formDatas, jsonBody, false, FormDataType.BODY_FORM_DATA, new InternalResponseClient() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObj = new JSONObject(response);
                    String nonce = responseObj.getString("nonce");
                    Timber.tag(TAG).i("Nonce = %s", nonce);
                    nonceListener.onNonceReceived(nonce);
                } catch (Exception exception) {
                    parseNonceManually(response, nonceListener);
                }
            }

            @Override
            public void onErrorResponse(Exception exception) {
                // Network errors arrive as null, the same value as a parse failure, so a listener
                // cannot tell them apart.
                nonceListener.onNonceReceived(null);
            }
        });
    }

    private static void parseNonceManually(final String response, final NonceListener nonceListener) {
        // Only a response that mentions nonce is converted and parsed again; any other text fails
        // at once.
        if (response.contains("nonce")) {
            try {
                String encodedResponse = OKHttpRequest.encodeResponseToJson(response);
                JSONObject responseObj = new JSONObject(encodedResponse);
                String nonce = responseObj.getString("nonce");
                Timber.tag(TAG).i("Nonce = %s", nonce);
                nonceListener.onNonceReceived(nonce);
            } catch (JSONException e) {
                e.printStackTrace();
                Timber.tag(TAG).i("error : %s", "nonce parsing failed. No nonce tag on response");
                nonceListener.onNonceReceived(null);
            }
        } else {
            Timber.tag(TAG).i("error : %s", "nonce parsing failed. No nonce tag on response");
            nonceListener.onNonceReceived(null);
        }
    }


    @SuppressWarnings("SameParameterValue")
    static String getNonceSynchronized(String nonceRequestURL, Map<String, String> header, Map<String, String> formData) {

        try {
            String response = OKHttpRequest.access().makeSynchronizedStringRequest(nonceRequestURL, header, formData, true);
            JSONObject responseObj = new JSONObject(response);
            return responseObj.getString("nonce");
        } catch (Exception exception) {
            // The exception is passed through sanitizeException before logging; any failure,
            // including a missing nonce key, gives an empty string rather than null.
            Timber.tag(TAG).i(OKHttpRequest.Companion.sanitizeException(exception), "Exception");
        }
        return "";
    }
}
