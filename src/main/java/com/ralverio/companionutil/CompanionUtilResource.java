package com.ralverio.companionutil;

import android.content.Context;

/**
 * Looks resource ids up by type and name at run time, in the resources of the context's package
 * (the app the library is built into), so that the screens need no generated R constants.
 */
final class CompanionUtilResource {

    private CompanionUtilResource() {}

    /**
     * Gets the id of a named resource.
     *
     * @param context Context whose package holds the resources
     * @param type    resource type, e.g. "layout", "id", "string", "drawable", "anim", "attr"
     * @param name    resource name
     * @return the resource id, 0 when there is no such resource
     */
    static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
