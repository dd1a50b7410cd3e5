/*
 * Wraps the KTPlay SDK in one shared instance that starts the SDK, opens its community and login
 * views, and fetches and reports scores for the leaderboard with id "1". getKTTop stores the score
 * and a callback, then asks for the first 50 entries of the board. Only after that request
 * succeeds is the score reported, and the report listener turns the users fetched earlier into the
 * JSON sent to the callback. The score, the callback and the user list are fields shared by the
 * two asynchronous listeners, so a second getKTTop call before the first finishes replaces the
 * callback that both results go to.
 */
package com.sydato.kitchen;

import android.app.Activity;
import android.widget.Toast;

import com.ktplay.open.KTAccountManager;
import com.ktplay.open.KTError;
import com.ktplay.open.KTLeaderboard;
import com.ktplay.open.KTLeaderboardPaginator;
import com.ktplay.open.KTPlay;
import com.ktplay.open.KTUser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KTmanager {

	/**
	 * Receives a JSON object with a "code" field and an "entities" field; "entities" holds either
	 * an array of ranked users or an error description string.
	 */
	public interface KTgetTopCallback{
		void onResult(JSONObject jsonObject);
	}
	/**
	 * Assigned by getKTTop and read by both listeners; while it is null, every result is dropped.
	 */
	private KTgetTopCallback mTopCallback;
	public interface KTSendScoreCallback{
		void onResult(JSONObject jsonObject);
	}
	private static KTmanager instance = null;
	private static Activity mActivity;
	private  static final String TOPNAME ="1";//快乐厨房 排行榜
	/**
	 * Read by init to choose which key pair KTPlay is started with, so it only takes effect when
	 * set before init runs.
	 */
	private static boolean TEST = false;
	private long mScore;
	/**
	 * Synchronized so that two threads calling it for the first time cannot create two instances.
	 */
	public synchronized static KTmanager getInstance() {
		if (instance == null) {
			instance = new KTmanager();
		}
		return instance;
	}
	private KTmanager(){
		
	}

	public void test(boolean is)
	{
		TEST = is;//测试用正式包时
	}

	public void init(Activity activity){
		// Kept for the network Toast in onGetLeaderboardListener, so init must run before any
		// leaderboard request.
		mActivity=activity;

		if(TEST) {//测试用正式包时
			KTPlay.startWithAppKey(mActivity, "YOUR_KTPLAY_TEST_APP_KEY",
					"YOUR_KTPLAY_TEST_APP_SECRET");//测试包

		} else
		{
			KTPlay.startWithAppKey(mActivity, "YOUR_KTPLAY_APP_KEY",
					"YOUR_KTPLAY_APP_SECRET");//快乐厨房
		}
	}

	public void showCommunity(){
		if (KTPlay.isEnabled()) {
			KTPlay.show();
		}
	}

	private void sendKTscore(long score){

		// The outcome arrives in onReportScoreListener, which builds the callback result.
		KTLeaderboard.reportScore(score, TOPNAME, onReportScoreListener);

	}

	public void getKTTop(long score,KTgetTopCallback ktgetTopCallback){
			mScore = score;
		mTopCallback = ktgetTopCallback;

		// Asks for 50 entries starting at offset 0; reporting the score waits until this fetch
		// succeeds.
		KTLeaderboard.globalLeaderboard(TOPNAME, 0, 50, onGetLeaderboardListener);
	}




	/**
	 * Users from the latest successful fetch; while null, the report listener sends an empty
	 * entities array.
	 */
	private List<KTUser> users;
	private KTLeaderboard.OnReportScoreListener onReportScoreListener = new KTLeaderboard.OnReportScoreListener() {
		@Override
		public void onReportScoreResult(boolean success, String leaderboardID, long score, KTError error) {
			try {
				// Each user becomes {"entity":{"rank","name","score"}}, so three fetched users
				// give an array of three such objects.
				JSONArray entitiesJsonArray = new JSONArray();
			if(users!=null) {
				for (int i = 0; i < users.size(); i++) {
					KTUser user = users.get(i);


						JSONObject entityJsonObject = new JSONObject();
					entityJsonObject.put("rank", user.getRank());
						entityJsonObject.put("name", user.getNickname());

						entityJsonObject.put("score", user.getScore());
						JSONObject entityObject = new JSONObject();
						entityObject.put("entity", entityJsonObject);
						entitiesJsonArray.put(entityObject);
					}
				}

				if (success) {//上报成功
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("code", 0);
					jsonObject.put("entities", entitiesJsonArray);
					if(mTopCallback != null ) {
						mTopCallback.onResult(jsonObject);
					}

				} else if (!success) {
					JSONObject jsonObject = new JSONObject();
					// Error 11101 still returns the fetched board, with code 1 instead of 0; any
					// other error sends its own code and description in place of the entries.
					if (error.code == 11101)
					{
						jsonObject.put("code", 1);
						jsonObject.put("entities", entitiesJsonArray);
						if(mTopCallback != null ) {
							mTopCallback.onResult(jsonObject);
						}
					} else {
						jsonObject.put("code", error.code);
						jsonObject.put("entities", error.description);
						if(mTopCallback != null ) {
							mTopCallback.onResult(jsonObject);
						}
					}

				}


			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	private KTLeaderboard.OnGetLeaderboardListener onGetLeaderboardListener = new KTLeaderboard.OnGetLeaderboardListener() {
		@Override
		public void onGetLeaderboardResult(boolean success, String leaderboardID, KTLeaderboardPaginator leaderboardPaginator, KTError error) {
			try {
		if(success){
			users = leaderboardPaginator.getUsers();
			// Chains the score report after a successful fetch, so the callback fires once, from
			// the report listener.
			sendKTscore(mScore);



		}else{
			JSONObject jsonObject = new JSONObject();
			// Error 10101 also shows a network Toast on mActivity, and the error code and
			// description still go to the callback.
			if(error.code == 10101){
				Toast.makeText(mActivity,"网络连接不可用，请检查您的网络设置后重试",Toast.LENGTH_SHORT).show();
			}
				jsonObject.put("code", error.code);
				jsonObject.put("entities", error.description);
			if(mTopCallback != null ) {
				mTopCallback.onResult(jsonObject);
			}
		}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};


	public void KTShowLoginView(){
		KTAccountManager.showLoginView(true, new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(final boolean isSuccess,final KTUser user,final KTError error) {
			}
		});


	}
}
