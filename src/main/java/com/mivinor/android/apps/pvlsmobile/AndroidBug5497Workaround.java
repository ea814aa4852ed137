package com.mivinor.android.apps.pvlsmobile;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * In a full-screen window the soft keyboard does not resize the content, so it covers the page's
 * fields. This keeps the content view's child as tall as the window's visible frame, measured
 * again on each global layout.
 */
public class AndroidBug5497Workaround {

	public static void assistActivity(Activity activity) {
		new AndroidBug5497Workaround(activity);
	}

	private final View childOfContent;
	private int usableHeightPrevious;

	private AndroidBug5497Workaround(Activity activity) {
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		childOfContent = content.getChildAt(0);
		childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						possiblyResizeChildOfContent();
					}
				});
	}

	private void possiblyResizeChildOfContent() {
		Rect visible = new Rect();
		childOfContent.getWindowVisibleDisplayFrame(visible);
		int usableHeightNow = visible.height();
		if (usableHeightNow != usableHeightPrevious) {
			ViewGroup.LayoutParams params = childOfContent.getLayoutParams();
			params.height = usableHeightNow;
			childOfContent.requestLayout();
			usableHeightPrevious = usableHeightNow;
		}
	}
}
