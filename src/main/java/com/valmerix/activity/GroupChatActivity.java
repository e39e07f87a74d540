package com.valmerix.activity;

/**
 * The study group of a category (extras chat_group_id, chat_group_name): a plain screen titled
 * with the group's name.
 */
public class GroupChatActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return getIntent().getStringExtra("chat_group_name");
    }
}
