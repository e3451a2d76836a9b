package com.beltador.gamelib.model.event;

import com.beltador.gamelib.model.bean.result.BaseResult;

/**
 * The outcome of a Geetest captcha flow. A new event has ret 0, i.e. passed.
 */
public class JiYanEvent extends BaseResult {
}
