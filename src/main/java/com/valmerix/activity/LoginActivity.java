package com.valmerix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.valmerix.util.AppUtils;
import com.valmerix.util.SessionManager;

/**
 * Sign-in and sign-up. An existing account logs in with its email and password; a new one hands
 * its details to the explorer (JoinNewCourseActivity), which creates the account. The email field
 * is filled from the extra email. A signed-in user goes on to the home screen.
 */
public class LoginActivity extends ScreenActivity {
    private EditText emailInput, passwordInput, firstNameInput, lastNameInput;
    private RadioGroup genderGroup;

    @Override
    protected CharSequence screenTitle() {
        return "Log in or sign up";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A successful log-in saves the user and restarts this screen, which then goes on home.
        if (!TextUtils.isEmpty(new SessionManager(this).getToken())) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }
        emailInput = addInput("Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setText(getIntent().getStringExtra("email"));
        passwordInput = addInput("Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addButton("Log in", v -> AppUtils.loginWithPassword(this, emailInput.getText().toString().trim(), passwordInput.getText().toString()));
        addText("New here? Add your name and gender, then sign up.");
        firstNameInput = addInput("First name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        lastNameInput = addInput("Last name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        genderGroup = new RadioGroup(this);
        for (String gender : new String[]{"Male", "Female"}) {
            RadioButton button = new RadioButton(this);
            button.setText(gender);
            genderGroup.addView(button);
        }
        screen.addView(genderGroup);
        addButton("Sign up", v -> signUp());
    }

    /** The explorer signs up only when all five details came, so none may be empty. */
    private void signUp() {
        RadioButton gender = findViewById(genderGroup.getCheckedRadioButtonId());
        Bundle details = new Bundle();
        details.putString("first_name", firstNameInput.getText().toString().trim());
        details.putString("last_name", lastNameInput.getText().toString().trim());
        details.putString("email_address", emailInput.getText().toString().trim());
        details.putString("password", passwordInput.getText().toString());
        details.putString("gender", gender == null ? "" : gender.getText().toString());
        for (String key : details.keySet()) {
            if (TextUtils.isEmpty(details.getString(key))) {
                Toast.makeText(this, "Please fill in all the details", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        startActivity(new Intent(this, JoinNewCourseActivity.class).putExtras(details));
        finish();
    }
}
