// Stand-in for the Play Store's purchase screen that billing v3's BUY_INTENT opens.
// Nothing is paid here: the screen answers "user canceled" at once.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Answers RESULT_CANCELED with RESPONSE_CODE 1 (user canceled) and closes. */
public class StoreBuyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        finish();
    }
}
