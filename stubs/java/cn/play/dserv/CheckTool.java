// Stand-in for China Telecom's exit prompt SDK (cn.play.dserv), which no registry serves: a plain
// dialog with 确定 and 取消.
package cn.play.dserv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CheckTool {
	public static void exit(Context context, final ExitCallBack callback) {
		new AlertDialog.Builder(context).setMessage("退出游戏？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.exit();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.cancel();
					}
				}).show();
	}
}
