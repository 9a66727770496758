/*
 * Chooses how ApiRequestBuilder sends parameters: as a query string, a form body, or a JSON body.
 */
package com.elvalio.api.fileApi

enum class HttpMethod {
    GET,
    POST,
    POST_JSON_BODY
}
