// Stand-in for SmartAndroid's com.tandong.sa.tools.AssistTool (the app only constructs it).
package com.tandong.sa.tools;

import android.content.Context;

public class AssistTool {

    public AssistTool(Context context) {
        // The app keeps the object but calls nothing on it that needs the context.
    }
}
