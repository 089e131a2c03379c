package com.zx.weixin.shakecandy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.melvolor.jiaoyou.JyApplication;
import com.melvolor.jiaoyou.b.LogUtils;
import com.tencent.b.b.h.a_2;
import com.tencent.b.b.h.b;
import com.tencent.b.b.h.d;
import com.zx.weixin.shakecandy.R;

/**
 * <p>
 * <b>WXPayEntryActivity类的作用：</b>Android微信wxapi回调类
 * </p>
 * 
 */
public class WXPayEntryActivity extends Activity implements b {

	private a_2 wxApi;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wxpay_entry);
		setVisible(false);
		LogUtils.info("WXPayEntryActivity", "onCreate!!");
		wxApi = d.a(this, getResources().getString(R.string.wxappid));
		wxApi.a(getIntent(), this);
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		wxApi.a(intent, this);
	}

	@Override
	public void onReq(com.tencent.b.b.d.a_2 req) {
		if (req != null) {
			LogUtils.info("WXPayEntryActivity", "onPayReq, openid=" + req.b_3 + ", transaction=" + req.a);
		}
	}

	@Override
	public void onResp(com.tencent.b.b.d.b resp) {
		if (resp == null) {
			LogUtils.info("WXPayEntryActivity", "onPayFinish null");
		} else {
			JyApplication myApp = (JyApplication) getApplication();
			myApp.loggedIn = false;
			String wxpay_orderid = myApp.getToken();
			LogUtils.info("WXPayEntryActivity", "onPayFinish, openid=" + resp.d + ", errCode=" + resp.a + ", wxpay_orderid=" + wxpay_orderid);
			switch (resp.a) {
			case 0:
				myApp.loggedIn = true;
				break;
			case -2:
				Toast.makeText(this, "用户取消了支付," + resp.b, Toast.LENGTH_LONG).show();
				break;
			case -4:
				Toast.makeText(this, "订单验证失败," + resp.b, Toast.LENGTH_LONG).show();
				break;
			default:
				Toast.makeText(this, "未知状态," + resp.b, Toast.LENGTH_LONG).show();
				break;
			}
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.info("WXPayEntryActivity", "onResume!!");
	}
}
