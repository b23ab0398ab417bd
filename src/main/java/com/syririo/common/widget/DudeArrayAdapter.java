package com.syririo.common.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Base of the app's list adapters; subclasses inflate their own rows.
 */
public class DudeArrayAdapter<T> extends ArrayAdapter<T> {

    public DudeArrayAdapter(Context context, int resource) {
        super(context, resource);
    }
}
