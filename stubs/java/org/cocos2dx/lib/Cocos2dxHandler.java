// Stand-in for Cocos2d-x's Java side (org.cocos2dx.lib): only the dialog message type is used.
package org.cocos2dx.lib;

public class Cocos2dxHandler {
	public static class DialogMessage {
	}
}
