package com.mivirex.ayat.widgets;

import app.widget.ReferenceWidgetProvider;

public final class TodayAyahWidget extends ReferenceWidgetProvider {
	@Override
	public final int getWidgetType() {
		return 3;
	}
}
