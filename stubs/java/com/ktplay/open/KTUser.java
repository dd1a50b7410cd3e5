// Stand-in for the KTPlay community SDK: a player on a leaderboard.
package com.ktplay.open;

public class KTUser {
	private String mNickname;
	private long mScore;
	private int mRank;

	KTUser(String nickname, long score, int rank) {
		mNickname = nickname;
		mScore = score;
		mRank = rank;
	}

	public String getNickname() {
		return mNickname;
	}

	public long getScore() {
		return mScore;
	}

	public int getRank() {
		return mRank;
	}
}
