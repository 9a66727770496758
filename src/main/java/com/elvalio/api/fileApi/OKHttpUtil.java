/*
 * Provides a Context-taking hook that performs no work and never throws.
 */
package com.elvalio.api.fileApi;

import android.content.Context;

public class OKHttpUtil {

    public static void acceptAllHttpsCertificate(Context mContext) throws Exception {
        // Intentionally empty: the default certificate checks stay in place.
    }
}
