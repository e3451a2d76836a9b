package com.beltador.eki_library.log;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PGLogTest {

    @Test
    public void releaseModePrintsOnlyWarningsButEveryCallGoesOn() {
        List<String> next = new ArrayList<>();
        List<String> listened = new ArrayList<>();
        PGLog.init(false, "T", (context, priority, tag, msg, tr) -> listened.add(msg));
        PGLog.DeveloperNode node = new PGLog.DeveloperNode();
        node.setNext((priority, tag, msg, tr) -> next.add(msg + "/" + (tr != null)));
        PGLog.setLogNode(node);
        ShadowLog.clear();

        PGLog.d("debug");
        PGLog.e("error", new RuntimeException());

        assertEquals(1, ShadowLog.getLogsForTag("T").size());
        assertEquals("error", ShadowLog.getLogsForTag("T").get(0).msg);
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("T").get(0).type);
        assertEquals("[debug/false, error/true]", next.toString());
        assertEquals("[debug, error]", listened.toString());
    }
}
