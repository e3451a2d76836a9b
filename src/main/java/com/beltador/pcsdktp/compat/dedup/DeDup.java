/*
 * Keeps, for each enum constant, a list of dialogs marked as showing. remark dismisses and drops
 * every other marked dialog of exactly the same runtime class, then records the new one. unRemark
 * only forgets a dialog.
 */
package com.beltador.pcsdktp.compat.dedup;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one dialog of each kind on screen per group: a dialog that shows closes an older one of
 * its class that still shows.
 */
public enum DeDup {
    LOGIN;

    private final List<Dialog> showing = new ArrayList<>();

    public void remark(Dialog dialog) {
        // Loops over a copy, so removing from showing inside the loop cannot break the iteration.
        for (Dialog older : new ArrayList<>(showing)) {
            if (older != dialog && older.getClass() == dialog.getClass()) {
                showing.remove(older);
                older.dismiss();
            }
        }
        if (!showing.contains(dialog)) {
            showing.add(dialog);
        }
    }

    public void unRemark(Dialog dialog) {
        showing.remove(dialog);
    }
}
