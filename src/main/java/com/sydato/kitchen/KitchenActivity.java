/*
 * Hosts the Cocos2d-x game, loads its native library, and connects static calls from the game to
 * Android-side services: payment through the Entry "pay" component, TalkingData analytics, KTPlay
 * leaderboard, login and community, a more-games link and the exit prompt. Each static entry point
 * only builds a Message and posts it to m_handler, so the SDK and UI work runs on the thread that
 * ran onCreate. onCreate therefore has to run before any of them: it starts KTPlay, TalkingData
 * and Entry, pushes Entry config values into native code and creates the handler. Results go back
 * to the game through native methods such as nativeSmsOK and nativeShowRank.
 */
package com.sydato.kitchen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.sydato.gamesdk.Entry;
import com.sydato.gamesdk.Util;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

public class KitchenActivity extends Cocos2dxActivity {
    static {
        // Runs when the class is loaded, so the native methods declared at the end are bound
        // before any of them is called.
        System.loadLibrary("cocos2dcpp");
    }

    /**
     * Values for Message.what; each static entry point posts one of them and the handler in
     * onCreate switches on it.
     */
    private static final int DL_PAY = 1;//斗乐 计费

    private static final int TD_BUYITEM = 2;//talkingData 跟踪玩家购买道具
    private static final int TD_USEITEM = 3;//talkingData 跟踪玩家使用道具

    private static final int TD_BEGINMISSION =4;//talkingData 跟踪玩家开始关卡
    private static final  int TD_COMPLETEMISSION =5;//talkingData 跟踪玩家完成关卡
    private static final int TD_FAILMISSION = 6;//talkingData 跟踪玩家关卡失败

    private static final int KT_RANK = 7;//KTmanager 排行榜

    private static final int Dl_OPENURL = 11;//斗乐 跳转更多游戏

    private static final int Dl_QUITGAME = 12;//退出游戏

    private static final int KT_COMMUNTY = 13;//kt 社区

    private static final int KT_LOGIN = 14;//kt 登录

    private static final int Dl_INVALIDGAME = 15;//无效游戏


    private static Activity m_activity = null;
    /**
     * Created in onCreate; a static entry point called before that would throw a
     * NullPointerException when it sends.
     */
    private static Handler m_handler = null;

    /**
     * Set from nativeValidGame in onCreate; in the pay flow it only decides whether TalkingData
     * gets the charge request.
     */
    private static boolean validGame = false;//是否为有效（正版）游戏

    //TalkingData
    TDGAAccount mAccount = null;

    /**
     * Maps an item ID to the code given to the pay component, e.g. 100869 gives 3 for 100867 and 5
     * for 100869, and any unlisted ID gives 0.
     */
    private int getPayCodeByItemID(int iItemID) {
        int iPayCode = 0;
        switch (iItemID) {
            case 100867://金币 20 2
                iPayCode = 3;
                break;
            case 100868://金币 80 7
                iPayCode = 4;
                break;
            case 100869://金币 190 15
                iPayCode = 5;
                break;
            case 100870://优惠礼包 10
                iPayCode = 1;
                break;
            case 100871://优惠礼包 19
                iPayCode = 2;
                break;
        }

        return iPayCode;
    }

    /**
     * Gives the amount passed both to the pay component and to TalkingData (with currency "CNY");
     * 100868 gives 7.0, and an unlisted ID gives 0.0.
     */
    private float getPayFeesByItemID(int iItemID) {
        float fFees = 0.0f;
        switch (iItemID) {
            case 100867://金币 20 2
                fFees = 2;
                break;
            case 100868://金币 80 7
                fFees = 7;
                break;
            case 100869://金币 190 15
                fFees = 15;
                break;
            case 100870://优惠礼包 10
                fFees = 10;
                break;
            case 100871://优惠礼包 19
                fFees = 19;
                break;
        }

        return fFees;
    }

    //计费点名字

