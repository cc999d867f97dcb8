// Stand-in for the Cocos engine's CocosHelper: the game thread is the main looper here.
package com.cocos.lib;

import android.os.Handler;
import android.os.Looper;

public class CocosHelper {
    private static final Handler GAME_THREAD = new Handler(Looper.getMainLooper());

    /**
     * Queues the runnable for the game thread; it runs later, never inside this call.
     */
    public static void runOnGameThread(Runnable runnable) {
        GAME_THREAD.post(runnable);
    }
}
