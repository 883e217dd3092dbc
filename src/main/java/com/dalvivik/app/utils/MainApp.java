package com.dalvivik.app.utils;

import android.content.Context;

import com.dalvivik.app.R;

public class MainApp {

    /**
     * The app's path on the server, such as "/quiz/"; base URLs are the host followed by it.
     */
    public static String GetMainApp(Context context) {
        return context.getString(R.string.main_app_path);
    }
}
