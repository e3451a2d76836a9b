/*
 * The caller sets the product with setPay and the rows with setPayWay before any way is picked.
 * Tapping a row runs pick, which writes the way's pay method into the PayData and asks PayOrder
 * for a charge type and an order. A failed order is shown on the dialog through payError. Results
 * arrive through paySuccess, payError, payCancel and payTimeout, which only change the result
 * text, except success. mPaid is the shared switch: it lets startCount run the closing countdown
 * and keeps dismiss from sending a cancel.
 */
package com.beltador.pcsdktp.paperpay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.model.bean.PayData;
import com.beltador.gamelib.model.bean.result.BaseResult;
import com.beltador.pcsdktp.R;
import com.beltador.pcsdktp.paperlogin.dialog.BaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's pay dialog: shows the product and the server's pay ways, and the pay results
 * BeltadorSDK reports on it. The picked way is set as the PayData's pay method. After a success
 * it closes itself once its countdown ends; the countdown pauses while the game is in the
 * background. Closing it before a success answers pay/buy with cancel.
 */
public class PayChooseDialog extends BaseDialog {

    /**
     * Same callback URL as PayOrder uses, so Unity receives this dialog's success or cancel as the
     * answer to pay/buy.
     */
    private static final String URL = "papersdk://api/pay/buy";
    private static final int CLOSE_SECONDS = 3;

    /**
     * Posts to the main looper, so countdown ticks update the views on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PayData mPayData;
    /**
     * Kept parallel to the rows of pay_way_ll, so row i shows mPayWays.get(i); pick relies on this
     * to highlight the row.
     */
    private List<PayWayConfig.PayWay> mPayWays = new ArrayList<>();
    /**
     * Set once a payment succeeds. From then on dismiss sends no cancel, and startCount resumes
     * the countdown.
     */
    private boolean mPaid;
    private int mSecondsLeft;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // The count is decremented before it is checked. From 3 the ticks show 2 and then 1,
            // and the third tick, three seconds after success, dismisses the dialog.
            if (--mSecondsLeft <= 0) {
                dismiss();
                return;
            }
            showResult("支付成功，" + mSecondsLeft + "秒后关闭");
            mHandler.postDelayed(this, 1000);
        }
    };

    public PayChooseDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_pay_choose);
        findViewById(R.id.close_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Must run before a way is picked, because pick writes the pay method into this PayData.
     */
    public PayChooseDialog setPay(PayData data) {
        mPayData = data;
        ((TextView) findViewById(R.id.pay_info_tv)).setText(data.getProductName() + "  ¥" + data.getPrice());
        return this;
    }

    public PayChooseDialog setPayWay(List<PayWayConfig.PayWay> payWays) {
        mPayWays = payWays;
        LinearLayout list = findViewById(R.id.pay_way_ll);
        // The rows are rebuilt from scratch, and the list replaces mPayWays, so indices stay
        // aligned with the rows.
        list.removeAllViews();
        for (final PayWayConfig.PayWay way : payWays) {
            TextView row = new TextView(getContext());
            row.setText(way.name);
            row.setTextSize(16);
            row.setPadding(24, 24, 24, 24);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pick(way);
                }
            });
            list.addView(row);
        }
        return this;
    }

    /** Marks the picked way (light orange), sets it as the pay method, orders and pays. */
    private void pick(PayWayConfig.PayWay way) {
        LinearLayout list = findViewById(R.id.pay_way_ll);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Comparing by identity in the same index order highlights only the tapped row and
            // resets the others to white.
            list.getChildAt(i).setBackgroundColor(mPayWays.get(i) == way ? 0xFFFFE2C4 : 0xFFFFFFFF);
        }
        mPayData.setPayMethod(way.payMethod);
        // Clears the previous attempt's result text.
        showResult("");
        String chargeType = PayOrder.chargeType(mPayData);
        // A pay method that PayOrder.chargeType does not map gives null, which is reported on the
        // dialog as -1 "type error".
        if (chargeType == null) {
            payError("-1", "type error", 0);
            return;
        }
        // Only a failed order comes back here; a placed order goes on to BeltadorSDK.pay.
        PayOrder.order(mPayData, chargeType, r -> payError(String.valueOf(r.getRet()), r.getMsg(), 0));
    }

    private void showResult(String text) {
        ((TextView) findViewById(R.id.pay_result_tv)).setText(text);
    }

    public void paySuccess(String orderId) {
        // Set before anything else, so a later dismiss does not also send a cancel.
        mPaid = true;
        PCSDK.getInstance().sendCB2Unity(URL, new BaseResult(0, ""));
        mSecondsLeft = CLOSE_SECONDS;
        showResult("支付成功，" + mSecondsLeft + "秒后关闭");
        // startCount posts the first tick only because mPaid is already true.
        startCount();
    }

    /**
     * Shows the failure but leaves the dialog open, so another way can be picked; code is not
     * displayed.
     */
    public void payError(String resultStatus, String resultInfo, int code) {
        showResult("支付失败(" + resultStatus + ")：" + resultInfo);
    }

    public void payCancel() {
        showResult("支付已取消");
    }

    public void payTimeout(String orderId) {
        showResult("订单" + orderId + "支付结果确认中，请稍后查看");
    }

    /** Resumes the closing countdown after a success (the game is in front again). */
    public void startCount() {
        // Removing the pending tick first keeps repeated calls from running two countdowns.
        mHandler.removeCallbacks(mTick);
        if (mPaid) {
            mHandler.postDelayed(mTick, 1000);
        }
    }

    /** Pauses the closing countdown (the game went to the background). */
    public void cancelCount() {
        mHandler.removeCallbacks(mTick);
    }

    @Override
    public void dismiss() {
        cancelCount();
        // isShowing keeps a second dismiss on an already closed dialog from sending another
        // cancel.
        if (!mPaid && isShowing()) {
            PCSDK.getInstance().sendCB2Unity(URL, new BaseResult(-2, "cancel"));
        }
        super.dismiss();
    }
}
