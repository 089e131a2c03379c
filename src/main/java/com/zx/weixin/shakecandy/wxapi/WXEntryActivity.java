package com.zx.weixin.shakecandy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melvolor.jiaoyou.b.LogUtils;
import com.tencent.b.b.h.a_2;
import com.tencent.b.b.h.b;
import com.tencent.b.b.h.d;
import com.zx.weixin.shakecandy.R;

/**
 * <p>
 * <b>WXEntryActivity类的作用：</b>微信回调入口activity, 不处理请求和响应
 * </p>
 * 
 */
public class WXEntryActivity extends Activity implements b {

	private a_2 wxApi;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wxpay_entry);
		setVisible(false);
		LogUtils.info("WXEntryActivity", "onCreate!!");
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
		finish();
	}

	@Override
	public void onResp(com.tencent.b.b.d.b resp) {
		finish();
	}

}
