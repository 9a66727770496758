/*
 * Holds the settings for an API client: two URLs, a user name, a password, an auth token, a
 * deprecated middle URL, response-printing and debug flags, and a file compression config. An
 * instance can only be made through the nested Builder. newBuilder returns an empty builder, the
 * chained with methods fill its fields, and build copies them into a new ApiConfig through the
 * private constructor. The class has only getters, so a built instance keeps its values. Nothing
 * is validated: an unset string stays null and an unset flag stays false.
 */
package com.elvalio.api.fileApi;

public class ApiConfig {
    private String url, ktUrl;
    private String userName;
    private String password;
    private String authToken;
    private String middleUrl;
    private boolean printResponse;
    private FileCompressionConfig fileCompressionConfig;
    private boolean debug = false;

    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }

    public String getKtUrl() {
        return ktUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getAuthToken() {
        return authToken;
    }

    @Deprecated
    public String getMiddleUrl() {
        return middleUrl;
    }

    public boolean isPrintResponse() {
        return printResponse;
    }

    public boolean isDebugEnabled() {
        return debug;
    }

    public FileCompressionConfig getFileCompressionConfig() {
        return fileCompressionConfig;
    }

    /**
     * Copies each builder field one by one. Reassigning a builder field later does not change a
     * config that was already built, although the FileCompressionConfig object itself is shared by
     * reference.
     */
    private ApiConfig(Builder builder) {
        url = builder.url;
        ktUrl = builder.ktUrl;
        userName = builder.userName;
        password = builder.password;
        authToken = builder.authToken;
        middleUrl = builder.middleUrl;
        printResponse = builder.printResponse;
        fileCompressionConfig = builder.fileCompressionConfig;
        debug = builder.debug;
    }

    /**
     * This is the only entry point, because the constructor is private.
     */
    public static Builder newBuilder() {
        return new Builder();
    }


    @Override
    public String toString() {
        return "ApiConfig{" +
                "url='" + url + '\'' +
                ", ktUrl='" + ktUrl + '\'' +
                ", userName='" + userName + '\'' +
                ", password='" + password + '\'' +
                ", middleUrl='" + middleUrl + '\'' +
                '}';
    }

    /**
     * A builder can be reused: each call to build returns a new ApiConfig holding the builder's
     * values at that moment.
     */
    public static final class Builder {
        private String url, ktUrl;
        private String userName;
        private String password;
        private String authToken;
        private String middleUrl;
        private boolean printResponse;
        private FileCompressionConfig fileCompressionConfig;
        private boolean debug = false;

        private Builder() {
        }

        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * The parameter is named url, but it sets ktUrl and leaves url untouched.
         */
        public Builder withKtUrl(String url) {
            this.ktUrl = url;
            return this;
        }

        public Builder withUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder withPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder withAuthToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        public Builder withPrintResponse(boolean printResponse) {
            this.printResponse = printResponse;
            return this;
        }

        @Deprecated
        public Builder withMiddleUrl(String middleUrl) {
            this.middleUrl = middleUrl;
            return this;
        }

        public Builder withDebug(boolean isDebugEnabled) {
            debug = isDebugEnabled;
            return this;
        }

        public Builder witFileCompressionConfig(FileCompressionConfig fileCompressionConfig) {
            this.fileCompressionConfig = fileCompressionConfig;
            return this;
        }

        /**
         * Missing values are not checked, so an unset URL reaches the config as null.
         */
        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
