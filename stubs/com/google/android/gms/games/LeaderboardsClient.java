// Stand-in for Google Play Games' leaderboards, which are not rebuilt: each board's best score is kept in the
// app's SharedPreferences PREFS, and the leaderboard screen's intent names the board and its kept score.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {
    public static final String PREFS = "gms_leaderboards";

    final SharedPreferences mScores;

    LeaderboardsClient(Context context) {
        mScores = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void submitScore(String leaderboardId, long score) {
        // Always keeps the higher score; Google Play Games may keep the lower, by the board's
        // order.
        mScores.edit().putLong(leaderboardId, Math.max(score, mScores.getLong(leaderboardId, Long.MIN_VALUE))).apply();
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARD")
                .putExtra("leaderboardId", leaderboardId).putExtra("score", mScores.getLong(leaderboardId, 0));
        return new Task<>(intent, true);
    }
}
