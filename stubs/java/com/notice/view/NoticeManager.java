package com.notice.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.notice.model.Notice;

/**
 * Stand-in for the in-app notice library's manager (stubs/): shows the adapter's view over the
 * top of the screen of the activity given to init, and removes it after the duration when auto
 * dismiss is on. With hide-in-landscape on, nothing shows in landscape.
 */
public class NoticeManager {
    private static final NoticeManager INSTANCE = new NoticeManager();
    private static boolean autoDismiss;
    private static long duration;
    private static boolean hideInLandscape;
    private static Context context;

    private NoticeAdapter adapter;
    private View shown;

    public static void setAutoDismiss(boolean value) {
        autoDismiss = value;
    }

    public static void setDuration(long millis) {
        duration = millis;
    }

    public static void setHideInLandscape(boolean value) {
        hideInLandscape = value;
    }

    public static void init(Context activity) {
        context = activity;
    }

    public static Context getContext() {
        return context;
    }

    public static NoticeManager getInstance() {
        return INSTANCE;
    }

    public void setAdapter(NoticeAdapter adapter) {
        this.adapter = adapter;
    }

    public static void show(Notice notice) {
        if (hideInLandscape && context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        final ViewGroup screen = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        if (INSTANCE.shown != null) {
            screen.removeView(INSTANCE.shown);
        }
        final View view = INSTANCE.adapter.getView(notice);
        INSTANCE.shown = view;
        screen.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        if (autoDismiss) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    screen.removeView(view);
                }
            }, duration);
        }
    }
}
