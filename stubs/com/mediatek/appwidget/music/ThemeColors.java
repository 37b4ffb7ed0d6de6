/*
 * Stand-in for the device theme's Resources.getThemeColor(String), a vendor framework call that
 * stock Android lacks: answers the colour resource of that name that the package defines, 0 where
 * it defines none.
 */
package com.mediatek.appwidget.music;

import android.content.Context;

final class ThemeColors {
    static int getThemeColor(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "color", context.getPackageName());
        return id == 0 ? 0 : context.getResources().getColor(id, context.getTheme());
    }
}
