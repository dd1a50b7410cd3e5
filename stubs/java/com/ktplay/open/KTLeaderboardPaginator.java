// Stand-in for the KTPlay community SDK: one page of a leaderboard.
package com.ktplay.open;

import java.util.List;

public class KTLeaderboardPaginator {
	private List<KTUser> mUsers;

	KTLeaderboardPaginator(List<KTUser> users) {
		mUsers = users;
	}

	public List<KTUser> getUsers() {
		return mUsers;
	}
}
