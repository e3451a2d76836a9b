/*
 * Adds a public thirdMsg field, also set through its setter, holding a second BaseResult with the
 * authentication SDK's own code and message.
 */
package com.beltador.pcsdktp;

import com.beltador.gamelib.model.bean.result.BaseResult;

/**
 * The answer of the phone/automatic routes: ret and msg, with the number-auth SDK's own code and
 * message in thirdMsg.
 */
public class PhoneAuthResult extends BaseResult {

    public BaseResult thirdMsg;

    public void setThirdMsg(BaseResult thirdMsg) {
        this.thirdMsg = thirdMsg;
    }
}
