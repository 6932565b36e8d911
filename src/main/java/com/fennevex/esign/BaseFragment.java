/*
 * Base for fragments that keep a reference to their host activity and implement the same response
 * and failure callbacks as ParentActivity. Both onAttach overloads store the host, the Context
 * form only when that context is an Activity, and subclasses get simple info and error log
 * helpers.
 */
package com.fennevex.esign;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

public abstract class BaseFragment extends Fragment{

    public Activity baseActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Activity){
            baseActivity = (Activity) context;
        }
    }

    @Deprecated
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.baseActivity = activity;
    }


    public void infoLog(String tag, String msg){
        Log.i(tag,msg);
    }

    public void errorLog(String tag, String msg){
        Log.e(tag,msg);
    }

    public abstract void onResponse(String response, String agent) throws Exception;

    public abstract void onFailure(int responseCode, String agent);

}
