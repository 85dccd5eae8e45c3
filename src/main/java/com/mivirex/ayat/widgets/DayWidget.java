/*
 * Widget provider whose only own behavior is reporting widget type 0.
 */
package com.mivirex.ayat.widgets;

import app.widget.ReferenceWidgetProvider;

public final class DayWidget extends ReferenceWidgetProvider {
	@Override
	public final int getWidgetType() {
		return 0;
	}
}
