// Stand-in for SmartAndroid's com.tandong.sa.system.SystemInfo (the app only constructs it).
package com.tandong.sa.system;

import android.content.Context;

public class SystemInfo {

    public SystemInfo(Context context) {
        // The app keeps the object but calls nothing on it that needs the context.
    }
}
