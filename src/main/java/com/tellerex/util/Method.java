/*
 * Helpers around an Activity: the logged-in user id from the login preferences, whether the layout
 * runs right to left, and an alert with only an OK button.
 */
package com.tellerex.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.tellerex.interfaces.OnClick;

public class Method {

    private Activity activity;

    public Method(Activity activity, OnClick onClick) {
        this.activity = activity;
    }

    public String userId() {
        // Null when no user_id is stored.
        return activity.getSharedPreferences("login", Context.MODE_PRIVATE).getString("user_id", null);
    }

    public boolean isRtl() {
        return activity.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public void alertBox(String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
