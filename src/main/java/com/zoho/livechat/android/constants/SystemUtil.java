package com.zoho.livechat.android.constants;

import java.io.File;

/**
 * The screenshot-sharing state of the process: whether the visitor asked to share a screenshot (the
 * screenshot windows are shown until it is taken or cancelled), and the captured file.
 */
public class SystemUtil {

    /** True from the visitor's "take screenshot" choice until the screenshot is shared or cancelled. */
    public static boolean istakescreenshot = false;

    /** The captured screenshot waiting to be shared; null when there is none. */
    public static File screenurl = null;
}
