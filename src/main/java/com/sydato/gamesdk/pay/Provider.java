/*
 * Base class for one payment channel. It picks the paycode from the intent extras held by Pay, by
 * "key" first and otherwise by a nonzero "fee", and from that paycode derives the total fee, trade
 * number, subject and result objects. pay stores the OnResult callback, may show a confirm dialog,
 * then calls the subclass's doPay. The subclass reports through the final onSuccess, onCancel,
 * onFailed or onUnknown helpers, which build the result with fillResult and pass it on. Some
 * getters write generated defaults back into the intent so later calls see the same values.
 */
package com.sydato.gamesdk.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.sydato.gamesdk.Entry;
import com.sydato.gamesdk.User;
import com.sydato.gamesdk.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Provider {
	
	protected Pay mPayComponent;
	/**
	 * These codes go to fillResult, which builds the same object for each one; the errno in a
	 * result is added later by Pay's OnResult methods.
	 */
	protected final static int RESULT_SUCCESS = 0;
	protected final static int RESULT_FAIL = 1;
	protected final static int RESULT_UNKNOWN = 2;
	protected final static int RESULT_CANCEL = 3;
	
	/**
	 * Set by pay, so the result helpers work only after pay has run.
	 */
	private OnResult mCallback;
	
	public Provider(Pay component){
		this.mPayComponent = component;
	}
	
	/**
	 * 支付的回调接口
	 *
	 */
	public interface OnResult{
		public void onSuccess(Provider provider,JSONObject result);
		public void onFailed(Provider provider,String msg,JSONObject result);
		public void onUnknown(Provider provider,JSONObject result);
		public void onCancel(Provider provider,JSONObject result);
	}
	
	/**
	 * 用户付款成功
	 */
	protected final void onSuccess(){
		this.mCallback.onSuccess(this,fillResult(RESULT_SUCCESS));
	}
	
	/**
	 * 用户没点确定购买
	 */
	protected final void onCancel(){
		this.mCallback.onCancel(this,fillResult(RESULT_CANCEL));
	}
	
	/**
	 * 支付失败
	 * @param msg
	 */
	protected final void onFailed(String msg){
		JSONObject j = fillResult(RESULT_FAIL);
		try {
			// The message goes both into the result and into the separate msg argument, and Pay's
			// onFailed writes it again.
			j.put("msg",msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.mCallback.onFailed(this,msg,j);
	}
	
	/**
	 * 支付结果未知
	 */
	protected final void onUnknown(){
		this.mCallback.onUnknown(this,fillResult(RESULT_UNKNOWN));
	}

	protected Pay getPayComponent(){
		return this.mPayComponent;
	}
	
	/**
	 * 获取会话中提交的用户充值参数扩展包
	 * @return
	 */
	protected Bundle getExtra(){
		return this.getPayComponent().getIntent().getExtras();
	}
	
	protected Entry getEntry(){
		return this.getPayComponent().getEntry();
	}
	
	protected Activity getActivity(){
		return this.getPayComponent().getPayActivity();
	}
	
	protected Activity getInitActivity(){
		return this.getEntry().getInitActivity();
	}
	
	/**
	 * getTradeNo and getSubject may create and store defaults here. getTotalFee may throw a
	 * RuntimeException, which this JSONException catch does not stop.
	 */
	protected JSONObject fillResult(int code){
		JSONObject rt = new JSONObject();
		try {
			rt.put("provider", this.getName());
			rt.put("trade_no",this.getTradeNo());
			String s = this.getSubject();
			if(Util.isNotEmpty(s)){
				rt.put("subject", this.getSubject());
			}
			if(Util.isNotEmpty(this.getBody())){
				rt.put("body", this.getBody());
			}
			rt.put("fee", this.getTotalFee());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rt;
	}
	
	protected JSONObject findPaycode(){
		JSONObject pc = null;
		// Example: extra key "gold" matches paycode {"key":"gold","fee":"6"}, so the fee extra is
		// overwritten with 6.0 and Pay.getFee agrees; a "*" fee keeps the caller's fee. With no
		// key match it falls back to the fee, and a missing fee, a zero fee or no matching paycode
		// throws, so null is never returned.
		if(this.getExtra().containsKey(Pay.KEY_PAYCODE_KEY)){
			pc = this.findPaycode(this.getExtra().getString(Pay.KEY_PAYCODE_KEY));
			if(pc!=null){
				if(pc.has("fee")){
					String sf = pc.optString("fee");
					if(!"*".equals(sf)){
						this.getPayComponent().getIntent().putExtra(Pay.KEY_FEE, Float.parseFloat(sf));
					}
				}
			}
		}
		if(pc==null){
			float fee = 0f;
			if(this.getExtra().containsKey(Pay.KEY_FEE)){
				fee = Float.parseFloat(this.getExtra().get(Pay.KEY_FEE).toString());
			}
			if(fee!=0){
				pc = this.findPaycode(fee);
			}else{
				throw new RuntimeException("计费点未定义!");
			}
		}
		if(pc==null){
			throw new RuntimeException("计费点未定义!");
		}
		return pc;
	}
	
	/**
	 * 根据费用配置寻找相关的支付码
	 * @param fee
	 * @return
	 */
	private JSONObject findPaycode(float fee){
		JSONArray arr = this.getPaycodes();
		if(arr!=null){
			for(int i=0;i<arr.length();i++){
				JSONObject c = arr.optJSONObject(i);
				
				String sf = c.optString("fee");
				// "*" matches any fee, and the first match in array order wins; "6" matches a fee
				// of 6.0f. An entry with no "fee" gives "", which parseFloat rejects with a
				// NumberFormatException.
				if("*".equals(sf) || Float.parseFloat(sf)==fee){
					return c;
				}
			}
		}
		return null;
	}
	
	private JSONObject findPaycode(String key){
		JSONArray arr = this.getPaycodes();
		if(arr!=null){
			for(int i=0;i<arr.length();i++){
				JSONObject c = arr.optJSONObject(i);
				String sf = c.optString("key");
				// Exact match; the first entry with an equal "key" wins.
				if(key.equals(sf)){
					return c;
				}
			}
		}
		return null;
	}
	
	protected JSONObject getAssetConfig(){
		JSONObject j = mPayComponent.getProviderConfig(this.getName());
		if(j==null){
			j = new JSONObject();
		}
		return j;
	}
	
	/**
	 * 获取配置文件Provider asset配置中的paycodes数组
	 * @return
	 */
	public JSONArray getPaycodes(){
		JSONArray paycodes= this.getAssetConfig().optJSONArray("paycodes");
		return paycodes;
	}
	
	/**
	 * 获取交易号，若无则以提供者名称、当前时间和随机数生成
	 * @return
	 */
	public String getTradeNo(){
		// The generated number is the provider name, then the time as yyyyMMddHHmmss, then a
		// random 0 to 999 with no padding. It is stored back so every later call in this payment
		// gets the same number.
		String no = this.getExtra().getString("trade_no");
		if(no==null){
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = new Date();
			no=format.format(date);
			Random r = new Random();
			no+=r.nextInt(1000);
			no = this.getName()+no;
			this.getPayComponent().getIntent().putExtra("trade_no",no);
		}
		return no;
	}
	
	/**
	 * 获取商品名称，若无则以程序名称代替
	 * @return
	 */
	public String getSubject(){
		// Defaults to the app's label and stores it back in the intent.
		String n = this.getExtra().getString("subject");
		if(n==null){
			Context appc = this.getEntry().getApplicationContext();
			n=appc.getApplicationInfo().loadLabel(appc.getPackageManager()).toString();
			this.getPayComponent().getIntent().putExtra("subject", n);
		}
		return n;
	}
	
	/**
	 * 获取商品信息
	 * @return
	 */
	public String getBody(){
		return this.getExtra().getString("body");
	}
	
	/**
	 * 该支付提供者在当前配置下是否可用
	 * @return
	 */
	public abstract boolean avaliable(Pay caller);
	
	/**
	 * 是否支持在指定计费点支付
	 */
	public boolean support(){
		// findPaycode throws instead of returning null, so this returns true or throws.
		JSONObject paycode = this.findPaycode();
		return paycode!=null;
	}
	
	/**
	 * 获取支付交易体的JSON字符串
	 * @return
	 */
	public String getTradeBody(){
		JSONObject js = new JSONObject();
		try {
			this.getTradeBody(js);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return js.toString();
	}
	
	/**
	 * 填充支付交易体
	 * @param js
	 * @throws JSONException
	 */
	protected void getTradeBody(JSONObject js) throws JSONException{	
		// Short keys: t is the track id, i the IMEI (only if not empty), p the package name and f
		// the total fee, plus body and trade_id. Needs a component registered as "User".
		js.put("t", this.getEntry().getTrackId());
		User u = (User) this.getEntry().getComponent("User");
		String imei = u.getIMEI();
		if(Util.isNotEmpty(imei)){
			js.put("i",imei);
		}
		String pkn = this.getEntry().getApplicationContext().getPackageName();
		js.put("p",pkn);
		
		String body = this.getBody();
		if(Util.isNotEmpty(body)){
			js.put("body", this.getBody());
		}
		js.put("f",this.getTotalFee());
		js.put("trade_id", this.getTradeNo());
	}
	
	/**
	 * 获取总的费用
	 * @return
	 */
	public float getTotalFee(){
		// A fixed paycode fee wins: "6" gives 6.0. "*" means the caller's fee extra, which must be
		// nonzero. A paycode with no fee gives "0" and so returns 0.
		String feeinpc = this.findPaycode().optString("fee","0");
		float f;
		if("*".equals(feeinpc)){
			f=0;
			if(this.getExtra().containsKey(Pay.KEY_FEE)){
				f = Float.parseFloat(this.getExtra().get(Pay.KEY_FEE).toString());
			}
			if(f==0){
				throw new RuntimeException("计费点未定义!");
			}
		}else{
			f = Float.parseFloat(feeinpc);
		}
		return f;
	}
	
	/**
	 * 支付接点名称
	 * @return
	 */
	public abstract String getName();

	/**
	 * 调用支付，计费点配置要求确认时先弹出确认框
	 * @param callback 支付结果回调
	 */
	public final void pay(final OnResult callback){
		// The callback is stored first so a result reported from doPay, even synchronously,
		// reaches it. Fee and paycode are worked out before any dialog, so an undefined fee throws
		// here.
		this.mCallback = callback;
		final JSONObject pc = this.findPaycode();
		
		final float fee = this.getTotalFee();
		
		// With "confirm" set, the dialog shows the "name" extra as caption, the fee as price, an
		// amount of 1 and the asset's "phone"; cancel reports onCancel and confirm runs doPay.
		boolean flag = pc.optBoolean("confirm", false);
		if(flag){
			String phone = this.getAssetConfig().optString("phone");
			HashMap<String,Object> m = new HashMap<String, Object>();
			m.put("caption",this.getExtra().getString("name"));
			m.put("price", fee);
			m.put("amount",1);
			m.put("phone",phone);
			ConfirmDlg.showPay(getActivity(),m,new ConfirmDlg.PayCallback() {
				
				@Override
				public void onPay() {
					doPay(fee, pc);
				}

				@Override
				public void onCanel() {
					onCancel();
				}
			});
		}else{
			doPay(fee,pc);
		}
	}
	
	protected abstract void doPay(float fee,JSONObject paycode);
	
	
	/**
	 * 是否要将结果提交给服务端验证
	 * @return
	 */
	protected abstract boolean postbackRequired();
	
	public abstract boolean isNetworkRequired();

	
	/**
	 * Pay calls these once the provider list is built; subclasses override onActivityInit and
	 * onAppInit.
	 */
	public void initOnActivityReady(){
		this.onActivityInit();
	}
	
	public void initOnApplicationCreate(){
		this.onAppInit();
	}
	
	protected void onActivityInit(){
	
	}
	
	protected void onAppInit(){

	}
	/**
	 * 组件退出时调用
	 */
	public void exit(){
		this.onExit();
	}
	
	public boolean tryExit(Activity ui){
		return false;
	}
	
	/**
	 * 获取配置列表
	 * @param key
	 * @return
	 */
	public String getConfig(String key){
		// optString gives "" for a missing key, never null.
		return this.getAssetConfig().optString(key);
	}
	
	public void onPause(Activity ui){
		
	}
	
	public void onResume(Activity ui){
		
	}

	protected void onExit(){
		
	}
}
