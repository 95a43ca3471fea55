// Stand-in for the P2P SDK's pgLibJNINode: the SDK replacement is plain Java, so there is no native
// library to load or copy.
package com.briletor.plugin.lib;

import android.content.Context;

public class pgLibJNINode {
    public static boolean Initialize(Context oCtx) {
        return true;
    }
}
