/*
 * Declares a sink that accepts TLogRecord entries one at a time.
 */
package com.beltador.gamelib.utils.tlog.api;

import com.zy.wqmt.TLogRecord;

public interface IReportQueue {

    void enqueue(TLogRecord record);

}
