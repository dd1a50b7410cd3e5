// Stand-in for China Telecom's exit prompt SDK (cn.play.dserv): the prompt's answer.
package cn.play.dserv;

public interface ExitCallBack {
	void exit();

	void cancel();
}
