package io.evnera.customview.views.font;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoTextView extends TextView {
	
	public RobotoTextView(Context context) {
		super(context);
		applyTypefaces();
	}

	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypefaces();
	}

	public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTypefaces();
	}

	/**
	 * The four-argument TextView constructor exists only from Lollipop on.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP) 
	public RobotoTextView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		applyTypefaces();
	}
	
	/**
	 * Regular is used for normal style and Medium for bold, as the text style the view was built
	 * with says. RobotoTypefaces.init must run before any instance is built, or getInstance throws.
	 */
	private void applyTypefaces() {
		if (getTypeface() == null || !getTypeface().isBold())
			setTypeface(RobotoTypefaces.getInstance().getRegular(), Typeface.NORMAL);
		else
			setTypeface(RobotoTypefaces.getInstance().getMedium(), Typeface.NORMAL);
	}
}
