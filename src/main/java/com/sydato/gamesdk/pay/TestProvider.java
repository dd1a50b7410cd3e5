/*
 * Test channel that needs a network and sends no postback. Its outcome comes from the config value
 * "provider_test_type": 0 or missing succeeds, -1 cancels, and any other value fails with the
 * message "1".
 */
package com.sydato.gamesdk.pay;

import org.json.JSONObject;

/**
 * 测试支付提供者(支付结果由配置项provider_test_type决定)
 *
 */
public class TestProvider extends Provider{

	public TestProvider(Pay component) {
		super(component);
	}

	@Override
	public boolean avaliable(Pay e){
		return true;
	}

	@Override
	protected boolean postbackRequired() {
		return false;
	}

	@Override
	protected void doPay(float fee,JSONObject paycode) {
		int errno = this.getEntry().getConfig().optInt("provider_test_type");
		if(errno == RESULT_SUCCESS){
			this.onSuccess();
		}else if(errno == -1){
			this.onCancel();
		}else{
			this.onFailed("1");
		}
	}

	@Override
	public String getName() {
		return "test";
	}

	@Override
	public boolean isNetworkRequired() {
		return true;
	}

}
