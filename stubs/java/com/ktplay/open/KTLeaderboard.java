// Stand-in for the KTPlay community SDK: in-memory leaderboards. The local player keeps a best
// score on each board; without an active network both calls fail with code 10101.
package com.ktplay.open;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KTLeaderboard {
	static final String PLAYER = "游客";
	static final HashMap<String, HashMap<String, Long>> sBoards = new HashMap<String, HashMap<String, Long>>();

	public interface OnReportScoreListener {
		void onReportScoreResult(boolean success, String leaderboardID, long score, KTError error);
	}

	public interface OnGetLeaderboardListener {
		void onGetLeaderboardResult(boolean success, String leaderboardID,
				KTLeaderboardPaginator leaderboardPaginator, KTError error);
	}

	private static KTError offline() {
		return KTPlay.isOnline() ? null : new KTError(KTError.NETWORK_UNAVAILABLE, "network unavailable");
	}

	public static void reportScore(long score, String leaderboardID, OnReportScoreListener listener) {
		KTError error = offline();
		if (error == null) {
			HashMap<String, Long> board = board(leaderboardID);
			Long best = board.get(PLAYER);
			board.put(PLAYER, best == null ? score : Math.max(best, score));
		}
		listener.onReportScoreResult(error == null, leaderboardID, score, error);
	}

	public static void globalLeaderboard(String leaderboardID, int start, int count,
			OnGetLeaderboardListener listener) {
		KTError error = offline();
		if (error != null) {
			listener.onGetLeaderboardResult(false, leaderboardID, null, error);
			return;
		}
		List<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>(
				board(leaderboardID).entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<String, Long>>() {
			public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
				return b.getValue().compareTo(a.getValue());
			}
		});
		List<KTUser> users = new ArrayList<KTUser>();
		for (int i = start; i < entries.size() && users.size() < count; i++) {
			users.add(new KTUser(entries.get(i).getKey(), entries.get(i).getValue(), i + 1));
		}
		listener.onGetLeaderboardResult(true, leaderboardID, new KTLeaderboardPaginator(users), null);
	}

	private static HashMap<String, Long> board(String leaderboardID) {
		HashMap<String, Long> board = sBoards.get(leaderboardID);
		if (board == null) {
			board = new HashMap<String, Long>();
			sBoards.put(leaderboardID, board);
		}
		return board;
	}
}
