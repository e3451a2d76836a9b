/*
 * granted stays false unless the answer sets it, so an error answer built from a new Compliance
 * reads as not granted.
 */
package com.beltador.gamelib.model.bean.request;

import com.beltador.gamelib.model.bean.result.BaseResult;

/**
 * The answer of the compliance permission request (papersdk://api/permission/compliancerequest):
 * ret/msg and whether the permission is granted.
 */
public class Compliance extends BaseResult {
    public boolean granted;

    public boolean isGranted() {
        return granted;
    }
}
