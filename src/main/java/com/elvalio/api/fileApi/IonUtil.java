/*
 * Provides one static helper that takes an Android Context and returns immediately without doing
 * anything.
 */
package com.elvalio.api.fileApi;

import android.content.Context;

public class IonUtil {

    public static void acceptAllHttpsCertificate(Context mContext) throws Exception {
    }

}
