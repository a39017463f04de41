package com.cylara.acsdk.helper;

import com.cylara.acsdk.adapter.AcsInputEx;

/**
 * Clears what the previous session left before a new launch: the helper refresh is due again and
 * input control is back until the room says otherwise.
 */
public final class PreLaunchHelper {
    private static final PreLaunchHelper INSTANCE = new PreLaunchHelper();

    public static PreLaunchHelper getInstance() {
        return INSTANCE;
    }

    public void prepare() {
        SessionHelper.prepare();
        AcsInputEx.setInputEnabled(true);
    }
}
