package com.beltador.gamelib.model.bean;

/**
 * The "chargeinfo" object of QueryChargeResult. Nothing reads its content yet, so it declares no
 * fields; fastjson skips the keys it does not know.
 */
public class ChargeInfo {
}
