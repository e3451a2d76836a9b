/*
 * An empty initialize, unlike LitePal's, which keeps the context for later database use.
 */
package org.litepal;

import android.content.Context;

/**
 * Stand-in for LitePal (the SQLite ORM): not the real library, only the member the SDK calls. The
 * SDK keeps no LitePal tables, so there is no database to set up.
 */
public class LitePal {

    public static void initialize(Context context) {
        // nothing to set up: no LitePal model is used
    }
}
