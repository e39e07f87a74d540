package com.valmerix.activity;

/**
 * Frequently asked questions: a plain screen with its title.
 */
public class FAQActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Frequently Asked Questions";
    }
}
