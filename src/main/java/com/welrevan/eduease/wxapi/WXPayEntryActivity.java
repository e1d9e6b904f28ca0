/*
 * Handles WeChat payment results. Each launching or new intent is passed to the SDK's IWXAPI,
 * which calls back onResp on this activity; onResp logs the response and starts Activity2 with the
 * result code.
 */
package com.welrevan.eduease.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welrevan.eduease.Activity2;
import com.welrevan.eduease.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI mWXApi;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wxpay_entry);

		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		mWXApi = WXAPIFactory.createWXAPI(this, null);

		// Passing this as the handler routes the SDK's onReq and onResp callbacks to this
		// activity.
		mWXApi.handleIntent( getIntent(), this );

    }
 
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps later getIntent calls consistent with the newest
		// delivery.
		setIntent(intent);
		mWXApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq baseReq) {

	}

	@Override
	public void onResp(BaseResp baseResp) {

		PayResp payResp=(PayResp)baseResp;

		Log.e("wxResp",String.format("%d: %s(%d);%s",baseResp.getType(),baseResp.errStr,baseResp.errCode,payResp.extData));

		Intent intent = new Intent(this,Activity2.class);
		intent.putExtra("from","WXPayResp");
		// The SDK's errCode is forwarded unchanged as an int extra.
		intent.putExtra("ErrCode",baseResp.errCode);
		startActivity(intent);

	}

}
