/*
 * Base for ad views that routes window attach, detach and visibility events into a
 * VisibilityTracker created during construction. The same view is given to the tracker as both the
 * view to watch and the callback. Subclasses therefore receive the tracker's results through
 * onViewVisible and onViewHidden, and can check readiness with isReady.
 */
package com.nornelix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.dravavo.bridge.VisibilityTracker;
import com.dravavo.bridge.VisibilityCallback;

/**
 * Forwards attach, detach and visibility changes to a VisibilityTracker, which also receives this view
 * as its VisibilityCallback.
 */
public abstract class AlxBaseAdView extends FrameLayout implements VisibilityCallback {
    private Context context;
    private VisibilityTracker delegate;

    public AlxBaseAdView(Context context) {
        super(context);
        init(context);
    }

    public AlxBaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public AlxBaseAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);

    }

    /**
     * Every constructor ends here, so the delegate exists once construction finishes; the null
     * checks in the callbacks below cover any call made before init has assigned it.
     */
    private void init(Context context) {
        this.context = context;
        this.delegate = new VisibilityTracker(this, this);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.delegate != null) {
            this.delegate.onAttached();
        }

    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.delegate != null) {
            this.delegate.onDetached();
        }

    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (this.delegate != null) {
            this.delegate.onVisibilityChanged();
        }

    }

    @Override
    public abstract void onViewVisible();

    @Override
    public abstract void onViewHidden();

    protected boolean isReady() {

        // Returns false while the tracker is absent, and otherwise whatever readiness the tracker
        // reports.
        return this.delegate != null && this.delegate.isReady();
    }

}
