/*
 * Keeps the created activity in the static _context, so code holding no activity can still reach
 * it, and through getCocos2dxFrameLayout the engine's frame layout that holds the game view.
 */
package org.norvanex.app;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's base activity, on top of the engine's: it keeps the running activity where the
 * ad module and CommonModuleUtils reach it.
 */
public class ModuleCommon extends Cocos2dxActivity {

    public static Context _context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = this;
    }

    /** The engine's frame layout of the running activity, which holds the game view. */
    public static FrameLayout getCocos2dxFrameLayout() {
        // Needs onCreate to have run first, because _context is null before that and the cast
        // requires a ModuleCommon.
        return ((ModuleCommon) _context).mFrameLayout;
    }
}
