/*
 * Hosts an invisible screen that receives WeChat Pay result intents and passes them to the SDK
 * API, which calls back onReq or onResp. onResp records the outcome on the application object: its
 * wxpaySucceeded flag becomes true only after a response with errCode 0, and every other code
 * shows a toast with the SDK's error text.
 */
package com.zx.weixin.shakecandy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.melvolor.jiaoyou.JyApplication;
import com.melvolor.jiaoyou.b.LogUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zx.weixin.shakecandy.R;

/**
 * <p>
 * <b>WXPayEntryActivity类的作用：</b>Android微信wxapi回调类
 * </p>
 * 
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI wxApi;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wxpay_entry);
		setVisible(false);
		LogUtils.info("WXPayEntryActivity", "onCreate!!");
		wxApi = WXAPIFactory.createWXAPI(this, getResources().getString(R.string.wxappid));
		wxApi.handleIntent(getIntent(), this);
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests are only logged, and unlike onResp this path does not close the activity.
		if (req != null) {
			LogUtils.info("WXPayEntryActivity", "onPayReq, openid=" + req.openId + ", transaction=" + req.transaction);
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		// A null response is only logged, and the activity stays open.
		if (resp == null) {
			LogUtils.info("WXPayEntryActivity", "onPayFinish null");
		} else {
			JyApplication myApp = (JyApplication) getApplication();
			// The flag is cleared before the switch so that a true value left from an earlier
			// payment cannot survive a failed or cancelled one; for example, errCode -2 leaves it
			// false.
			myApp.wxpaySucceeded = false;
			String wxpay_orderid = myApp.getWxpayOrderId();
			LogUtils.info("WXPayEntryActivity", "onPayFinish, openid=" + resp.openId + ", errCode=" + resp.errCode + ", wxpay_orderid=" + wxpay_orderid);
			switch (resp.errCode) {
			case 0:
				myApp.wxpaySucceeded = true;
				break;
			case -2:
				Toast.makeText(this, "用户取消了支付," + resp.errStr, Toast.LENGTH_LONG).show();
				break;
			case -4:
				Toast.makeText(this, "订单验证失败," + resp.errStr, Toast.LENGTH_LONG).show();
				break;
			default:
				Toast.makeText(this, "未知状态," + resp.errStr, Toast.LENGTH_LONG).show();
				break;
			}
			// Closing here covers every non-null code, including success.
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.info("WXPayEntryActivity", "onResume!!");
	}
}
