/*
 * Holds one process-wide instance that loads a JSON configuration, tracks connectivity, runs a
 * small publish/subscribe event bus and forwards lifecycle calls to registered components. The
 * ready methods build the instance. onInstanceReady reads the config, registers a connectivity
 * receiver, merges a remote config when connected, registers the user and pay components and fires
 * the first network event. onApplicationReady loads native libraries and notifies components, and
 * onActivityReady hands them the activity. getInstance throws until ready has run. fire, fireOnce
 * and on share the observer map under mEvtLock and a per-event cache of the last source and data,
 * which is replayed to late subscribers.
 */
package com.sydato.gamesdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.sydato.gamesdk.pay.Pay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class Entry {
	public static final String EVT_NETWORK_STATE_CHANGED = "NETWORK_STATE_CHANGED";
	public static final String EVT_DESTROY = "DESTROY";
	public static final String EVT_RESUME = "RESUME";
	public static final String ISMUSICENABLE = "isMusicEnabled";
	public static final String MOREGAMES = "moreGames";// 更多游戏
	private static Entry sInst;
	private Context mAppCtx;
	/**
	 * Keyed by registered name; HashMap iteration order is unspecified, so every loop over the
	 * components runs in no fixed order.
	 */
	private HashMap<String, Component> mComps = new HashMap<String, Entry.Component>();
	private BroadcastReceiver mReceiver;
	private boolean mReady;
	/**
	 * Event name to observer list, created lazily by on; until then fire and fireOnce only update
	 * the stateable cache.
	 */
	private HashMap<String, ArrayList<EventObserver>> mEvtObs;
	/**
	 * Event name to {source, data} from the last stateable firing, replayed by on to each new
	 * subscriber.
	 */
	private HashMap<String, Object[]> mStateableEvtDatas;
	private Object mEvtLock = new Object();
	/**
	 * Set while fire walks a list, so removeEventObserver stores a copy instead of changing the
	 * list being iterated.
	 */
	private boolean mIsEvtIterating;
	private ConnectivityManager mConnectivityManager;
	/**
	 * Holds CONNECTED or DISCONNECTED, set at startup and then by each connectivity broadcast.
	 */
	private int mNetworkState = DISCONNECTED;
	public static final int DISCONNECTED = 0;
	public static final int CONNECTED = 1;
	private JSONObject mCfg;
	private int mTrackId = 0;
	private static final String TAG = "Entry";
	private Activity mInitActivity;

	private Entry(Context context) {
		mAppCtx = context.getApplicationContext();
	}

	private Entry(Activity activity) {
		mAppCtx = activity.getApplicationContext();
		mInitActivity = activity;
	}

	/**
	 * Loads once and caches: first the saved dlsdk.dat from internal storage, then the raw
	 * dlsdk.js resource if the file is missing or fails to parse, and an empty object if that also
	 * fails. Later changes reach disk only through saveConfig.
	 */
	public JSONObject getConfig() {
		if (mCfg == null) {
			File file = new File(getApplicationContext().getFilesDir(),
					"dlsdk.dat");
			if (file.exists()) {
				try {
					String content = Util.inputStreamToString(
							getApplicationContext()
									.openFileInput("dlsdk.dat"), "utf-8");
					mCfg = new JSONObject(content);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (mCfg == null) {
				try {
					mCfg = new JSONObject(Util.getRawString(mAppCtx,
							"dlsdk.js", "utf-8"));
				} catch (JSONException e) {
					e.printStackTrace();
					mCfg = new JSONObject();
				}
			}
		}
		return mCfg;
	}

	/**
	 * Overwrites dlsdk.dat with the whole cached object; mCfg is dereferenced directly, so
	 * getConfig must have run first. Write errors are only printed.
	 */
	public void saveConfig() {
		try {
			FileOutputStream fos = getApplicationContext().openFileOutput(
					"dlsdk.dat", Context.MODE_PRIVATE);
			fos.write(mCfg.toString().getBytes("utf-8"));
			fos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static Entry getInstance() {
		if (sInst == null) {
			throw new RuntimeException(
					"Instance not yet created, Call ready first!");
		}
		return sInst;
	}

	public static void exit() {
		Entry.getInstance().notifyExit();
	}

	/**
	 * Only the first call creates the instance, but every call stores this context as the init
	 * activity and runs onActivityConnected on all components again. The cast throws
	 * ClassCastException for a non-Activity context.
	 */
	public static void ready(Context activity) {
		if (sInst == null) {
			sInst = new Entry(activity.getApplicationContext());
			sInst.onInstanceReady();
			sInst.onApplicationReady();
		}
		sInst.mInitActivity = (Activity) activity;
		sInst.onActivityReady();
	}

	/**
	 * Unlike the Context overload, this builds a new instance on every call, replacing any
	 * existing one, and never runs onActivityReady.
	 */
	public static void ready(Application app) {
		sInst = new Entry(app.getApplicationContext());
		sInst.onInstanceReady();
		sInst.onApplicationReady();
	}

	/**
	 * 插拔组件的入口
	 */
	public static void exec(String componentName, Context context,
			final Intent intent, Callback callback) {
		// Names are those given to regComponent, such as "pay" or "User"; an unknown name throws,
		// and ready must have run since sInst is dereferenced.
		Component component = sInst.getComponent(componentName);
		if (component == null) {
			throw new RuntimeException("Component " + componentName
					+ " not found!");
		}

		if (component != null) {
			component.exec(context, intent, callback);
		}
	}

	/**
	 * "libs" is a comma-separated list passed to System.loadLibrary in order, e.g. "a,b" loads a
	 * then b. This runs after onInstanceReady, so the user and pay components are already
	 * registered when they are notified.
	 */
	private void onApplicationReady() {
		// 加载需要用到的库
		String libs = getConfig().optString("libs");
		if (Util.isNotEmpty(libs)) {
			String[] ls = libs.split(",");
			for (int i = 0; i < ls.length; i++) {
				System.loadLibrary(ls[i]);
			}
		}

		Collection<Component> comps = mComps.values();
		for (Component cmp : comps) {
			cmp.onApplicationConnected(this);
		}
	}

	private void onActivityReady() {
		Collection<Component> comps = mComps.values();
		for (Component cmp : comps) {
			cmp.onActivityConnected(this);
		}
	}

	private void notifyExit() {
		Collection<Component> comps = mComps.values();
		for (Component cmp : comps) {
			cmp.onExit();
		}
	}

	/**
	 * mReady keeps a second call on the same instance from registering another receiver.
	 * CrashReport is created first because later error paths report to it.
	 */
	private void onInstanceReady() {
		if (!mReady) {
			mReady = true;
			CrashReport.createInstance(mAppCtx);
			mTrackId = getConfig().optInt("trackid");
			// A non-zero track id becomes the constant request parameter _tid; zero means none is
			// sent.
			if (mTrackId != 0) {
				Request.addConstParam("_tid", mTrackId + "");
			}
			IntentFilter cnnFilter = new IntentFilter();
			cnnFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					Entry.this.onReceive(context, intent);
				}

			};
			mAppCtx.registerReceiver(mReceiver, cnnFilter);
			// The state is read directly because no broadcast may have arrived yet.
			mNetworkState = (Util.isNetworkAvaliable(mAppCtx)) ? CONNECTED
					: DISCONNECTED;

			if (mNetworkState == CONNECTED) {
				// Sends the track id and version code; the reply is merged only when its data
				// object has publish equal to 1.
				Request.rpcPost("common", "cfg",
						new Request.UICallback() {

							// 递归合并远端配置到本地配置
							private void copy(JSONObject to, JSONObject from)
									throws JSONException {
								// Objects present on both sides merge recursively; any other
								// value, including an object with no local counterpart, overwrites
								// the key. E.g. local {a:{x:1,y:2}} and remote {a:{y:3},b:4} give
								// {a:{x:1,y:3},b:4}.
								@SuppressWarnings("rawtypes")
								Iterator keys = from.keys();
								while (keys.hasNext()) {
									String key = keys.next().toString();
									Object value = from.get(key);
									if (value instanceof JSONObject) {
										JSONObject subto = to
												.optJSONObject(key);
										if (subto != null) {
											copy(subto,
													(JSONObject) value);
											continue;
										}

									}
									to.put(key, value);
								}
							}

							@Override
							public void onUIResponse(Response res) {
								if (res.isOk()) {
									JSONObject remote = res.getRaw()
											.optJSONObject("data");
									if (remote != null
											&& remote.optInt("publish", 0) == 1) {
										if (remote.length() > 0) {
											try {
												copy(getConfig(),
														remote);
												// Saving lets the next start load the merged result
												// from dlsdk.dat. After a JSON error the part merged
												// so far stays in memory unsaved.
												saveConfig();
											} catch (JSONException e) {
												CrashReport
														.getInstance()
														.reportError(
																"应用服务器配置复制JSON时出错："
																		+ e);
												e.printStackTrace();
											}
										}
									}
								}
							}

							@Override
							public void onUIRequestError(Exception ex) {
							}
						}, "track_id=?&vc=?", mTrackId,
						Util.getVersionCode(getApplicationContext()));
			}

			regComponent(User.class.getSimpleName(), new User());
			regComponent("pay", new Pay());

			if (mNetworkState == CONNECTED) {
				// Being stateable, this caches CONNECTED with this instance as source, so a later
				// subscriber such as User receives it at once.
				fire(EVT_NETWORK_STATE_CHANGED, this, CONNECTED, true);
			}
		}
	}

	public Activity getInitActivity() {
		return mInitActivity;
	}

	/**
	 * When no active NetworkInfo is returned, it falls back to Util.isNetworkAvaliable. Every
	 * broadcast fires the event, even if the state is unchanged, and any exception goes to
	 * CrashReport.
	 */
	private boolean onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		try {
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (mConnectivityManager == null) {
					mConnectivityManager = (ConnectivityManager) mAppCtx
							.getSystemService(Context.CONNECTIVITY_SERVICE);
				}
				NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
				if (info != null) {
					if (info.isAvailable()) {
						mNetworkState = CONNECTED;
						fire(EVT_NETWORK_STATE_CHANGED, this, CONNECTED, true);
					} else {
						mNetworkState = DISCONNECTED;
						fire(EVT_NETWORK_STATE_CHANGED, this, DISCONNECTED,
								true);
					}
				} else {
					if (Util.isNetworkAvaliable(mAppCtx)) {
						mNetworkState = CONNECTED;
						fire(EVT_NETWORK_STATE_CHANGED, this, CONNECTED, true);
					} else {
						mNetworkState = DISCONNECTED;
						fire(EVT_NETWORK_STATE_CHANGED, this, DISCONNECTED,
								true);
					}
				}
			}
		} catch (Exception ex) {
			CrashReport.getInstance().report(ex);
		}

		return true;
	}

	/**
	 * 触发一个事件一次，在下次触发前,之前订阅者不接收后面的新订阅者
	 * 
	 * @param name
	 *            事件名称
	 * @param source
	 *            事件来源
	 * @param data
	 *            事件数据
	 * @param stateable
	 *            是否缓存数据，
	 *            后来订阅者是否能接收此事件的数据，如果为true,在事件订阅时，会将最后一次触发此事件的数据传入observe中
	 *            。1.此事件可以不关系是否事件已经触发完成,新订阅者也可以接收数据.2.数据源必须唯一。
	 */
	public void fireOnce(String name, Object source, Object data,
			boolean stateable) {
		// 以下将这次事件数据发出（如果有订阅者，直接取出订阅者并处理数据）,并将事件数据保存到缓存中；
		if (mEvtObs != null) {
			// Each observer is called once, then the list for this name is dropped, so observers
			// must call on again to hear the next firing. Unlike fire, the cached data is replaced
			// with no check on the source.
			synchronized (mEvtLock) {
				ArrayList<EventObserver> obs = mEvtObs.get(name);
				if (obs != null) {
					for (EventObserver e : obs) {
						e.onReceive(name, source, data);
					}
					obs.clear();
					mEvtObs.remove(name);
				}
			}
		}

		if (stateable) {
			if (mStateableEvtDatas == null) {
				mStateableEvtDatas = new HashMap<String, Object[]>(2);
			}

			mStateableEvtDatas.put(name, new Object[] { source, data });
		}
	}

	public void fire(String name, Object source, Object data, boolean stateable) {
		// 以下将这次事件数据发出（如果有订阅者，直接取出订阅者并处理数据）,并将事件数据保存到缓存中；
		if (mEvtObs != null) {
			// Observers run on the caller's thread while mEvtLock is held. A
			// ConcurrentModificationException, as when an observer subscribes to the same event
			// during delivery, stops delivery to the rest and is reported.
			synchronized (mEvtLock) {
				try {
					ArrayList<EventObserver> obs = mEvtObs.get(name);
					if (obs != null) {
						Iterator<EventObserver> it = obs.iterator();
						mIsEvtIterating = true;
						while (it.hasNext()) {
							EventObserver e = it.next();
							e.onReceive(name, source, data);
						}
						mIsEvtIterating = false;
					}
				} catch (ConcurrentModificationException ex) {
					CrashReport.getInstance().report(ex);
				}
			}
		}

		if (stateable) {
			if (mStateableEvtDatas == null) {
				mStateableEvtDatas = new HashMap<String, Object[]>(2);
			}
			Object[] datas = mStateableEvtDatas.get(name);
			if (datas != null) {
				// The first stateable firing fixes the source object for the name. A later firing
				// from a different object, compared by identity, throws IllegalArgumentException
				// after its observers were already called. The same source only replaces the data
				// in place.
				if (datas[0] != source) {
					throw new IllegalArgumentException(
							"The event source must be unique to the event name.");
				}
				datas[1] = data;
			} else {
				mStateableEvtDatas.put(name, new Object[] { source, data });
			}
		}
	}

	/**
	 * Cached data is replayed before registration and outside the lock, on every call. The
	 * observer is added once, because contains compares with equals.
	 */
	public void on(String name, EventObserver e) {

		// 以下是检测是否有此事件的状态缓存，如果有将其取出
		if (mStateableEvtDatas != null) {

			if (mStateableEvtDatas.containsKey(name)) {
				Object[] ed = mStateableEvtDatas.get(name);
				e.onReceive(name, ed[0], ed[1]);
			}
		}

		// 以下是检测是否有在监听此事件的列表如果没有将其添加上，有则返回；
		synchronized (mEvtLock) {
			if (mEvtObs == null) {
				mEvtObs = new HashMap<String, ArrayList<EventObserver>>();
			}

			ArrayList<EventObserver> obs = mEvtObs.get(name);
			if (obs == null) {
				obs = new ArrayList<Entry.EventObserver>(3);
				mEvtObs.put(name, obs);
			}

			if (!obs.contains(e)) {
				obs.add(e);
			}
		}
	}

	public void removeEventObserver(String name, EventObserver e) {
		// Both methods hold mEvtLock, so mIsEvtIterating is seen as set only when an observer
		// removes itself from inside fire on the same thread. The current delivery then still
		// reaches it.
		synchronized (mEvtLock) {
			if (mEvtObs != null) {
				ArrayList<EventObserver> obs = mEvtObs.get(name);
				if (obs != null) {
					if (mIsEvtIterating) {
						@SuppressWarnings("unchecked")
						ArrayList<EventObserver> copied = (ArrayList<EventObserver>) obs
								.clone();
						copied.remove(e);
						mEvtObs.put(name, copied);
					} else {
						obs.remove(e);
					}
				}
			}
		}
	}

	public Component getComponent(String name) {
		synchronized (mComps) {
			return mComps.get(name);
		}
	}

	/**
	 * Registering an existing name replaces the earlier component.
	 */
	public void regComponent(String name, Component component) {
		synchronized (mComps) {
			mComps.put(name, component);
		}
	}

	public boolean isNetworkAvaliable() {
		return (mNetworkState == CONNECTED);
	}

	public Context getApplicationContext() {
		return mAppCtx;
	}

	public int getTrackId() {
		return mTrackId;
	}

	/**
	 * Persists the id so onInstanceReady reads it on the next start; the _tid parameter set at
	 * startup is not changed here, and JSON errors are ignored.
	 */
	public void setTrackId(int tid) {
		mTrackId = tid;
		try {
			getConfig().put("trackid", tid);
			saveConfig();
		} catch (JSONException e) {
		}
	}

	/**
	 * 组件
	 */
	public static interface Component {
		public void onApplicationConnected(Entry entry);

		public void onActivityConnected(Entry entry);

		/**
		 * Returning true claims the exit and stops Entry.tryExit from asking the remaining
		 * components.
		 */
		public boolean tryExit(final Activity ui);

		public void exec(Context context, final Intent intent, Callback call);

		public void onExit();

		/**
		 * A null or empty result means no value, so Entry.getConfig asks the next component.
		 */
		public String getConfig(String key);

		public void onPause(Activity activity);

		public void onResume(Activity activity);
	}

	public static interface EventObserver {
		public void onReceive(String event, Object source, Object data);
	}

	public static interface Callback {
		public void onFinish(JSONObject result);
	}

	public boolean tryExit(Activity ui) {
		Collection<Component> comps = mComps.values();
		for (Component comp : comps) {
			if (comp.tryExit(ui)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The default becomes "true" or "false" and applies only when no component gives a value.
	 * "false", "0" and empty read as false and any other text as true, so "no" gives true.
	 */
	public boolean getConfigBoolean(String key, boolean defaultValue) {
		String value = getConfig(key, defaultValue + "");
		if ("false".equals(value) || "0".equals(value) || "".equals(value)
				|| value == null) {
			return false;
		}
		return true;
	}

	public String getConfigString(String key, String defaultValue) {
		String value = getConfig(key, defaultValue);
		if ("".equals(value) || value == null) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Returns the first non-empty value in the map's iteration order, or the default.
	 */
	public String getConfig(String key, String defaultValue) {
		Collection<Component> comps = mComps.values();
		for (Component item : comps) {
			String value = item.getConfig(key);
			if (value != null && !"".equals(value)) {
				defaultValue = value;
				break;
			}
		}
		return defaultValue;
	}

	/**
	 * Stores every value as a string in the shared preferences file doule_cfg. getInt and getFloat
	 * parse on read, so stored non-numeric text throws NumberFormatException.
	 */
	public static class Configer {
		private static final String FILE = "doule_cfg";
		private Context mContext;

		public Configer(Context appContext) {
			mContext = appContext;
		}

		/**
		 * A null value removes the key, and anything else is stored via toString, so setCfg(k, 3)
		 * followed by getInt(k, 0) gives 3. commit writes synchronously.
		 */
		public void setCfg(String k, Object v) {
			SharedPreferences s = mContext.getSharedPreferences(FILE, 0);
			SharedPreferences.Editor e = s.edit();
			if (v == null) {
				e.remove(k);
			} else {
				e.putString(k, v.toString());
			}
			e.commit();
		}

		public String getString(String key, String defaultValue) {
			SharedPreferences s = mContext.getSharedPreferences(FILE, 0);
			return s.getString(key, defaultValue);
		}

		public int getInt(String key, int defValue) {
			SharedPreferences sp = mContext
					.getSharedPreferences(FILE, Context.MODE_PRIVATE);
			String v = sp.getString(key, null);
			if (v != null) {
				return Integer.parseInt(v);
			}
			return defValue;
		}

		public float getFloat(String key, float defValue) {
			SharedPreferences sp = mContext
					.getSharedPreferences(FILE, Context.MODE_PRIVATE);
			String v = sp.getString(key, null);
			if (v != null) {
				return Float.parseFloat(v);
			}
			return defValue;
		}
	}

	/**
	 * Returns the CRC-32 of the APK's classes.dex entry as a decimal string, or null on an IO
	 * error. It needs the init activity set by ready(Context).
	 */
	public String getCCode() {
		try {
			ZipFile file = new ZipFile(sInst.mInitActivity.getPackageCodePath());
			ZipEntry dexentry = file.getEntry("classes.dex");
			long crc = dexentry.getCrc();
			file.close();
			Log.d("", crc + "");
			return crc + "";
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Nothing here registers for activity callbacks; the host calls these from its activity so
	 * each component gets onPause and onResume.
	 */
	public void onPause(Activity activity) {
		Collection<Component> comps = mComps.values();
		for (Component comp : comps) {
			comp.onPause(activity);
		}
	}

	public void onResume(Activity activity) {
		Collection<Component> comps = mComps.values();
		for (Component comp : comps) {
			comp.onResume(activity);
		}

	}

}
