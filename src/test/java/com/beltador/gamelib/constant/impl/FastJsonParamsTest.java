/*
 * Checks that JsonParams.contains needs every listed key: list with mobileNetwork is present,
 * while list with missing is not.
 */
package com.beltador.gamelib.constant.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beltador.gamelib.constant.JsonParams;

import org.junit.Test;

public class FastJsonParamsTest {

    @Test
    public void containsIsTrueOnlyWhenEveryKeyIsPresent() {
        JsonParams params = JsonParams.of("{\"list\":[\"a\"],\"mobileNetwork\":1}");
        assertTrue(params.contains("list", "mobileNetwork"));
        assertFalse(params.contains("list", "missing"));
    }
}
