package com.valmerix.leaderboardgroupchat;

import android.os.Bundle;

import com.valmerix.activity.ScreenActivity;

/**
 * The class group the user joined from an invite (extras classId, ClassGroupName,
 * classInviteLink). It answers RESULT_OK, so the home screen refreshes the Discuss feed
 * (request 55).
 */
public class LeaderBoardGroupActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return getIntent().getStringExtra("ClassGroupName");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addText("Class ID: " + getIntent().getStringExtra("classId"));
        addText("Invite link: " + getIntent().getStringExtra("classInviteLink"));
        setResult(RESULT_OK);
    }
}
