/*
 * Fills ${key} placeholders in a fixed HTML template from alternating key and value arguments;
 * html is the only constant and applies temp_html.
 */
package com.beltador.gamelib.utils.rationale;

public enum RationaleTemplate {
    html {
        @Override
        public String apply(Object... args) {
            return applyInternal(temp_html, args);
        }
    };

    public static final String temp_html = "<b>${title}</b><br/><font font-size=12px> </font><br> ${content}";

    public static String applyInternal(String temp, Object... args) {
        // Only complete key/value pairs are used; a trailing odd argument is ignored
        int len = args.length >> 1 << 1;
        String value = temp;
        // apply("title", "T", "content", "C") turns the template into "<b>T</b>…<br> C".
        for (int i = 0; i < len; i += 2) {
            String key = args[i].toString();
            String val = args[i + 1].toString();
            // Every occurrence of the placeholder is replaced; a key with no placeholder leaves
            // the text unchanged.
            value = value.replace("${" + key + "}", val);
        }
        return value;
    }

    public abstract String apply(Object... args);
}
