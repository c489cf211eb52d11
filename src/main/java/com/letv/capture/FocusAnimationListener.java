/*
 * Centres the focus indicator on the touch point when the focus animation starts, and hides it
 * when the animation ends. Both views are read through the owning CameraManager.
 */
package com.letv.capture;

import android.animation.Animator;
import android.view.View;
import android.widget.RelativeLayout;

final class FocusAnimationListener implements Animator.AnimatorListener {
    final CameraManager owner;
    private final float focusX;
    private final float focusY;

    FocusAnimationListener(CameraManager cameraManager, float focusX, float focusY) {
        this.owner = cameraManager;
        this.focusX = focusX;
        this.focusY = focusY;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Also reached when the set is cancelled, so an interrupted animation still leaves the
        // indicator hidden.
        this.owner.focusView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // The cast requires the focus view to sit in a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) owner.focusView
                .getLayoutParams();
        // Margins centre the view on the touch. For a 100-pixel view touched at (300, 400), left
        // is 250 and top is 350. Right and bottom are measured from the preview view's far edges,
        // so the size stays fixed.
        layoutParams.leftMargin = (int) (focusX - layoutParams.width / 2);
        layoutParams.topMargin = (int) (focusY - layoutParams.height / 2);
        layoutParams.rightMargin = (int) (owner.previewView.getWidth() - focusX - layoutParams.width / 2);
        layoutParams.bottomMargin = (int) (owner.previewView.getHeight() - focusY - layoutParams.height / 2);
        owner.focusView.setLayoutParams(layoutParams);

        this.owner.focusView.setVisibility(View.VISIBLE);
    }
}
