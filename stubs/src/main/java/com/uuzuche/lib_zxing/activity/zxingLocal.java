// Stand-in for lib_zxing's zxingLocal: the scanner's chosen language. Nothing chooses one here.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class zxingLocal {

    /**
     * No language was chosen, so null: the app keeps its current configuration.
     */
    public static String getLanguage(Context context) {
        return null;
    }
}
