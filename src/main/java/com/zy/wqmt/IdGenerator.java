/*
 * Makes random ids by removing the dashes from a random UUID.
 */
package com.zy.wqmt;

import java.util.UUID;

public class IdGenerator {

    /**
     * A new random id: 32 lower-case hex digits.
     */
    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
