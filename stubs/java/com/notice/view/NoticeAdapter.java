package com.notice.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.notice.model.Notice;

/**
 * Stand-in for the in-app notice library's adapter (stubs/): binds a notice into the given layout,
 * whose views are android:id/title, android:id/summary (the content) and android:id/icon.
 */
public class NoticeAdapter {
    private final Context context;
    private final int layoutId;
    private final View.OnClickListener listener;

    public NoticeAdapter(Context context, int layoutId, View.OnClickListener listener) {
        this.context = context;
        this.layoutId = layoutId;
        this.listener = listener;
    }

    public View getView(Notice notice) {
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        ((TextView) view.findViewById(android.R.id.title)).setText(notice.getTitle());
        ((TextView) view.findViewById(android.R.id.summary)).setText(notice.getContent());
        if (!TextUtils.isEmpty(notice.getIcon())) {
            byte[] data = Base64.decode(notice.getIcon(), Base64.DEFAULT);
            ((ImageView) view.findViewById(android.R.id.icon))
                    .setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
        }
        view.setOnClickListener(listener);
        return view;
    }
}
