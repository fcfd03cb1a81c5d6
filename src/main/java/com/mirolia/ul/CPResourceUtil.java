package com.mirolia.ul;

import android.content.Context;

public class CPResourceUtil {

    /**
     * The id of the drawable of that name in the context's package, or 0 when there is none.
     */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
