/*
 * A plain two-value choice with no fields or behaviour of its own.
 */
package com.elvalio.api.fileApi;

/**
 * Where a string request puts its form data: in the request body or in the URL's query.
 */
public enum FormDataType {
    BODY_FORM_DATA,
    URL_PARAM
}
