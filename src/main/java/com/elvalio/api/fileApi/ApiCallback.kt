/*
 * Receives one outcome per request: the converted result on success, or the exception on failure.
 */
package com.elvalio.api.fileApi

interface ApiCallback<T> {
    fun onSuccess(result: T)
    fun onFailure(e: Exception)
}
