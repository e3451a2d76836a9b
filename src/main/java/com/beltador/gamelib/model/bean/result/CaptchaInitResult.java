/*
 * pass reads false when the key is missing, which means a captcha is needed.
 */
package com.beltador.gamelib.model.bean.result;

import com.beltador.gamelib.model.bean.BaseSvrResult;

/**
 * The captcha-init answer. pass true means no captcha is needed; otherwise the same body goes to
 * GT3 as its API1 JSON.
 */
public class CaptchaInitResult extends BaseSvrResult {
    public boolean pass;
}
