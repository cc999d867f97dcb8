// Stand-in for the Cocos engine's JS bridge. There is no JS engine here: each script the game's JS
// would have run is logged under one tag.
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static final String TAG = "CocosJavascriptJavaBridge";

    public static void evalString(String script) {
        Log.d(TAG, script);
    }
}
