package com.beltador.gamelib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltador.gamelib.model.bean.BaseSvrResult;
import com.beltador.gamelib.model.bean.result.BaseResult;

import org.junit.Test;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ResultsTest {

    private static int code(Throwable t) {
        return Results.error(new BaseSvrResult(), t).getRet();
    }

    @Test
    public void transportFailuresMapToNetworkCodes() {
        assertEquals(-12, code(new UnknownHostException("host")));
        assertEquals(-12, code(new ConnectException("refused")));
        // blockingFirst wraps checked exceptions; the cause still decides.
        assertEquals(-13, code(new RuntimeException(new SocketTimeoutException("timeout"))));
        BaseResult other = Results.error(new BaseResult(), new IllegalStateException("boom"));
        assertEquals(-1, other.getRet());
        assertEquals("boom", other.getMsg());
    }

    @Test
    public void nullIsNotSuccess() {
        assertFalse(Results.isSuccess(null));
        assertTrue(Results.isError(null));
        assertTrue(Results.isSuccess(new BaseSvrResult()));
    }

    @Test
    public void toJsonAddsOneKeyAndBasicJsonKeepsRetAndMsg() {
        BaseSvrResult result = Results.error(new BaseSvrResult(), 5, "m");
        result.setAuthstatus(2);
        assertEquals("{\"ret\":5,\"msg\":\"m\"}", Results.basicJson(result));
        JSONObject json = JSON.parseObject(result.toJson("k", new int[]{1}));
        assertEquals(4, json.size());
        assertEquals(2, json.getIntValue("authstatus"));
        assertEquals(1, json.getJSONArray("k").getIntValue(0));
    }
}
