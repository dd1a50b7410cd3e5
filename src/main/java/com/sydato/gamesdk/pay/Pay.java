/*
 * Runs one in-game payment. It loads the payment providers named in the entry config, picks the
 * first one whose paycodes cover the requested fee, and runs it on the calling Activity. If that
 * provider needs a network and none is up, it turns Wi-Fi on, tries mobile data after 20 seconds,
 * and resumes the payment on a CONNECTED network event. Each provider result is given an errno,
 * may be posted back to the server, is shown as a toast and is handed to the caller's callback on
 * the UI thread. A radio this class turned on is turned off again once nothing is processing and
 * no postback is waiting.
 */
package com.sydato.gamesdk.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.Toast;

import com.sydato.gamesdk.Entry;
import com.sydato.gamesdk.Request;
import com.sydato.gamesdk.Response;
import com.sydato.gamesdk.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Pay implements Entry.Component, Entry.EventObserver, Request.Callback, Provider.OnResult {

	public static final String TAG = "pay";
	
	public static final String KEY_PAYCODES= "paycodes";
	public static final String KEY_PAYCODE_ID = "id";
	public static final String KEY_PAYCODE_NAME = "name";
	public static final String KEY_PAYCODE_KEY = "key";
	public static final String KEY_FEE = "fee";
	public static final String KEY_TRADE_NO = "trade_no";
	
	/**
	 * Codes kept in mNetworkOpened to record which radio this class turned on, so closeNetwork
	 * knows which one to switch off; NONE means it turned on nothing.
	 */
	private static final int WIFI = 0;
	private static final int MOBILE = 1;
	private static final int NONE = -1;
	
	private int mNetworkOpened = NONE;
	/**
	 * True from onPay until the current provider reports a result; while it is true,
	 * closeNetworkIf leaves the radio on.
	 */
	private boolean mProcessing;
	private Activity mPayActivity;
	private Intent mIntent;
	private Handler mTimeoutHandler;
	private ProgressDialog mProgDlg;
	private Provider mProvider;
	
	protected ArrayList<Provider> mProviders;
	protected Entry mEntry;
	
	/**
	 * Set while a payment waits for the network; onReceive starts the payment only while it is
	 * set, and the timeouts clear it when they give up.
	 */
	private boolean mWaitPay;
	/**
	 * Postbacks sent but not yet answered: raised in postbackIf and lowered in onResponse or
	 * onRequestError. The network stays open until it is back to 0.
	 */
	private int mPostbackCount;
	/**
	 * Wraps the callback given to exec, so results reach the caller on the UI thread whatever
	 * thread the provider reports from. Each exec replaces it.
	 */
	private Entry.Callback mEntryCall;
	
	public Pay(){
		
	}
	
	/**
	 * Looks up the provider's name inside the config's "providers" object and returns null when
	 * either is missing; Provider.getAssetConfig turns that null into an empty object.
	 */
	public JSONObject getProviderConfig(String name){
		JSONObject j= mEntry.getConfig().optJSONObject("providers");
		if(j==null){
			j = new JSONObject();
		}
		JSONObject asset = j.optJSONObject(name);
		return asset;
	}
	
	/**
	 * 获取支付提供者并加入待选列表
	 */
	protected void addAvaliable() {
		// Each call replaces the list. "provider_entries" holds class names split on commas, and
		// each class needs a public constructor that takes Pay. A class that fails to load or
		// construct is logged and skipped, and only providers whose avaliable returns true are
		// kept, in config order; that order sets priority in moveToNextProvider.
		mProviders = new ArrayList<Provider>(1);
		String procls = mEntry.getConfig().optString("provider_entries");
		String[] classNames = procls.split(",");
		for(int i=0;i<classNames.length;i++){
			try {
				@SuppressWarnings("unchecked")
				Class<Provider> cls = (Class<Provider>) Class.forName(classNames[i]);
				Constructor<Provider> constructor = cls.getConstructor(Pay.class);
				Provider provider = constructor.newInstance(this);
				if(provider.avaliable(this)){
					mProviders.add(provider);	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	protected void initProvidersWhenActivityReady(){
		int len = mProviders.size();
		for(int k=0;k<len;k++){
			mProviders.get(k).initOnActivityReady();
		}
	}
	
	protected void initProvidersWhenApplicationCreate(){
		int len = mProviders.size();
		for(int k=0;k<len;k++){
			mProviders.get(k).initOnApplicationCreate();
		}
	}
	
	@Override
	public void onApplicationConnected(Entry entry) {
		mEntry = entry;
		entry.on("NETWORK_STATE_CHANGED", this);
		addAvaliable();
		initProvidersWhenApplicationCreate();
	}

	@Override
	public void onActivityConnected(Entry entry) {
		// If the application hook never ran, the entry and list are set up here, but the
		// providers' app-level init is not run on this path.
		if(mEntry==null){
			mEntry = entry;
			mEntry.on("NETWORK_STATE_CHANGED", this);
			addAvaliable();
		}
		initProvidersWhenActivityReady();
	}
	
	/**
	 * 获取支付充值时请求的计费点
	 * @return
	 */
	public float getFee(){
		// Reads "fee" from the pay intent as text, so a float, int or string extra all parse; a
		// missing key gives 0. exec must have stored the intent first.
		if(mIntent.getExtras().containsKey(KEY_FEE)){
			return Float.parseFloat(mIntent.getExtras().get(KEY_FEE).toString());
		}
		return 0;
	}
	
	/**
	 * 获取本次支付的绑定支付意图包
	 * @return
	 */
	public Intent getIntent(){
		return mIntent;
	}
	
	/**
	 * 获取本次支付的发起Activity实例
	 * @return
	 */
	public Activity getPayActivity(){
		return mPayActivity;
	}


	/**
	 * 根据配置找出本次要用的支付提供者
	 * @return
	 */
	protected Provider matcher(){
		this.getFee();
		int len = this.mProviders.size();
		// Returns the first provider that supports the fee without making it current.
		// Provider.support throws when the intent gives neither a matching key nor a nonzero fee,
		// so this can end in an exception instead of null.
		for(int k=0;k<len;k++){
			Provider test = this.mProviders.get(k);
			if(test.support())
				return test;
		}
		return null;
	}
	
	/**
	 * 设置支付提供者
	 * @param provider
	 */
	protected void setProvider(Provider provider){
		this.mProvider = provider;
	}
	
	/**
	 * 当支付提供者列表载入完成时调用
	 */
	protected void onProviderListLoad(){
		// Used by exec when no connect hook has built the list yet: builds it and runs the
		// activity-level init.
		this.addAvaliable();
		this.initProvidersWhenActivityReady();
	}
	
	/**
	 * 在提供者列表中找出第一个支持当前计费点的提供者并设为当前提供者，找到则返回true,否则返回false
	 * @return
	 */
	protected boolean moveToNextProvider(){
		this.getFee();
		int len = this.mProviders.size();
		// Always scans from the start, so the first supporting provider in config order becomes
		// current.
		for(int k=0;k<len;k++){
			Provider test = this.mProviders.get(k);
			if(test.support()){
				this.setProvider(test);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void exec(Context c, Intent i, Entry.Callback call) {
		// Providers show dialogs and toasts on this Activity, so a plain Context is refused.
		if(!(c instanceof Activity)){
			throw new RuntimeException("请传入一个Activity实例作为Context参数.");
		}
		
		if(this.mProviders==null){
			this.onProviderListLoad();
		}
		
		final Entry.Callback cb = call;
		mEntryCall = new Entry.Callback() {
			@Override
			public void onFinish(final JSONObject data) {
				Util.runInUIThread(new Runnable() {
					
					@Override
					public void run() {
						cb.onFinish(data);
					}
				});
				
			}
		};
		
		this.mIntent = i;
		this.mPayActivity = (Activity) c;
		
		//找出匹配的Provider
		boolean rt = this.moveToNextProvider();
		if(rt){
			onPay();
			return;
		}else{
			rt = this.moveToNextProvider();
			if(rt){
				onPay();
				return;
			}else{
				// No provider fits the fee: the caller gets errno 1 straight away, on the calling
				// thread, and network state is not touched.
				JSONObject r = new JSONObject();
				try {
					r.put("errno", 1);
					r.put("msg", "不支持当前运营商支付");
				} catch (Exception e) {
				}
				call.onFinish(r);
			}
		}
	}
	
	/**
	 * 支付提供者找到，准备支付
	 */
	protected void onPay(){
		// Marks a payment as in progress. If the provider needs a network and the entry reports
		// none, the payment is deferred with mWaitPay and openNetwork, and onReceive makes the pay
		// call later.
		this.mProcessing = true;
		if(this.mProvider.isNetworkRequired()
				&& !this.mEntry.isNetworkAvaliable()){
			this.mWaitPay = true;
			openNetwork();
		}else{
			this.mProvider.pay(this);
		}
	}

	public Entry getEntry(){
		return this.mEntry;
	}
	
	/**
	 * 支付调用的结果
	 * @param provider
	 * @param result
	 */
	public void notifyPayResult(Provider provider,JSONObject result){
		// A missing errno counts as -1, a cancel. Values other than -1, 0 and 1 show no toast but
		// are still passed on.
		int errno = result.optInt("errno", -1);
		switch(errno){
		case -1:
			Toast.makeText(this.mPayActivity, "用户取消！", Toast.LENGTH_LONG).show();
		break;
		case 0:
			Toast.makeText(this.mPayActivity, "支付成功！", Toast.LENGTH_LONG).show();
		break;
		case 1:
			Toast.makeText(this.mPayActivity, "支付失败：" + result.optString("msg"), Toast.LENGTH_LONG).show();
		break;
		}
		// Only a result from the current provider ends processing; a late result from another
		// provider is still passed on but leaves mProcessing as it is.
		if(provider==this.mProvider){
			this.mProcessing = false;
		}
		this.closeNetworkIf();
		this.mEntryCall.onFinish(result);
	}

	private void closeNetworkIf() {
		if(!this.mProcessing){
			// Closes only a radio this class opened, and only once every postback has been
			// answered.
			if(mNetworkOpened!=NONE&&mPostbackCount==0){
				this.closeNetwork();
			}
		}		
	}

	protected void postbackIf(Provider provider,int errno,JSONObject result){
		// Posts the trade body, the errno as text and any msg to "notify/" plus the provider name.
		// With no network the postback is skipped and not counted; the count is raised before send
		// so a reply always lowers a count that was raised first.
		if(provider.postbackRequired()
			&& this.mEntry.isNetworkAvaliable()){
			HashMap<String,String> m = new HashMap<String, String>(1);
			m.put("data",provider.getTradeBody());
			m.put("errno",errno+"");
			if(result!=null && result.has("msg")){
				m.put("msg", result.optString("msg"));
			}
			this.mPostbackCount++;
			Request.rpcPost(Pay.TAG, "notify/" + provider.getName(), this,m).send(null);
		}
	}
	
	@Override
	public void onSuccess(Provider provider,JSONObject result) {
		try {
			result.put("errno", 0);
		} catch (JSONException e) {
		}
		// The postback comes before notifyPayResult so that mPostbackCount is already raised when
		// notifyPayResult checks whether to close the network.
		this.postbackIf(provider, 0,result);
		this.notifyPayResult(provider,result);
	}

	@Override
	public void onCancel(Provider provider,JSONObject result) {
		try {
			result.put("errno", -1);
		} catch (JSONException e) {
			
		}
		// Provider is null when a network timeout cancels; with no trade there is nothing to post
		// back.
		if(provider!=null){
			this.postbackIf(provider,-1,result);
		}
		this.notifyPayResult(provider,result);
	}

	@Override
	public void onFailed(Provider provider,String msg,JSONObject result) {
		try {
			result.put("msg", msg);
			result.put("errno", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.postbackIf(provider, 1,result);
		this.notifyPayResult(provider,result);
	}

	@Override
	public void onUnknown(Provider provider,JSONObject result) {
		try {
			// An unknown outcome reaches the caller as errno 1 with a fixed message, and no
			// postback is sent.
			result.put("errno", 1);
			result.put("msg","抱歉！充值结果未知，若已扣费，请联系客服。");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.notifyPayResult(provider,result);
	}

	@Override
	public void onReceive(String action, Object sender, Object data) {
		// Resumes a deferred payment: removes the pending timeout so it cannot cancel the payment
		// later, dismisses the progress dialog and calls pay on the provider chosen in exec.
		if("NETWORK_STATE_CHANGED"==action){
			// Only a CONNECTED payload resumes a waiting payment.
			if(data.equals(Entry.CONNECTED)){
				if(this.mWaitPay){
					if(this.mTimeoutHandler!=null){
						this.mTimeoutHandler.removeMessages(0);
						this.mTimeoutHandler = null;
					}
					mProgDlg.dismiss();
					this.mWaitPay = false;
					this.mProvider.pay(this);
				}
			}
		}
	}
	
	private void openNetwork(){
		 // The dialog cannot be cancelled and stays until a connect or a give-up. Wi-Fi goes
		 // first; after 20000 ms with no CONNECTED event, Wi-Fi is turned off and mobile data is
		 // tried. If that call fails, or 30000 ms more pass, the payment is cancelled and the user
		 // is asked to turn on the network.
		 mProgDlg = ProgressDialog.show(mPayActivity, null, "正在加载，请稍候..",true,false);
		
		//优先开启wifi
		this.mNetworkOpened = WIFI;
		Context c = this.mEntry.getApplicationContext();
		
		WifiManager wm = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		
		this.mTimeoutHandler = Util.setTimeout(c,20*1000, new Util.OnTimeout(){
			public void onTimeout(){
				// Turns Wi-Fi off because mNetworkOpened is still WIFI here; it is set to MOBILE
				// afterwards so a later closeNetwork turns mobile data off.
				Pay.this.closeNetwork();
				//尝试开启移动网络
				Pay.this.mNetworkOpened = MOBILE;
				
				boolean done = Pay.this.setMobileNetwork(true);
				if(!done){
					Pay.this.mNetworkOpened = NONE;
					Pay.this.mWaitPay = false;
					Pay.this.mProgDlg.dismiss();
					onCancel(null,new JSONObject());
					Util.showNetworkUnavaliableDialog(Pay.this.mPayActivity,"抱歉，支付需要网络连接，请开启网络后重试.");
				}else{
					Pay.this.mTimeoutHandler = Util.setTimeout(mEntry.getApplicationContext(), 30*1000, 
						new Util.OnTimeout(){
						@Override
						public void onTimeout() {
							Pay.this.mNetworkOpened = NONE;
							Pay.this.mWaitPay = false;
							Pay.this.mProgDlg.dismiss();
							onCancel(null,new JSONObject());
							Util.showNetworkUnavaliableDialog(Pay.this.mPayActivity,"抱歉，支付需要网络连接，请开启网络后重试.");
						}		
					});
				}
			}		
		});
	}
	
	private void closeNetwork(){
		// Any value other than WIFI takes the mobile-data path; the state then goes to NONE so the
		// same radio is not switched twice.
		if(mNetworkOpened==WIFI){
			Context c = this.mEntry.getApplicationContext();
			
			WifiManager wm = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
			wm.setWifiEnabled(false);
		}else{
			//关闭移动网络
			this.setMobileNetwork(false);
		}
		this.mNetworkOpened = NONE;
	}

	private boolean setMobileNetwork(boolean enabled) {
		// Reaches the ConnectivityManager's hidden "mService" field by reflection and calls its
		// setMobileDataEnabled. Any exception, such as a missing member or a refused call, gives
		// false and is not rethrown.
		boolean success = true;
		ConnectivityManager conMgr =  (ConnectivityManager)this.mEntry.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		Field iConMgrField;
		try {
			iConMgrField = Class.forName(conMgr.getClass().getName()).getDeclaredField("mService");
			iConMgrField.setAccessible(true);
			Object iConMgr = iConMgrField.get(conMgr);
			Class<?> iConMgrClass = Class.forName(iConMgr.getClass().getName());
			Method setMobileDataEnabledMethod = iConMgrClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConMgr, enabled);
		} catch (Exception e) {
			success  = false;
		}
		return success;
	}

	@Override
	public void onRequestOpen(Request req) {
		
	}

	@Override
	public void onResponse(Response response) {
		// Each reply, success or error, lowers the count and tries the close again.
		this.mPostbackCount--;
		this.closeNetworkIf();
		response.cycle();
	}

	@Override
	public void onRequestError(Exception ex) {
		this.mPostbackCount--;
		this.closeNetworkIf();
	}

	@Override
	public void onExit() {
		// Lifecycle calls go to every provider and rely on the list having been built by a connect
		// hook or by exec.
		int len = this.mProviders.size();
		for(int k =0;k<len;k++){
			mProviders.get(k).exit();
		}
	}

	@Override
	public boolean tryExit(Activity ui) {
		int len = this.mProviders.size();
		for(int k =0;k<len;k++){
			if(this.mProviders.get(k).tryExit(ui)){
				return true;
			}
		}
		return false;
	}

	@Override
	public String getConfig(String key) {
		// The first non-null value wins. The base Provider.getConfig uses optString, which gives
		// "" rather than null for a missing key, so unless a subclass overrides it the first
		// provider's answer is used.
		int len = this.mProviders.size();
		for(int k =0;k<len;k++){
			String val = this.mProviders.get(k).getConfig(key);
			if(val!=null){
				return val;
			}
		}
		return null;
	}

	@Override
	public void onPause(Activity activity) {
		int len = this.mProviders.size();
		for(int k =0;k<len;k++){
			mProviders.get(k).onPause(activity);
		}
	}

	@Override
	public void onResume(Activity activity) {
		int len = this.mProviders.size();
		for(int k =0;k<len;k++){
			mProviders.get(k).onResume(activity);
		}
	}

}
