/*
 * Holds the settings of one API call: route, headers, form fields and their encoding type, nonce
 * fetch parameters, a JSON body string, a JSON conversion flag and a response listener. These are
 * assembled through the nested Builder. builder(route) checks the route first, the setter calls
 * may then come in any order, and build() hands everything to the private constructor. After that,
 * only the form fields can be replaced, and only by code in the same package.
 */
package com.elvalio.api.fileApi;

import com.google.gson.Gson;
import com.elvalio.api.fileApi.apiInterfaces.ApiResponseListener;

import java.util.HashMap;

import org.json.JSONObject;

public class ApiRequest {
    private final String route;
    private HashMap<String, String> headers;
    private HashMap<String, String> formDatas;
    private FormDataType formDataType;
    private HashMap<String, String> nonceFetchParams;
    private String jsonBody;
    private boolean shouldConvertToJson;
    private ApiResponseListener listener;

    /**
     * Copies each builder field by reference, so maps passed to the builder stay shared with the
     * caller, and later changes to them show through the getters.
     */
    private ApiRequest(Builder builder) {
        this.route = builder.route;
        this.headers = builder.headers;
        this.formDatas = builder.formDatas;
        this.formDataType = builder.formDataType;
        this.nonceFetchParams = builder.nonceFetchParams;
        this.jsonBody = builder.jsonBody;
        this.shouldConvertToJson = builder.shouldConvertToJson;
        this.listener = builder.listener;
    }

    /**
     * Rejects null, empty and whitespace-only routes such as "  " before any builder exists, so
     * every ApiRequest has a non-blank route.
     */
    public static Builder builder(String route) {
        if (route == null || route.trim().isEmpty()) {
            throw new IllegalArgumentException("Route cannot be null or empty");
        }
        return new Builder(route);
    }

    public String getRoute() {
        return route;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public HashMap<String, String> getFormDatas() {
        return formDatas;
    }

    /**
     * Package-private, so only classes in this package can swap the form fields after build; the
     * route, listener and other settings stay as built.
     */
    void setFormDatas(HashMap<String, String> formDatas) {
        this.formDatas = formDatas;
    }

    public FormDataType getFormDataType() {
        return formDataType;
    }

    public HashMap<String, String> getNonceFetchParams() {
        return nonceFetchParams;
    }

    public String getJsonBody() {
        return jsonBody;
    }

    public boolean isShouldConvertToJson() {
        return shouldConvertToJson;
    }

    public ApiResponseListener getListener() {
        return listener;
    }

    public static class Builder {
        private final String route;
        private HashMap<String, String> headers;
        private HashMap<String, String> formDatas;
        private FormDataType formDataType = FormDataType.BODY_FORM_DATA; // Default value
        private HashMap<String, String> nonceFetchParams;
        private String jsonBody;
        private boolean shouldConvertToJson = true; // Default value
        private ApiResponseListener listener;

        private Builder(String route) {
            this.route = route;
        }

        public Builder headers(HashMap<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder formDatas(HashMap<String, String> formDatas) {
            this.formDatas = formDatas;
            return this;
        }

        public Builder formDataType(FormDataType formDataType) {
            this.formDataType = formDataType;
            return this;
        }

        public Builder nonceFetchParams(HashMap<String, String> nonceFetchParams) {
            this.nonceFetchParams = nonceFetchParams;
            return this;
        }

        /**
         * All three jsonBody overloads write the same field, so the last call wins; Java picks the
         * overload by the argument's static type, so a String arrives here and is kept unchanged
         * rather than passed through Gson.
         */
        public Builder jsonBody(String jsonBody) {
            this.jsonBody = jsonBody;
            return this;
        }

        /**
         * Serializes any other object with a fresh Gson instance; a String-typed or
         * JSONObject-typed argument never reaches here, because those overloads are more specific.
         */
        public Builder jsonBody(Object jsonBodyObject) {
            this.jsonBody = new Gson().toJson(jsonBodyObject);
            return this;
        }

        /**
         * A JSONObject argument is rendered by its own toString rather than by Gson.
         */
        public Builder jsonBody(JSONObject jsonObject) {
            this.jsonBody = jsonObject.toString();
            return this;
        }

        public Builder shouldConvertToJson(boolean shouldConvertToJson) {
            this.shouldConvertToJson = shouldConvertToJson;
            return this;
        }

        public Builder listener(ApiResponseListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The listener is the only required setting: headers, form fields, nonce parameters and
         * JSON body may stay null, while the form type and JSON conversion fall back to
         * BODY_FORM_DATA and true.
         */
        public ApiRequest build() {
            if (listener == null) {
                throw new IllegalStateException("ApiResponseListener must be set");
            }
            return new ApiRequest(this);
        }
    }
}
