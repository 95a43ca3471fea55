// Stand-in for lib_zxing's ZXingLibrary: the real one keeps screen metrics for its camera scanner,
// which the stand-in scanner (no camera) does not need.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class ZXingLibrary {

    public static void initDisplayOpinion(Context context) {
    }
}
