/*
 * Checks PayData: the price is derived from money and not from setPrice, and extra is created on
 * the first get and again after being set to null.
 */
package com.beltador.gamelib.model.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class PayDataTest {

    @Test
    public void priceDropsTheFractionOfWholeAmounts() {
        PayData data = new PayData();
        data.setPrice("ignored");
        // 6.0 gives "6" and 6.5 gives "6.5": a whole amount drops its .0.
        data.setMoney(6.0);
        assertEquals("6", data.getPrice());
        data.setMoney(6.5);
        assertEquals("6.5", data.getPrice());
    }

    @Test
    public void extraIsCreatedOnceAndAgainAfterClearing() {
        PayData data = new PayData();
        JSONObject extra = data.getExtra();
        extra.put("k", "v");
        assertSame(extra, data.getExtra());
        data.setExtra(null);
        assertNotSame(extra, data.getExtra());
        assertEquals(0, data.getExtra().size());
    }
}
