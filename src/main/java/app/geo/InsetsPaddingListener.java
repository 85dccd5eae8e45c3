/*
 * Pads a root view so its content clears the system bars and the display cutout. Both modes behave
 * the same.
 */
package app.geo;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
	public final int mode;
	public InsetsPaddingListener(int mode) {
		this.mode=mode;
		
		
		
	}
	@Override
	public final WindowInsets onApplyWindowInsets(View root, WindowInsets insets) {
		switch(mode){
		case 0:
		// On Android 11 and later, each side's padding becomes the larger inset of the bars and
		// the cutout on that side. Earlier versions keep their existing padding.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
			root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
		}
		// The insets are returned unchanged, so child views still receive them.
		return insets;
		
		
		default:
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
			root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
		}
		return insets;

	}
		
	}
}
