/*
 * Collects a message and posts it to the feedback endpoint with the session token, fixed rating
 * and app version values, and the device model and Android release. The Send button trims the text
 * before sendFeedback checks it, so whitespace alone counts as empty. A success shows a thanks
 * toast and closes the screen.
 */
package com.valmerix.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.valmerix.datamodels.StatusMessage;
import com.valmerix.retrofit2.APIError;
import com.valmerix.retrofit2.CommonParams;
import com.valmerix.retrofit2.ResponseResolver;
import com.valmerix.retrofit2.RestClient;
import com.valmerix.util.SessionManager;

/**
 * Sends the user's feedback, under the title given in the extra title, with sendFeedback as the
 * home screen's feedback dialog does; a blank text sends nothing.
 */
public class FeedbackActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        // Returns null when the title extra is absent, which leaves the title view blank.
        return getIntent().getStringExtra("title");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText messageInput = addInput("Your message", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        addButton("Send", v -> sendFeedback(messageInput.getText().toString().trim()));
    }

    private void sendFeedback(String message) {
        // Returns quietly, so the user gets no toast or other sign that nothing was sent.
        if (message.isEmpty())
            return;
        CommonParams params = new CommonParams.Builder()
                .add("apiKey", "YOUR_API_KEY")
                .add("token", new SessionManager(this).getToken())
                .add("message", message)
                .add("rating", 1)
                .add("deviceInfo", "Model: " + Build.MODEL + " Android Version: " + Build.VERSION.RELEASE)
                .add("appVersion", 309)
                .build();
        RestClient.getNewApiInterface().sendFeedback(params.getMap())
                .enqueue(new ResponseResolver<StatusMessage>(this, true, true, "AddFeedback", params.toString()) {
                    @Override
                    public void success(StatusMessage response) {
                        Toast.makeText(FeedbackActivity.this, "Thank you for your feedback", Toast.LENGTH_SHORT).show();
                        // finish runs only on success, so after a failed send the typed message
                        // stays on screen for another try.
                        finish();
                    }

                    @Override
                    public void failure(APIError error) {
                        // the resolver shows the message
                    }
                });
    }
}
