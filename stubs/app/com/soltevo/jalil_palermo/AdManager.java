package com.soltevo.jalil_palermo;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service, which is not part of this app: it shows a plain box where the
 * banner would be, and has nothing to refresh.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void load(Activity activity, LinearLayout container) {
        if ((container != null) && (container.getChildCount() == 0)) {
            TextView box = new TextView(activity);
            box.setText(R.string.ad_placeholder);
            box.setGravity(Gravity.CENTER);
            box.setPadding(0, 16, 0, 16);
            box.setBackgroundColor(0xffe0e0e0);
            container.addView(box, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    public static void refresh() {
    }
}
