/*
 * Hosts an invisible screen that receives WeChat callback intents. The SDK API object parses each
 * intent, and the screen closes as soon as any request or response arrives, without acting on it.
 */
package com.zx.weixin.shakecandy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melvolor.jiaoyou.b.LogUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zx.weixin.shakecandy.R;

/**
 * <p>
 * <b>WXEntryActivity类的作用：</b>微信回调入口activity, 不处理请求和响应
 * </p>
 * 
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI wxApi;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wxpay_entry);
		setVisible(false);
		LogUtils.info("WXEntryActivity", "onCreate!!");
		// The API object must exist before either intent path runs, because onNewIntent reuses
		// this field.
		wxApi = WXAPIFactory.createWXAPI(this, getResources().getString(R.string.wxappid));
		wxApi.handleIntent(getIntent(), this);
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent keeps getIntent current when the activity is reused.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		finish();
	}

}
