/*
 * Declares a conversion that turns one TLogRecord into a String.
 */
package com.beltador.gamelib.utils.tlog.api;

import com.zy.wqmt.TLogRecord;

public interface ITLogGenerator {

    String create(TLogRecord record);

}
