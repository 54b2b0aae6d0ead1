package com.rennono.LoveBirdSounds;

import android.content.Context;

/**
 * Titles of the app's screens, parallel to the class names in activity_000_classes.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * @param index the screen's index in activity_000_classes, -1 when it is not listed.
     * @return the screen's title, or the app's name for an index outside the list.
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getString(R.string.app_name);
    }
}
