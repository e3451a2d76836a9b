/*
 * Shows permission rationale messages as a popup at the top of the current activity. getRationale
 * loads a map of rationale strings for the app and language from assets, caches it in the static
 * config and locale fields, and wraps each entry in the HTML template with a title. getFactory
 * chooses a view factory from the string's form. show builds the popup on the main handler after a
 * 500 ms delay. Each delayed message carries RATIONALE_TOKEN, so dismiss can cancel shows that
 * have not run yet and close the popup already open.
 */
package com.beltador.gamelib.utils.rationale;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.R;
import com.beltador.gamelib.utils.LanguageUtils;
import com.beltador.gamelib.utils.MainThreadUtil;
import com.beltador.gamelib.utils.PcActivityManager;
import com.beltador.gamelib.utils.rationale.factory.HtmlRationaleFactory;
import com.beltador.gamelib.utils.rationale.factory.TextRationaleFactory;
import com.beltador.gamelib.utils.rationale.factory.WebDataRationaleFactory;
import com.beltador.gamelib.utils.rationale.factory.WebRationaleFactory;
import com.beltador.gamelib.utils.rationale.style.RationaleStyle;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Rationale {


    /**
     * Used as the obj of every delayed show message, so that
     * removeCallbacksAndMessages(RATIONALE_TOKEN) drops exactly the pending shows.
     */
    public static final Object RATIONALE_TOKEN = new Object();
    /**
     * A weak reference, so this static field does not keep a closed popup alive; show uses it to
     * close the previous popup before opening a new one.
     */
    public static volatile WeakReference<PopupWindow> popupWindowRef;
    public static volatile Locale locale;
    public static volatile HashMap<String, String> config;

    /**
     * Matches a closed tag pair such as <b>x</b>, where \1 requires the closing name to equal the
     * opening one, or a self-closing tag such as <br/>; without DOTALL, a pair split across lines
     * does not match.
     */
    public static final Pattern HTML_TAG_PATTERN = Pattern.compile("<(\\w+).*?>.*?</\\1>|<\\w+.*?/>");

    public static final Pattern HTTP_URL_PREFIX_PATTERN = Pattern.compile("^https?://");

    /**
     * A leading "WebData:" after optional whitespace; group 1 is the rest of that line.
     */
    public static final Pattern WEB_DATA = Pattern.compile("^\\s*WebData:(.*)");

    /**
     * Pending shows are cancelled first, so a delayed show cannot pop up after this call.
     */
    public static void dismiss() {
        MainThreadUtil.getMainHandler().removeCallbacksAndMessages(RATIONALE_TOKEN);
        if (null != popupWindowRef) {
            PopupWindow popupWindow = popupWindowRef.get();
            if (null != popupWindow) {
                popupWindow.dismiss();
            }
        }
    }

    public static RationaleViewFactory getFactory(String rationale) {
        Matcher matcher;

        matcher = WEB_DATA.matcher(rationale);
        if (matcher.find()) {
            return WebDataRationaleFactory.create(matcher.group(1));
        }

        matcher = HTTP_URL_PREFIX_PATTERN.matcher(rationale);
        if (matcher.find()) {
            return WebRationaleFactory.create(rationale);
        }

        matcher = HTML_TAG_PATTERN.matcher(rationale);
        if (matcher.find()) {
            return HtmlRationaleFactory.create(rationale)
                    .applyStyle(RationaleStyle.padding(6, 8, 6, 8));
        }

        return TextRationaleFactory.create(rationale)
                .applyStyle(RationaleStyle.padding(6, 8, 6, 8));
    }

    public static synchronized String getRationale(String id) {
        // The cache reloads when config is null or the SDK's language is not the one it was
        // loaded for.
        if (!LanguageUtils.getLocale().equals(locale) || null == config) {
            // The cache is cleared before loading, so a failed load ends with the empty map set
            // below and not with stale entries.
            config = null;
            AssetManager am = PCSDK.getInstance().getApplication().getAssets();
            try {
                String name;
                Locale locale = LanguageUtils.getLocale();
                PGLog.d("rationale locale: " + locale);
                // The locale is recorded even if loading then fails, and the empty map is not
                // null, so a failed load is not retried until the language changes.
                Rationale.locale = locale;
                String[] list = am.list("rationale/");
                int appId = PCSDK.getInstance().getAppId();
                // Most specific match first; falls back to "<appId>.json"
                String[] fileNames = new String[]{String.format("%s-%s-%s.json", appId, locale.getLanguage(), locale.getCountry()), String.format("%s-%s.json", appId, locale.getLanguage()), name = String.format("%s.json", appId)};
                // With appId 1001 and locale zh_CN, the candidates are 1001-zh-CN.json,
                // 1001-zh.json and 1001.json; the first one present in the asset list wins. name
                // keeps 1001.json when none is listed or the list is null.
                if (list != null) {
                    for (String fileName : fileNames) {
                        boolean found = false;
                        for (String file : list) {
                            if (fileName.equals(file)) {
                                name = file;
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                }
                PGLog.d("rationale name: " + name);
                // If this open fails, the IOException is caught and only its message is logged.
                try (InputStream inputStream = am.open("rationale/" + name)) {
                    config = JSON.parseObject(inputStream, new TypeReference<HashMap<String, String>>() {
                    }.getType());
                }
            } catch (IOException e) {
                PGLog.d(e.getMessage());
            }
            if (null == config)
                config = new HashMap<>();
        }
        // An unknown id returns null. A known id is returned as HTML, headed by the map's own
        // "title" entry, or by the built-in default heading when that entry is missing or empty.
        String rationale = config.get(id);
        if (null != rationale) {
            String title = config.get("title");
            if (TextUtils.isEmpty(title)) title = "权限使用说明";
            // The result starts with <b>…</b> and contains <br/>, so getFactory always sends it to
            // the HTML factory, never to the web or WebData factory.
            rationale = RationaleTemplate.html.apply("title", title, "content", rationale);
        }
        return rationale;
    }

    /**
     * findViewById returns only the first match, so the lookup repeats after each removal until no
     * view with the id is left; the result tells whether any was found.
     */
    public static boolean removeViewsFromWindow(Window window) {
        boolean hasViews = false;
        View view = window.findViewById(R.id.pcsdk_permission_rationale);
        for (; null != view; view = window.findViewById(R.id.pcsdk_permission_rationale)) {
            hasViews = true;
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return hasViews;
    }

    /**
     * Margin and background are added on top of the padding that getFactory already applied.
     */
    public static void show(String rationale) {
        show(getFactory(rationale)
                .applyStyle(RationaleStyle.margin(6, 0, 6, 0), RationaleStyle.backgroundResource(R.drawable.pcsdk_rationale_bg)));
    }

    public static void show(RationaleViewFactory factory) {
        // The activity is captured now but used 500 ms later, which is why the runnable checks
        // isFinishing before touching it.
        Activity topActivity = PcActivityManager.getTopActivity();
        if (null == topActivity) return;
        Runnable runnable = () -> {
            if (topActivity.isFinishing()) return;
            Window window = topActivity.getWindow();
            PGLog.d("show rationale: " + factory);
            FrameLayout frameLayout = new FrameLayout(topActivity);
            View view = factory.create(topActivity);
            view.setId(R.id.pcsdk_permission_rationale);
            // The factory's view must already carry FrameLayout.LayoutParams; they are changed in
            // place before the view is added.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            frameLayout.addView(view);
            // Closing the previous popup keeps at most one rationale popup tracked and open.
            if (null != popupWindowRef) {
                PopupWindow popupWindow = popupWindowRef.get();
                if (null != popupWindow) {
                    popupWindow.dismiss();
                }
            }
            PopupWindow thisPopupWindow = new PopupWindow(frameLayout);
            popupWindowRef = new WeakReference<>(thisPopupWindow);
            // The listener closes this popup through the direct reference, not through
            // popupWindowRef, which a later show may have replaced.
            view.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    thisPopupWindow.dismiss();
                }
            });
            thisPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            thisPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            thisPopupWindow.setOutsideTouchable(true);
            thisPopupWindow.showAtLocation(window.getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        };
        // Message.obtain with a Runnable sets it as the message callback; obj is set to the token
        // so that dismiss can find and remove the message.
        Message message = Message.obtain(MainThreadUtil.getMainHandler(), runnable);
        message.obj = RATIONALE_TOKEN;
        MainThreadUtil.getMainHandler().sendMessageDelayed(message, 500);
    }
}
