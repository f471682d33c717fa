/*
 * Adds an indeterminate horizontal progress bar straight into an Activity's decor view, hidden
 * until show is called. On every global layout pass it moves the bar to topOffset dp below the top
 * of the content view, stretches it six times vertically and tints it with the theme's
 * colorPrimary. show and hide only toggle visibility, and a new setTopOffset value takes effect at
 * the next layout pass.
 */
package com.garberen.android.ui.views;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;

import com.garberen.onelakeplace.R;
import com.garberen.android.util.CommonExtensionsKt;

@Deprecated
public class TopProgressIndicator {

    private final ProgressBar progressBar;
    /**
     * Offset in dp below the content view's top; it is converted to pixels on each layout pass.
     */
    private int topOffset = 24;

    public void hide() {
        progressBar.setVisibility(View.GONE);
    }

    public void show() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public TopProgressIndicator(final Activity activity) {
        // The height of 20 is raw pixels, not dp.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 20);
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(params);

        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();


        decorView.addView(progressBar);

        final ViewTreeObserver observer = decorView.getViewTreeObserver();
        // The listener is never removed, so it runs on every layout of the whole decor tree for as
        // long as that tree exists.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The content view is looked up once, when the listener is created, and reused on
            // every pass.
            View contentView = decorView.findViewById(android.R.id.content);


            @Override
            public void onGlobalLayout() {
                int top = contentView.getTop();
                // calc dp size
                Resources r = activity.getResources();
                float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topOffset, r.getDisplayMetrics());
                int color = CommonExtensionsKt.getThemedColor(activity, R.attr.colorPrimary);


                // setY places the bar relative to the decor view, so it overlays the content
                // instead of pushing it down.
                progressBar.setY(top + dp);
                progressBar.setScaleY(6);
                progressBar.getIndeterminateDrawable().setColorFilter(
                        color, PorterDuff.Mode.SRC_IN);
            }
        });


        progressBar.setVisibility(View.GONE);
    }

    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
    }
}
