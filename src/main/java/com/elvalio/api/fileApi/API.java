/*
 * Holds what every request shares: the name of the auth-token header, and the last nonce with its
 * fetch time, which uploads and downloads both read and replace.
 */
package com.elvalio.api.fileApi;

/**
 * Values shared by every request to the back-end server.
 */
class API {
    /** Name of the header that carries the auth token. */
    static final String X_AUTH_TOKEN = "X-Auth-Token";

    /** The nonce last fetched from or sent by the server, shared by uploads and downloads. */
    static volatile String lastNonce = "";
    static volatile long nonceFetchTime = 0L;
    /** How long, in milliseconds, a fetched nonce is reused before a new one is fetched. */
    static long nonceRetryTime = 60000L;
}
