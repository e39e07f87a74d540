package com.valmerix.activity;

/**
 * Changing the account's password: a plain screen with its title.
 */
public class ChangePasswordActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Change Password";
    }
}
