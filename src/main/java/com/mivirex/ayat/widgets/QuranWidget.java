/*
 * Widget provider reporting type 2, the type that media-control broadcasts refresh.
 */
package com.mivirex.ayat.widgets;

import app.widget.ReferenceWidgetProvider;

public final class QuranWidget extends ReferenceWidgetProvider {
	@Override
	public final int getWidgetType() {
		return 2;
	}
}
