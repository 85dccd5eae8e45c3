/*
 * Spinner adapter that shows the selected item as white text with dp-based padding, for
 * HomeActivity.
 */
package app.geo;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivirex.ayat.nativeapp.HomeActivity;

public final class PaddedSpinnerAdapter extends ArrayAdapter<String> {
	public final HomeActivity activity;
	/**
	 * The context argument feeds ArrayAdapter, while activity is kept only for its dp conversions.
	 */
	public PaddedSpinnerAdapter(HomeActivity activity,HomeActivity context, String[] values) {
		super(context, android.R.layout.simple_spinner_item, values);
		this.activity=activity;
	}
	@Override
	public final View getView(int position, View recycled, ViewGroup parent) {
		// Only the collapsed view is restyled. Dropdown rows come from ArrayAdapter's own
		// getDropDownView.
		TextView row = (TextView) super.getView(position, recycled, parent);
		row.setTextColor(Color.WHITE);
		final HomeActivity activity = this.activity;
		// Uses 7 dp on the sides and 9 dp on top and bottom, converted by the activity so spacing
		// stays the same across screen densities.
		row.setPadding(activity.dp(7), activity.dp(9), activity.dp(7), activity.dp(9));
		return row;
	}
}
