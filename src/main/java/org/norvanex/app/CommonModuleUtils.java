/*
 * Offers a static helper that forwards named messages with JSON parameters to native code on the
 * GL thread.
 */
package org.norvanex.app;

import com.easyndk.classes.AndroidNDKHelper;

import org.json.JSONObject;

public class CommonModuleUtils extends AppActivity {

    /**
     * Requires ModuleCommon._context to be a ModuleCommon instance; the send happens later, when
     * the GL thread runs the posted task.
     */
    public static void SendMessageWithParametersInGLThread(final String name, final JSONObject parameters) {
        ((ModuleCommon) ModuleCommon._context).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                AndroidNDKHelper.SendMessageWithParameters(name, parameters);
            }
        });
    }


}
