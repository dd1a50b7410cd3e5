// Stand-in for China Telecom's Egame pay SDK (cn.egame.terminal.paysdk): a payment's answer.
package cn.egame.terminal.paysdk;

import java.util.Map;

public interface EgamePayListener {
	void paySuccess(Map params);

	void payFailed(Map params, int errorInt);

	void payCancel(Map params);
}
