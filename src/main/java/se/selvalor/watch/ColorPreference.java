package se.selvalor.watch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

/** Shows the text colour in a swatch and asks the OpenIntents colour picker for a new one. */
public class ColorPreference extends Preference {

	private int color;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.color_swatch);
	}

	public void showColor(int color) {
		this.color = color;
		notifyChanged();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		view.findViewById(R.id.swatch).setBackgroundColor(color);
	}

	@Override
	protected void onClick() {
		Intent intent = new Intent("org.openintents.action.PICK_COLOR");
		intent.putExtra("org.openintents.extra.COLOR", color);
		// The answer comes back in the settings activity's onActivityResult, request 17.
		try {
			((Activity) getContext()).startActivityForResult(intent, 17);
		} catch (Exception e) {
			Toast.makeText(getContext(), "Failed to start color picker: " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}
}
