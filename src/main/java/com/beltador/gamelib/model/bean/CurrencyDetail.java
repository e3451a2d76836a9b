package com.beltador.gamelib.model.bean;

/**
 * One element of ServerConfig's "currency" array. Nothing reads its content yet, so it declares
 * no fields; fastjson skips the keys it does not know.
 */
public class CurrencyDetail {
}
