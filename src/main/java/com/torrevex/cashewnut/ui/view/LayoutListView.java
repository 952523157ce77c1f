package com.torrevex.cashewnut.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The file picker's list (layout file_list, id list); a plain ListView.
 */
public class LayoutListView extends ListView {

	public LayoutListView(Context context) {
		super(context);
	}

	public LayoutListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LayoutListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
