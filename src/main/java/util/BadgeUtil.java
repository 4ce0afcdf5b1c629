/*
 * Static pass-throughs to ShortcutBadger, which draws the given count on the launcher icon or
 * clears it; nothing is stored here.
 */
package util;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * 角标: the launcher badge, handed on to ShortcutBadger.
 */
public class BadgeUtil {

    public static void setBadgeCount(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }

    public static void resetBadgeCount(Context context) {
        ShortcutBadger.removeCount(context);
    }

}
