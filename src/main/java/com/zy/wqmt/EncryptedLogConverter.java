/*
 * Converts each log line with a key read afresh on every call, so a key that is added later takes
 * effect at once. A null line or a missing key yields null, which makes TLogRecord drop the
 * record.
 */
package com.zy.wqmt;

import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.function.Converter;
import com.beltador.gamelib.utils.ResUtils;
import com.beltador.gamelib.utils.tlog.secure.TlogEncrypt;

/**
 * Encrypts a log line with {@link TlogEncrypt#getEnDecrypt()} and the key of the setting
 * "TLOG_KEY", which the tlog server shares; null when it cannot (no key, no cipher).
 */
public class EncryptedLogConverter implements Converter<String, String> {

    @Override
    public String apply(String value) {
        String key = ResUtils.getStringConfig(PCSDK.getInstance().getApplication(), "TLOG_KEY");
        if (value == null || key == null || key.isEmpty()) {
            return null;
        }
        return TlogEncrypt.getEnDecrypt().encrypt(value, key);
    }
}
