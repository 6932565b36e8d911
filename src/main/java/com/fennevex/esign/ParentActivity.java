/*
 * Abstract AppCompat base activity requiring subclasses such as BaseActivity to implement the
 * response and failure callbacks.
 */
package com.fennevex.esign;

import android.support.v7.app.AppCompatActivity;

public abstract class ParentActivity extends AppCompatActivity {

    public abstract void onResponse(String response, String agent) throws Exception;

    public abstract void onFailure(int responseCode, String agent);
}
