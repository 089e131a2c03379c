/*
 * Hosts a full-screen JyWebView that opens a fixed web entry page and builds native services
 * around it: location updates feed the latitude and longitude fields, a broadcast receiver turns
 * pushed JSON into on-screen notices, and a JavaScript bridge named "Wxpay" plus a Handler drive
 * payments. A payment starts from a PAY_SHOW message or a PayActivity result, runs PayOrderTask to
 * fetch an order in the background, then handleOrderResult passes it to the WeChat SDK or to an
 * Alipay PayTask on a worker thread, whose outcome returns as PAY_OK or PAY_ERROR. onCreate must
 * call initWebView last, because the handler, showLoading and onResume all use the webView and
 * progressDialog it creates.
 */
package com.melvolor.jiaoyou;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.melvolor.jiaoyou.b.AppInfo;
import com.melvolor.jiaoyou.b.DeviceInfo;
import com.melvolor.jiaoyou.b.LogUtils;
import com.melvolor.jiaoyou.service.AppVersion;
import com.melvolor.jiaoyou.service.CoreService;
import com.igexin.sdk.PushManager;
import com.notice.model.Notice;
import com.notice.view.NoticeAdapter;
import com.notice.view.NoticeManager;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.zx.weixin.shakecandy.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交友应用主界面，在 WebView 中加载页面，并处理支付、通知和定位。
 */
public class WebViewActivity extends AppCompatActivity implements LocationListener, View.OnClickListener {
    private LinearLayout controlsLayout;
    private LocationManager locationManager = null;
    /**
     * Both stay 0.0 until onLocationChanged receives a non-null fix; buildParamsJson and
     * createLocationParams read them as they are at call time.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * Filled in initWebView only when still empty, so a value set before that call is kept.
     */
    protected String extraParams = "";

    protected String pendingText = "";

    protected Toolbar toolbar;
    protected TextView titleView;
    protected RelativeLayout toolbarLayout;
    protected AppCompatImageButton closeButton;
    protected AppCompatImageButton backButton;
    protected AppCompatImageButton forwardButton;
    protected AppCompatImageButton moreButton;

    protected JyWebView webView;
    protected BroadcastReceiver noticeReceiver = null;

    private static boolean initialized = false;

    /**
     * FILECHOOSER_RESULTCODE and REQUEST_SELECT_FILE are matched in onActivityResult for the
     * single-Uri and Uri-array upload callbacks; PAY_SELECT is the request code for PayActivity,
     * whose result code is compared with PAY_CLOSE, PAY_WXPAY and PAY_ALIPAY.
     */
    public static final int FILECHOOSER_RESULTCODE = 11;
    public static final int REQUEST_SELECT_FILE = 12;
    public static final int PAY_SELECT = 13;
    /**
     * PAY_SHOW, PAY_OK, PAY_ERROR and SHOW_ERRVIEW are Message.what values handled by handler.
     */
    public static final int PAY_SHOW = 20;
    public static final int PAY_CLOSE = 21;
    public static final int PAY_WXPAY = 22;
    public static final int PAY_ALIPAY = 23;
    public static final int PAY_OK = 24;
    public static final int PAY_ERROR = 25;
    public static final int PAY_NET_ERR = 26;
    public static final int SHOW_ERRVIEW = 1;

    protected IWXAPI wxApi;
    protected PayJsBridge wxPayBridge;
    /**
     * Public, so they can be set from outside; onActivityResult delivers the chosen file to
     * whichever one matches the request code and then nulls it.
     */
    public ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> uploadMessage;
    private long lastTime = 0;
    /**
     * Time of the last recorded back press, used by onKeyDown for the press-twice-to-leave rule; 0
     * means no press is pending.
     */
    private long lastBackTime = 0;
    protected ImageView errorImage;

