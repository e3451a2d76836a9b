/*
 * Builds an ordered map from parameter name to values for an OkHttp request, merging query and
 * form values under a shared name.
 */
package com.zy.wqmt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

public class RequestParamUtils {

    /**
     * The request's parameters by name: the URL's query, then the fields of a form body.
     */
    public static Map<String, List<String>> parseParams(Request request) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        HttpUrl url = request.url();
        for (String name : url.queryParameterNames()) {
            // queryParameterValues gives every value of a repeated name, so ?a=1&a=2 yields a →
            // [1, 2], and a form field a=3 then makes it [1, 2, 3].
            params.computeIfAbsent(name, k -> new ArrayList<>()).addAll(url.queryParameterValues(name));
        }
        if (request.body() instanceof FormBody) {
            FormBody form = (FormBody) request.body();
            for (int i = 0; i < form.size(); i++) {
                params.computeIfAbsent(form.name(i), k -> new ArrayList<>()).add(form.value(i));
            }
        }
        return params;
    }
}
