/*
 * Base dialog that renders a tappable agreement line and an agree toggle. setConfig first runs the
 * base config, then builds the protocol list in setAgreement, then calls setButtonBg. setAgreement
 * joins the protocol names into clickable links between a prefix and a suffix supplied by the
 * subclass, and wires up the toggle. Each toggle tap calls agreeReport, flips mIsAgree, and
 * refreshes both the icon and the button background, so subclasses always see the current choice
 * in mIsAgree.
 */
package com.beltador.pcsdktp.paperlogin.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.beltador.compat.SdkVersion;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.model.bean.ProtocolInfo;
import com.beltador.gamelib.model.bean.UiConfigEntity;
import com.beltador.gamelib.ui.webview.WebviewActivity;
import com.beltador.pcsdktp.BeltadorSDK;
import com.beltador.pcsdktp.R;
import com.beltador.pcsdktp.compat.UiUtil;
import com.beltador.pcsdktp.onekey.Protocol;
import com.beltador.pcsdktp.paperlogin.ResourceHelper;

import java.util.List;

abstract class BaseProtocolDialog extends BaseDialog {
    /**
     * Starts unchecked; within this class only the toggle's click handler flips it, and both
     * setProtocolIcon and setButtonBg read it.
     */
    protected boolean mIsAgree = false;
    protected boolean mNeedProtocolEnd = false;

    /**
     * Seeded from BeltadorSDK.getProtocols() at construction; setAgreement may overwrite its URLs
     * or replace its whole contents from the UI config before any link is built.
     */
    private final List<Protocol> mProtocolChannels = BeltadorSDK.getProtocols();

    public BaseProtocolDialog(Context context) {
        super(context);
    }

    @Override
    protected void setConfig() {
        super.setConfig();
        setAgreement();
        setButtonBg();
    }

