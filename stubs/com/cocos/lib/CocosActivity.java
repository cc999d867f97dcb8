// Stand-in for the Cocos engine's activity (the engine is not part of this project): a plain Activity,
// so that AppActivity's overrides and lifecycle run in any Android host.
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
}
