/*
 * Callback contract that receives either a typed response or a failure exception.
 */
package com.elvalio.api.fileApi.apiInterfaces;

public interface ApiCallback<T> {
  public void onSuccess(T response);
  public void onFailure(Exception error);
}
