package com.beltador.gamelib.model.bean.result;

/**
 * One element of ServerConfig's "netDiagnosis2" list. Nothing reads its content yet, so it
 * declares no fields; fastjson skips the keys it does not know.
 */
public class NetCheck {
}
