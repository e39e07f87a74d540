package com.valmerix.activity;

import android.os.Bundle;
import android.widget.Toast;

/**
 * Stand-in for the subscription payment screen: billing is not rebuilt here, so it always answers
 * unpaid. It shows the plan with its offer text (extra ad_text); Buy only reports that payment is
 * unavailable, and nobody is ever marked subscribed.
 */
public class SubscriptionPaymentActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Valmerix Infinity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addText(getIntent().getStringExtra("ad_text"));
        addButton("Buy", v -> Toast.makeText(this, "Payment is unavailable", Toast.LENGTH_SHORT).show());
    }
}
