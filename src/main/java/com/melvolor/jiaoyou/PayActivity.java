/*
 * Shows the fee from the launching intent and reports the user's chosen payment method back as the
 * activity result code, then finishes. WebViewActivity starts it for a result and reads one of its
 * PAY_WXPAY, PAY_ALIPAY or PAY_CLOSE constants.
 */
package com.melvolor.jiaoyou;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zx.weixin.shakecandy.R;

/**
 * 选择支付方式：微信支付、支付宝或关闭。
 */
public class PayActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        // A missing "fee" extra is shown as 0.
        int fee = getIntent().getIntExtra("fee", 0);
        ((TextView) findViewById(R.id.fee)).setText("支付金额: " + fee);
        findViewById(R.id.wxpay).setOnClickListener(this);
        findViewById(R.id.alipay).setOnClickListener(this);
        findViewById(R.id.pay_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.wxpay) {
            setResult(WebViewActivity.PAY_WXPAY);
        } else if (id == R.id.alipay) {
            setResult(WebViewActivity.PAY_ALIPAY);
        } else {
            setResult(WebViewActivity.PAY_CLOSE);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Set before super so that leaving with back reports PAY_CLOSE instead of the default
        // canceled result.
        setResult(WebViewActivity.PAY_CLOSE);
        super.onBackPressed();
    }
}
