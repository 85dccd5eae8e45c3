package com.mivirex.ayat.widgets;

import app.widget.ReferenceWidgetProvider;

public final class TimelineWidget extends ReferenceWidgetProvider {
	@Override
	public final int getWidgetType() {
		return 1;
	}
}