    // 加载等待提示
    protected ProgressDialog progressDialog;
    /**
     * Built without a Looper argument, so it runs on the thread that creates the activity;
     * messages sent from the Alipay worker thread therefore change views on the UI thread. PAY_OK
     * also reloads the page so it can show the paid state.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_ERRVIEW:
                    webView.setVisibility(View.GONE);
                    errorImage.setVisibility(View.VISIBLE);
                    break;
                case PAY_OK:
                    progressDialog.setMessage("支付成功");
                    progressDialog.show();
                    dismissLoadingDelayed();
                    webView.reload();
                    break;
                case PAY_ERROR:
                    progressDialog.setMessage("支付失败");
                    progressDialog.show();
                    dismissLoadingDelayed();
                    break;
                case PAY_SHOW:
                    // A missing paytype reads as 0 and opens the chooser; values other than 0, 1
                    // or 2 are ignored.
                    int paytype = msg.getData().getInt("paytype", 0);
                    if (paytype == 0) {
                        Intent intent = new Intent(WebViewActivity.this, PayActivity.class);
                        intent.putExtra("fee", msg.getData().getInt("fee"));
                        startActivityForResult(intent, PAY_SELECT);
                    } else if (paytype == 1) {
                        showLoading();
                        new PayOrderTask().execute(new String[]{"wxpay"});
                    } else if (paytype == 2) {
                        showLoading();
                        new PayOrderTask().execute(new String[]{"alipay"});
                    }
                    break;
            }
        }
    };

    /**
     * Undoes SHOW_ERRVIEW; a later SHOW_ERRVIEW message hides the page again.
     */
    protected Runnable hideErrorTask = new Runnable() {
        @Override
        public void run() {
            webView.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) {
                return;
            }
            // A cancelled pick or a missing intent still answers the page's callback, with null.
            Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null) {
                return;
            }
            // parseResult exists only from Lollipop on; on older releases the callback is dropped
            // without receiving a value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            }
            uploadMessage = null;
        } else if (requestCode == PAY_SELECT) {
            // A result code other than the three listed is ignored the same way as PAY_CLOSE.
            if (resultCode == PAY_CLOSE) {
                return;
            } else if (resultCode == PAY_WXPAY) {
                showLoading();
                new PayOrderTask().execute(new String[]{"wxpay"});
            } else if (resultCode == PAY_ALIPAY) {
                showLoading();
                new PayOrderTask().execute(new String[]{"alipay"});
            }
        }
    }

    private void initWebView() {
        Intent intent = getIntent();
        int wxpayresult = intent.getIntExtra("wxpay_code", -1);
        String openid = intent.getStringExtra("wxpay_openid");
        String orderid = intent.getStringExtra("wxpay_orderid");
        String url = "";

        // Both branches pick the same entry URL; only debugMode below changes the starting page.
        if (wxpayresult != -1) {
            // 微信支付返回
            url = "https://app.dating.example/app/index.php?i=2&c=entry&rid=13&do=index&m=jy_ppp";
        } else {
            // 正常入口，初次进入
            url = "https://app.dating.example/app/index.php?i=2&c=entry&rid=13&do=index&m=jy_ppp";
        }

        JyApplication myapp = (JyApplication) getApplication();
        if (myapp.debugMode) {
            // Clearing the flag means only the first initWebView after it is set opens the mail
            // page.
            myapp.debugMode = false; // 只允许一次
            url = "https://app.dating.example/app/index.php?i=2&c=entry&rid=13&do=mail&m=jy_ppp";
        }
        // On first creation no location callback can have run yet, since onCreate still holds the
        // UI thread, so this JSON carries lac and cid as 0.0.
        if (TextUtils.isEmpty(extraParams)) {
            extraParams = AppInfo.encodeBase64(buildParamsJson());
        }
        LogUtils.info("WebViewActivity", "URL=" + url);

        controlsLayout = findViewById(R.id.fullscreen_content_controls);
        // One params object is shared by the page and the error image; both fill the container and
        // only one is visible at a time.
        final LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // web view
        webView = new JyWebView(WebViewActivity.this);
        webView.setLayoutParams(wrapParams);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setVisibility(View.VISIBLE);
        controlsLayout.addView(webView);

        errorImage = new ImageView(WebViewActivity.this);
        errorImage.setImageResource(R.drawable.net_err);
        errorImage.setScaleX(0.7f);
        errorImage.setScaleY(0.7f);
        errorImage.setVisibility(View.GONE);
        errorImage.setLayoutParams(wrapParams);
        errorImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the pending task first makes repeated taps restart the 1.5 second delay
                // instead of stacking several tasks.
                handler.removeCallbacks(hideErrorTask);
                handler.postDelayed(hideErrorTask, 1500);
                webView.reload();
            }
        });

        controlsLayout.addView(errorImage);

        webView.setWebViewClient(new WebViewPageClient(WebViewActivity.this));
        webView.setWebChromeClient(new WebViewChromeClient(WebViewActivity.this));
        webView.setNetworkAvailable(true);
        webView.applySettings();

        ((JyApplication) getApplication()).setUserAgent(webView.getSettings().getUserAgentString());

        // 微信支付
        wxApi = WXAPIFactory.createWXAPI(WebViewActivity.this, null);
        // handleOrderResult sends its PayReq through this same wxApi, so registration has to
        // happen here before any payment.
        wxApi.registerApp(getResources().getString(R.string.wxappid));
        wxPayBridge = new PayJsBridge(WebViewActivity.this);
        // Page JavaScript reaches this object as "Wxpay"; PayOrderTask uses the same object to
        // fetch orders, and onDestroy removes it by this name.
        webView.addJavascriptInterface(wxPayBridge, "Wxpay");

        // 请求URL
        webView.loadUrl(url);

        // 弹出进度提示
        progressDialog = new ProgressDialog(this) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                // requestFeature must come before super.onCreate, which installs the dialog's
                // content, or the call throws.
                getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                super.onCreate(savedInstanceState);
            }
        };
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable by the user; it closes only through dismissLoadingDelayed.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
    }

    /**
     * Request code 50 is matched in onRequestPermissionsResult, and the array order makes
     * grantResults[0] the storage grant and grantResults[1] the phone-state grant.
     */
    private void requestStoragePermissions() {
        // Android 6.0 以上版本，读写文件和获取IMEI需要运行时检查权限
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        ActivityCompat.requestPermissions(WebViewActivity.this, permissions, 50);
    }

    /**
     * Device lookups that throw are caught and logged, and the JSON built so far is still
     * returned; if getImei throws, the result holds only app, ver, jychnid and VERSION. The keys
     * lac and cid carry latitude and longitude.
     */
    private String buildParamsJson() {
        JSONObject jsobj = new JSONObject();
        try {
            jsobj.put("app", AppInfo.getPackageName(WebViewActivity.this));
            jsobj.put("ver", DeviceInfo.getVersionName(WebViewActivity.this));
            jsobj.put("jychnid", AppInfo.getMetaData(WebViewActivity.this, "jychannelid"));
            jsobj.put("VERSION", AppVersion.getVersion());
            jsobj.put("imei", DeviceInfo.getImei(WebViewActivity.this));
            jsobj.put("imsi", DeviceInfo.getImsi(WebViewActivity.this));
            jsobj.put("iccid", DeviceInfo.getSimSerial(WebViewActivity.this));
            jsobj.put("lac", latitude);
            jsobj.put("cid", longitude);

        } catch (JSONException e) {
            LogUtils.info("WebViewActivity", "create json error =" + e.getMessage());
        } catch (Exception e) {
            LogUtils.info("WebViewActivity", "create json error2 =" + e.getMessage());
        }

        return jsobj.toString();
    }

    /**
     * Listens for the package name with "action_jiaoyou_message" appended directly, with no
     * separator; only broadcasts whose extra action equals 1 and whose notify text is non-empty
     * produce a notice. onDestroy unregisters it.
     */
    protected void registerNoticeReceiver() {
        noticeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtils.info("WebViewActivity", "onReceive: " + intent.getAction());
                final int action = intent.getIntExtra("action", 0);
                if (action == 1) {
                    String message = intent.getStringExtra("notify");
                    if (TextUtils.isEmpty(message) == false) {
                        showNotice(message);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        LogUtils.info("WebViewActivity", "registerReceiver: " + getPackageName() + "action_jiaoyou_message");
        filter.addAction(getPackageName() + "action_jiaoyou_message");
        registerReceiver(noticeReceiver, filter);
    }

    /**
     * NoticeManager is configured only once, using a null getContext() as the sign that init has
     * not run. optString gives "" for missing keys, so a notice without title or content shows
     * empty text, and malformed JSON is logged with nothing shown.
     */
    private void showNotice(String jsonData) {
        LogUtils.info("WebViewActivity", "testShowNotice");
        if (NoticeManager.getContext() == null) {
            // 初始化
            NoticeManager.setAutoDismiss(true);
            NoticeManager.setDuration(10000);
            NoticeManager.setHideInLandscape(false);
            NoticeManager.init(this);
            NoticeManager.getInstance().setAdapter(new NoticeAdapter(this, R.layout.jnotice_adpter_item, null));
        }

        Notice notice = new Notice(0);
        try {
            JSONObject jsobj = new JSONObject(jsonData);

            String iconData = jsobj.optString("icondata");
            notice.setIcon("");
            if (TextUtils.isEmpty(iconData) == false) {
                notice.setIcon(iconData);
            }
            notice.setTitle(jsobj.optString("title"));
            notice.setContent(jsobj.optString("content"));
            notice.setTime("");
            notice.setLink("");
            NoticeManager.show(notice);
        } catch (JSONException e) {
            LogUtils.info("WebViewActivity", e.getMessage());
        }
    }

    /**
     * Empty titles and titles starting with "#" or a space hide the toolbar, so " Home" is hidden
     * while "Home " shows as "Home"; the visibility checks skip redundant changes.
     */
    protected void updateTitle(String title) {
        if (TextUtils.isEmpty(title) || title.startsWith("#") || title.startsWith(" ")) {
            if (toolbar.getVisibility() == View.VISIBLE) {
                toolbar.setVisibility(View.GONE);
            }
        } else {
            titleView.setText(title.trim());
            if (toolbar.getVisibility() == View.GONE) {
                toolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void showLoading() {
        // The message is set again because PAY_OK and PAY_ERROR reuse the same dialog with other
        // text.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("订单生成中，请稍后...");
        progressDialog.show();
    }

    protected void dismissLoadingDelayed() {
        // Scheduled on handler so it runs on the UI thread one second later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        }, 1000);
    }

    /**
     * Returns a query fragment that starts with "&" so it can be appended to an existing URL;
     * before any fix it contains latitude=0.0 and longitude=0.0.
     */
    public String createLocationParams() {
        String param = "&imei=" + DeviceInfo.getImei(this)
                + "&imsi=" + DeviceInfo.getImsi(this);
        param += ("&latitude=" + latitude + "&longitude=" + longitude);
        param += ("&jychn=" + AppInfo.getMetaData(this, "jychannelid"));
        return param;
    }

    /**
     * Raw AsyncTask run with a one-element String array naming the method, either "wxpay" or
     * "alipay".
     */
    class PayOrderTask extends AsyncTask {
        protected String requestPayOrder(String... params) {
            String response = null;
            // Empty params, an unknown method name or an exception in the bridge all return null,
            // which handleOrderResult treats as a failed order.
            if (params.length == 0) return response;
            try {
                if ("wxpay".equalsIgnoreCase(params[0])) {
                    response = wxPayBridge.requestWxpayOrder();
                } else if ("alipay".equalsIgnoreCase(params[0])) {
                    response = wxPayBridge.requestAlipayOrder();
                } else return response;
            } catch (Exception e) {
            }
            return response;
        }

        protected void handleOrderResult(String result) {
            super.onPostExecute(result);
            LogUtils.info("WebViewActivity", result);
            // Dismissal is scheduled before parsing, so the status message set below stays visible
            // for about a second.
            dismissLoadingDelayed();
            try {
                // 请求失败时 result 为 null，按生成失败处理
                final JSONObject order = new JSONObject(result == null ? "" : result);
                // A missing errcode also throws JSONException and is reported as failure.
                int errcode = order.getInt("errcode");
                if (errcode != 0) {
                    progressDialog.setMessage("订单生成失败");
                } else {
                    progressDialog.setMessage("订单生成,进行支付");

                    // Any other method value only sets the message and starts no payment.
                    if ("wxpay".equalsIgnoreCase(order.getString("method"))) {
                        try {
                            // All seven fields are required; if one is missing getString throws,
                            // the error is logged and no request is sent.
                            PayReq req = new PayReq();
                            req.appId = order.getString("appid");
                            req.partnerId = order.getString("partnerid");
                            req.prepayId = order.getString("prepayid");
                            req.packageValue = order.getString("package");
                            req.nonceStr = order.getString("noncestr");
                            req.timeStamp = order.getString("timestamp");
                            req.sign = order.getString("sign");
                            wxApi.sendReq(req);
                        } catch (Exception e) {
                            LogUtils.info("WebViewActivity", e.getMessage());
                        }
                    } else if ("alipay".equalsIgnoreCase(order.getString("method"))) {
                        // payV2 blocks until the payment ends, so it runs on a new thread and
                        // reports back only through handler.
                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    PayTask alipay = new PayTask(WebViewActivity.this);
                                    Map<String, String> result = alipay.payV2(order.getString("orderstr"), true);

                                    // Only a resultStatus of exactly "9000" counts as success;
                                    // every other value, including null, becomes PAY_ERROR.
                                    handler.sendEmptyMessage("9000".equals(result.get("resultStatus")) ? PAY_OK : PAY_ERROR);
                                    LogUtils.info("WebViewActivity", "ALIPAY: " + result.get("resultStatus"));
                                    LogUtils.info("WebViewActivity", "ALIPAY: " + result.get("memo"));
                                    LogUtils.info("WebViewActivity", "ALIPAY: " + result.get("result"));
                                } catch (Exception e1) {
                                    LogUtils.info("WebViewActivity", e1.getMessage());
                                }
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    }
                }
            } catch (JSONException e) {
                progressDialog.setMessage("订单生成失败");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because execute is always called with a String array, which the
            // Object varargs receives unchanged.
            return requestPayOrder((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleOrderResult((String) o);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setVisible(false);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Set here for all releases; on Lollipop and later it is cleared again below and replaced
        // with a coloured status bar.
        this.getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

        // requestFeature has to come before setContentView, or the platform throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_view);

        // 工具栏
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setVisibility(View.GONE);

        toolbarLayout = findViewById(R.id.toolbarLayout);
        titleView = findViewById(android.support.design.R.id.title);
        titleView.setText(getResources().getString(R.string.app_name));

        closeButton = findViewById(R.id.close);
        backButton = findViewById(R.id.back);
        forwardButton = findViewById(R.id.forward);
        moreButton = findViewById(R.id.more);
        moreButton.setVisibility(View.GONE);

        closeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // 取消透明状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置状态栏颜色
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.toolbarBackgroud));
        }
        // 初始化位置信息
        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Needs a network or GPS provider and either location permission; the network provider
            // is preferred, and updates come at most every 100 seconds (100 * 1000 ms) or 1000 m
            // of movement. Any exception is ignored and the coordinates stay 0.0.
            if (locationManager != null
                    && (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null
                    || locationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
                    && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                locationManager.requestLocationUpdates(locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null
                        ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER, 100 * 1000, 1000, this);
            }
        } catch (Exception e) {
        }

        PackageManager localPm = getPackageManager();
        boolean writeExternalStorage = localPm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", getPackageName()) == PackageManager.PERMISSION_GRANTED;
        boolean readPhoneState = localPm.checkPermission("android.permission.READ_PHONE_STATE", getPackageName()) == PackageManager.PERMISSION_GRANTED;
        // Storage permission is checked only from Marshmallow on, phone state on every release; if
        // either is missing, push initialisation waits for onRequestPermissionsResult.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !writeExternalStorage) || !readPhoneState) {
            // 如果没有读写权限或电话状态权限, 要重新请求权限
            requestStoragePermissions();
        } else {
            PushManager.getInstance().initialize(this.getApplicationContext(), null);
        }

        // The push intent service is registered whether or not initialisation was deferred.
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), CoreService.class);

        // 注册通知接收广播
        registerNoticeReceiver();

        // Runs last, after the receiver and location setup, since it creates the web view and
        // dialog that later callbacks need.
        initWebView();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending hide task so it cannot touch the page after it is destroyed.
        if (noticeReceiver != null) unregisterReceiver(noticeReceiver);
        handler.removeCallbacks(hideErrorTask);

        // removeUpdates requires a location permission, hence the same check used when
        // registering.
        if (locationManager != null
                && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationManager.removeUpdates(this);
        }
        if (webView != null) {
            // The page is blanked, its history cleared and loading stopped before the bridge is
            // removed and the view detached and destroyed.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.stopLoading();

            webView.removeJavascriptInterface("Wxpay");
            controlsLayout.removeView(webView);
            webView.destroy();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if ((System.currentTimeMillis() - lastBackTime) > 200) {
                if (System.currentTimeMillis() - lastBackTime < 3000) {
                    onBackPressed();
                } else {
                    lastBackTime = System.currentTimeMillis();
                    Toast.makeText(this, "再次按返回将退出.", Toast.LENGTH_SHORT).show();
                }
            }
            // Back is always consumed here, so the platform default never runs for it.
            return true;
        }
        // Any other key clears the recorded press, so the next back press starts over.
        lastBackTime = 0;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the fields change; extraParams built earlier keeps its old values, while
        // createLocationParams reads the new ones.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Pairs with setVisible(false) in onCreate.
        this.setVisible(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is not stored, so getIntent still returns the one the activity started
        // with.
        super.onNewIntent(intent);
        LogUtils.info("WebViewActivity", "===onNewIntent===");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.info("WebViewActivity", "onPause");
        MobclickAgent.onPageEnd("WebViewActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Android 6.0 以上版本，读写文件和获取IMEI需要运行时检查权限
        if (requestCode == 50) {
            // Both branches initialise the push SDK; a denial is only logged.
            if (grantResults.length == 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                PushManager.getInstance().initialize(this.getApplicationContext(), null);
            } else {
                LogUtils.error("WebViewActivity", "We highly recommend that you need to grant the special permissions before initializing the SDK, otherwise some functions will not work");
                PushManager.getInstance().initialize(this.getApplicationContext(), null);
            }
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Turned back on here because onStop turns JavaScript off.
        webView.getSettings().setJavaScriptEnabled(true);
        LogUtils.info("WebViewActivity", "onResume");
        MobclickAgent.onPageStart("WebViewActivity");
        MobclickAgent.onResume(this);

        JyApplication app = (JyApplication) getApplication();
        // The flag is cleared before sending PAY_OK, so one successful WeChat payment causes only
        // one reload.
        if (app.wxpaySucceeded == true) {
            app.wxpaySucceeded = false;
            handler.sendEmptyMessage(PAY_OK);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.getSettings().setJavaScriptEnabled(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The close button loads a fixed page instead of closing; the more button is hidden in
        // onCreate, so its branch runs only if it is shown again.
        if (id == R.id.close) {
            webView.loadUrl("https://app.dating.example/app/index.php?i=2&c=entry&rid=13&do=baoyue&m=jy_ppp");

        } else if (id == R.id.back) {
            webView.goBack();
        } else if (id == R.id.forward) {
            webView.goForward();

        } else if (id == R.id.more) {
            webView.loadUrl("https://app.dating.example/app/index.php?i=2&c=entry&rid=13&do=match&m=jy_ppp");
        }
    }
}
