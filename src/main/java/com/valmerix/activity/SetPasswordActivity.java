/*
 * Sends a new password for the signed-in account and, once the server accepts it, records locally
 * that the account now has one. setPassword rejects an empty field with a toast before any
 * request. The success callback updates the stored user, broadcasts within the app, sets RESULT_OK
 * and finishes, in that order. A failure leaves the screen open with the entry intact.
 */
package com.valmerix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valmerix.datamodels.StatusMessage;
import com.valmerix.datamodels.UserData;
import com.valmerix.retrofit2.APIError;
import com.valmerix.retrofit2.CommonParams;
import com.valmerix.retrofit2.ResponseResolver;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.util.SessionManager;

/**
 * Sets a password on an account that has none. Once set, the stored user is marked so, the local
 * broadcast password_set tells the home screen, and the screen answers RESULT_OK (request 4432).
 */
public class SetPasswordActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Set Password";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText passwordInput = addInput("New password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The raw text is passed without trimming, so spaces count as part of the password and a
        // field of only spaces is not treated as empty.
        addButton("Set password", v -> setPassword(passwordInput.getText().toString()));
    }

    private void setPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "Please enter a password", Toast.LENGTH_SHORT).show();
            return;
        }
        // Kept in a final local so the callback can read the stored user and write it back.
        final SessionManager sessionManager = new SessionManager(this);
        CommonParams params = new CommonParams.Builder()
                .add("apiKey", "YOUR_API_KEY")
                .add("token", sessionManager.getToken())
                .add("Password", password)
                .build();
        RestClient.getNewApiInterface().setPassword(params.getMap())
                .enqueue(new ResponseResolver<StatusMessage>(this, true, true, "Set_Password", params.toString()) {
                    @Override
                    public void success(StatusMessage response) {
                        // The edited user is saved before the broadcast, so any receiver of
                        // password_set that reads the session already sees the flag set.
                        UserData userData = sessionManager.getUserData();
                        userData.setPasswordSet(true);
                        sessionManager.saveUserData(userData);
                        LocalBroadcastManager.getInstance(SetPasswordActivity.this).sendBroadcast(new Intent("password_set"));
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void failure(APIError error) {
                        // the resolver shows the message
                    }
                });
    }
}
