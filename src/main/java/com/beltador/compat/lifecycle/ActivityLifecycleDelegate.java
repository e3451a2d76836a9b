package com.beltador.compat.lifecycle;

import com.beltador.gamelib.callback.CommonActivityLifecycleListener;

/**
 * An activity-lifecycle listener whose callbacks do nothing: channel code overrides the ones it
 * needs.
 */
public class ActivityLifecycleDelegate extends CommonActivityLifecycleListener {
}