    /**
     * 协议相关逻辑
     */
    private void setAgreement() {
        final TextView protocol_tv = findViewById(ResourceHelper.getId(mContext, "protocol_tv"));
        // Layouts without protocol_tv skip the whole agreement setup, including the toggle
        // listener.
        if (protocol_tv == null) return;

        // Returning true consumes the long press, so it never reaches the view's default
        // long-click handling on the link text.
        protocol_tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // Draws the icon for the initial mIsAgree value before any tap.
        setProtocolIcon();

        findViewById(ResourceHelper.getId(mContext, "protocol_agree_iv")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // agreeReport runs before the flip, so it sees the state from before this tap.
                agreeReport();

                mIsAgree = !mIsAgree;

                setProtocolIcon();
                setButtonBg();
            }
        });

        //1.9.4以上版本使用新协议
        final UiConfigEntity entity = PCSDK.getInstance().getUiConfigEntity();
        // With the protocol map the list is rebuilt from scratch, so the link count follows the
        // config; for example, two map entries give exactly two links.
        if (SdkVersion.ge("1.9.4") && entity != null && entity.getProtocolMap() != null) {
            List<ProtocolInfo> list = entity.getProtocolMap();
            mProtocolChannels.clear();
            for (ProtocolInfo info : list) {
                mProtocolChannels.add(new Protocol(info.getName(), info.getUrl()));
            }
        } else {
            // This path keeps the preset names and only replaces URLs by position, for at most the
            // first three config entries; entries past the third are ignored.
            if (SdkVersion.ge("1.7.7") && entity != null && entity.getProtocols() != null && entity.getProtocols().length > 0) {
                if (entity.getProtocols().length > 0) {
                    mProtocolChannels.get(0).setUrl(entity.getProtocols()[0]);
                }
                if (entity.getProtocols().length > 1) {
                    mProtocolChannels.get(1).setUrl(entity.getProtocols()[1]);
                }
                if (entity.getProtocols().length > 2) {
                    mProtocolChannels.get(2).setUrl(entity.getProtocols()[2]);
                }
            }
        }
        final String[] prefix1Suffix2 = getProtocolPrefixSuffix();
        final String[] delimiters = new String[]{"、", "和"};
        // The prefix is set first, and the links plus the suffix are appended after it, giving
        // prefix + names + suffix.
        protocol_tv.setText(prefix1Suffix2[0]);

        int color = UiUtil.parseColor(BeltadorSDK.getUiConfig().getProtocolCommonColor(), protocol_tv.getCurrentTextColor());
        protocol_tv.setTextColor(color);

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // Items are separated by 、 and the last one is preceded by 和. For A, B, C: i=1 appends 、,
        // and i=2 (N-1) appends 和, giving A、B和C. Two items give A和B, and a single item gets no
        // delimiter.
        for (int i = 0, N = mProtocolChannels.size(); i < N; i++) {
            if (stringBuilder.length() > 0) {
                if (i == N - 1) {
                    stringBuilder.append(delimiters[1]);
                } else {
                    stringBuilder.append(delimiters[0]);
                }
            }
            Protocol protocol = mProtocolChannels.get(i);
            // The link color comes from the dialog config, with opaque 0xFF333333 passed as the
            // default.
            int linkColor = UiUtil.parseColor(mConfigEntity.getProtocolColor(), 0xFF333333);
            ProtocolClickableSpan clickableSpan = new ProtocolClickableSpan(linkColor, protocol.getUrl());
            CharSequence span = UiUtil.setSpan(protocol.getName(), clickableSpan);
            stringBuilder.append(span);
        }
        stringBuilder.append(prefix1Suffix2[1]);
        protocol_tv.append(stringBuilder);

        // LinkMovementMethod is required for taps on a ClickableSpan to reach its onClick.
        protocol_tv.setMovementMethod(LinkMovementMethod.getInstance());

        UiUtil.setVisible(protocol_tv, true);
    }

    /**
     * Returns two strings: index 0 is the text before the links, and index 1 is the text after
     * them.
     */
    protected abstract String[] getProtocolPrefixSuffix();

    /**
     * 设置协议按钮的图标
     */
    protected void setProtocolIcon() {
        // Custom icon files are used only when both the agree and disagree paths are non-empty.
        // Otherwise the bundled select/unselect mipmaps are used, picked by mIsAgree.
        if (mConfigEntity == null || TextUtils.isEmpty(mConfigEntity.getAgreeIcon())
                || TextUtils.isEmpty(mConfigEntity.getDisagreeIcon())) {
            findViewById(ResourceHelper.getId(mContext, "protocol_agree_iv")).setBackgroundResource(mIsAgree ? R.mipmap.protocol_select : R.mipmap.protocol_unselect);
        } else {
            findViewById(ResourceHelper.getId(mContext, "protocol_agree_iv")).setBackground(Drawable.createFromPath(mIsAgree ? mConfigEntity.getAgreeIcon() : mConfigEntity.getDisagreeIcon()));
        }
    }

    /**
     * Called on each toggle tap, before mIsAgree changes.
     */
    abstract void agreeReport();

    /**
     * Called from setConfig and again after each toggle, so it re-runs with the current mIsAgree.
     */
    abstract void setButtonBg();

    /**
     * Holds one protocol's URL and link color; a tap opens that URL in WebviewActivity.
     */
    private static class ProtocolClickableSpan extends ClickableSpan {
        private final String url;
        private int linkColor;

        public ProtocolClickableSpan(int linkColor, String url) {
            this.url = url;
            this.linkColor = linkColor;
        }

        @Override
        public void onClick(View widget) {
            WebviewActivity.go(widget.getContext(), url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Super runs first so that the color and underline set here override the default link
            // style.
            super.updateDrawState(ds);
            ds.setColor(linkColor); // 设置超链接颜色
            com.beltador.compat.util.UiUtil.setDefaultUnderline(ds);
        }
    }
}
