/*
 * Handles one router request: it reads the permission name, hands it to PermissionProcessor and
 * answers through the callback. The answer comes at once when the permission is already granted or
 * cannot be asked; otherwise it comes after onRequestPermissionsResult.
 */
package com.beltador.gamelib.permission;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.beltador.gamelib.PCRouter;
import com.beltador.gamelib.model.bean.request.Compliance;
import com.beltador.gamelib.router.interceptor.RouterCallback;
import com.beltador.gamelib.utils.Results;

/**
 * Route {@value #URL}: {"permission":name} asks for the permission (with its rationale) and answers
 * {@link Compliance} with granted.
 */
public class ComplianceHandler implements PCRouter.Handler {

    public static final String URL = "papersdk://api/permission/compliancerequest";

    @Override
    public void handle(String req, RouterCallback answer) {
        String permission = JSON.parseObject(req).getString("permission");
        // A missing or empty "permission" key answers ret -1 without asking for anything.
        if (TextUtils.isEmpty(permission)) {
            answer.onRouterResult(URL, Results.toJson(Results.error(new Compliance(), -1, "no permission")));
            return;
        }
        PermissionProcessor.requestPermission(permission, result -> {
            Compliance compliance = Results.success(new Compliance());
            // Any other result, including denied, sends success with granted false.
            compliance.granted = result == PackageManager.PERMISSION_GRANTED;
            answer.onRouterResult(URL, Results.toJson(compliance));
        });
    }
}