    private static String getItemNameByItemID(int iItemID) {
        // An unlisted ID gives an empty name; 100870 and 100871 share a name, which is why every
        // sender also puts the ID itself in arg1.
        String ItemName = "";
        switch (iItemID) {
            case 100867:
                ItemName = "金币20";
                break;
            case 100868:
                ItemName = "金币80";
                break;
            case 100869:
                ItemName = "金币190";
                break;
            case 100870:
                ItemName = "优惠礼包";
                break;
            case 100871:
                ItemName = "优惠礼包";
                break;
        }
        return ItemName;
    }

    /**
     * The item name goes in obj and the ID in arg1, because the handler needs the ID to look up
     * the pay code and the fee.
     */
    public static void payDouLe(int iItemID) {
        Message msg = new Message();
        msg.what = DL_PAY;
        msg.obj = getItemNameByItemID(iItemID);
        msg.arg1 = iItemID;
        m_handler.sendMessage(msg);
    }


    public static void openURL() {
        Message msg = new Message();
        msg.what = Dl_OPENURL;
        m_handler.sendMessage(msg);
    }


    //退出键触发的事件
    public static void key_Back() {
        Message msg = new Message();
        msg.what = Dl_QUITGAME;
        m_handler.sendMessage(msg);
    }

    //talkingData
    public static void buyItemTD(int iItemID) {
        Message msg = new Message();
        msg.what = TD_BUYITEM;
        msg.obj = getItemNameByItemID(iItemID);
        msg.arg1 = iItemID;
        m_handler.sendMessage(msg);
    }
    public static void useItemTD(int iItemID){
        Message msg = new Message();
        msg.what = TD_USEITEM;
        msg.obj = getItemNameByItemID(iItemID);
        msg.arg1 = iItemID;
        m_handler.sendMessage(msg);
    }
    //TalingData 开始关卡
    public static void beginMissionTD(int nMission){
        Message msg = new Message();
        msg.what = TD_BEGINMISSION;
        msg.arg1 = nMission;
        m_handler.sendMessage(msg);
    }
    //TalkingData 完成关卡
    public static void completeMissionTD(int nMission){
        Message msg = new Message();
        msg.what = TD_COMPLETEMISSION;
        msg.arg1 = nMission;
        m_handler.sendMessage(msg);
    }
    //TalKingData 失败关卡
    public static void failedMissionTD(int nMission,int action){
        Message msg = new Message();
        msg.what = TD_FAILMISSION;
        msg.arg1 = nMission;
        msg.arg2 = action;
        m_handler.sendMessage(msg);
    }

