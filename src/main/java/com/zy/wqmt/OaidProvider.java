/*
 * Forwards to OaidHelper, so both names give the same lookup order.
 */
package com.zy.wqmt;

/**
 * EchoTracker's name for the OAID: the same value as {@link OaidHelper}.
 */
public class OaidProvider {

    public static String getOaid() {
        return OaidHelper.getOaid();
    }
}