    /**
     * Reads the "tk_channel" meta-data entry from the manifest and gives it to TalkingData as the
     * channel; if the package lookup fails, "" is returned.
     */
    public static String getAppKey(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo;
        String key = "";
        try {
            appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            key = appInfo.metaData.getString("tk_channel");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return key;
    }

    //登录
    public static void KTShowLoginView(){
        m_handler.sendEmptyMessage(KT_LOGIN);
    }

    //排行榜
    public static void getTopData(int score){
        // The KTPlay callback is reposted through m_handler, so nativeShowRank is called on the
        // handler's thread and not on whatever thread KTPlay uses.
        KTmanager.getInstance().getKTTop(score, new KTmanager.KTgetTopCallback() {
            @Override
            public void onResult(JSONObject jsonObject) {
                Message msg = new Message();
                msg.what = KT_RANK;
                msg.obj = jsonObject;
                m_handler.sendMessage(msg);
            }
        });
    }
    //KT社区
    public static void showCommunity(){
        m_handler.sendEmptyMessage(KT_COMMUNTY);
    }

    public static void showInvalidGame(){
        m_handler.sendEmptyMessage(Dl_INVALIDGAME);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        KTmanager.getInstance().init(m_activity);
        KTmanager.getInstance().test(true);

        //talkingData
        TalkingDataGA.init(this, "YOUR_TALKINGDATA_APP_ID", getAppKey(this));
        Entry.ready(this);
        // The TalkingData account is keyed by the TalkingData device ID, so purchase and mission
        // events are tied to this device.
        mAccount = TDGAAccount.setAccount(TalkingDataGA.getDeviceId(this));
        //获取渠道号并传入C++后台
        String str = Entry.getInstance().getCCode();
        // The values read from Entry here are handed to native code once, at start-up.
        nativesetAPPID(str);  //设置APPID

        //获取友盟渠道号并传入C++后台
        str = Entry.getInstance().getConfigString("umen", "aa");
        nativesetUmemID(str);  //设置友盟渠道ID

        //配置是否播放背景音乐
        boolean bIsMusicEnabled = Entry.getInstance().getConfigBoolean("isMusicEnabled", true);
        nativeSetSoundEnable(bIsMusicEnabled);

        //配置礼包弹窗是否显示
        boolean bGiftDialogEnable = Entry.getInstance().getConfigBoolean("giftDialogEnable", false);
        KitchenActivity.setGiftDialogEnable(bGiftDialogEnable);

        //配置支付提示窗是否显示
        boolean bSkipPayDialogEnable = Entry.getInstance().getConfigBoolean("skipPayDialogEnable", false);
        KitchenActivity.setSkipPayDialogEnable(bSkipPayDialogEnable);

        //设置更多游戏按钮是否显示
        boolean bHide = Entry.getInstance().getConfigBoolean("hideMoreGameBtn",false);
        nativeHideMoreGameEnable(bHide);

        // The native check gets this Activity as its Context and the result is stored for the pay
        // flow.
        validGame= nativeValidGame(this);//游戏是否有效

        // A Handler built without a Looper argument binds to the current thread's Looper, so every
        // message posted by the static methods is handled on the onCreate thread.
        m_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case DL_PAY: {
                        // obj holds the name from getItemNameByItemID and arg1 the item ID, as set
                        // by payDouLe.
                        final String ItemName = msg.obj.toString();
                        int ItemID = msg.arg1;
                        int iPayCode = getPayCodeByItemID(ItemID);
                        String szPayCode = String.valueOf(iPayCode);
                        float fFees = getPayFeesByItemID(ItemID);
                        // Used only for the log line; a fee of 15f becomes "15.0".
                        String szFees = String.valueOf(fFees);
                        Intent intent = new Intent();
                        // The pay component receives the pay code as a String under "key" and the
                        // fee as a float under "fee"; a confirm dialog shows the item under "name".
                        intent.putExtra("key", szPayCode);
                        intent.putExtra("fee", fFees);
                        intent.putExtra("name", ItemName);
                        Log.d("key", szPayCode);
                        Log.d("fee", szFees);

                        //TalkingData 跟踪玩家付费
                        String pro = "";
                        // Operator types 1, 2 and 3 get a carrier label for TalkingData; any other
                        // value leaves pro empty.
                        if (Util.getSimOperatorType(getApplicationContext()) == 1) {
                            pro = "移动";
                        } else if (Util.getSimOperatorType(getApplicationContext()) == 2){
                            pro = "联通";
                        } else if (Util.getSimOperatorType(getApplicationContext()) == 3){
                            pro = "电信";
                        }
                        // The current time in milliseconds becomes the order ID that pairs
                        // onChargeRequest with the onChargeSuccess sent later from the callback.
                        final String feeCode = String.valueOf(System.currentTimeMillis());
                        if (validGame) {
                        TDGAVirtualCurrency.onChargeRequest(feeCode, ItemName, fFees, "CNY", 1, pro);
                        }
                        Entry.Callback payCallback = new Entry.Callback() {
                            @Override
                            public void onFinish(JSONObject data) {
                                // A missing errno reads as -1 and is ignored; only 0 reaches
                                // nativeSmsOK, and any other value does nothing here.
                                int errno = data.optInt("errno", -1);
                                if (errno != -1) {
                                    //计费结果 0:成功
                                    if (errno == 0) {
                                        nativeSmsOK();
                                        TDGAVirtualCurrency.onChargeSuccess(feeCode);//talkingData 支付成功
                                        System.out.println(ItemName);
                                    }
                                }
                            }
                        };

                        // Runs the pay component with the intent built above; the outcome comes
                        // back asynchronously in payCallback.
                        Entry.getInstance().getComponent("pay").exec(KitchenActivity.this, intent, payCallback);
                    }
                    break;
                    case TD_BUYITEM: {
                        // Records one unit of the item, with the price looked up again from the ID
                        // in arg1.
                        TDGAItem.onPurchase(msg.obj.toString(), 1, getPayFeesByItemID(msg.arg1));
                    }
                    break;
                    case TD_USEITEM: {
                        TDGAItem.onUse(msg.obj.toString(), 1);
                    }
                    break;
                    case TD_BEGINMISSION: {
                        TDGAMission.onBegin(String.valueOf(msg.arg1));
                    }
                    break;
                    case TD_COMPLETEMISSION: {
                        TDGAMission.onCompleted(String.valueOf(msg.arg1));
                    }
                    break;
                    case TD_FAILMISSION: {
                        // The mission number and the failure cause, both ints from
                        // failedMissionTD, are sent as strings.
                        TDGAMission.onFailed(String.valueOf(msg.arg1), String.valueOf(msg.arg2));
                    }
                    break;
                    case Dl_OPENURL: {//更多游戏链接
                        String moreGameURL = Entry.getInstance().getConfigString("moreGames", "");
                        // An empty or missing "moreGames" config value skips the browser intent.
                        if (!"".equals(moreGameURL)) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(moreGameURL));
                            m_activity.startActivity(i);
                        }

                    }
                    break;
                    case Dl_QUITGAME: {
                        // If Entry does not handle the exit itself (false), a confirm dialog is
                        // shown, and only its positive button calls nativeQuitGame.
                        boolean result = Entry.getInstance().tryExit(KitchenActivity.m_activity);
                        if (result == false) {
                            AlertDialog alert = new AlertDialog.Builder(KitchenActivity.this).setMessage("是否退出游戏").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    KitchenActivity.nativeQuitGame();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).create();
                            alert.show();
                        }
                    }
                    break;
                    case Dl_INVALIDGAME: {
                        Toast.makeText(KitchenActivity.this,"请使用正版",Toast.LENGTH_SHORT).show();
                    }
                        break;
                    case KT_LOGIN:{
                        KTmanager.getInstance().KTShowLoginView();
                    }
                    break;
                    case KT_RANK:{
                        // obj is the JSON built by KTmanager, passed to native code as a string.
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        nativeShowRank(jsonObject.toString());
                    }
                    break;
                    case KT_COMMUNTY:{
                        KTmanager.getInstance().showCommunity();
                    }
                    break;
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Entry and TalkingData are both told about resume and pause so that they can track the
        // session.
        Entry.getInstance().onResume(this);
        //TalkingData
        TalkingDataGA.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Entry.getInstance().onPause(this);
        //TalkingData
        TalkingDataGA.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The chooser arguments are red, green, blue, alpha, depth and stencil sizes: RGB565 with
        // no alpha, a 16-bit depth buffer and an 8-bit stencil.
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // KitchenActivity should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }


    /**
     * Implemented in the cocos2dcpp library loaded in the static block.
     */
    private static native void nativesetAPPID(String str);

    private static native void nativesetUmemID(String str);

    private static native void nativeSmsOK();
    
    private static native void nativeSmsFail();

    private static native void nativeSmsCancel();

    public static native void setGiftDialogEnable(boolean bEnable);

    public static native void setSkipPayDialogEnable(boolean bEnable);
    
    private static native void nativeSetSoundEnable(boolean bEnable);

    private static native void nativeQuitGame();

    private static native void nativeShowRank(String jsonObject);

    private static native void nativeHideMoreGameEnable(boolean bEnable);

    private static native boolean nativeValidGameA(ZipFile apkFile);
    private static native boolean nativeValidGame(Context context);
}
