/*
 * Animation callback for the shown total. On every frame it writes the animator's current value
 * into msgsValue, which is the text updateTotalMsgs reads as the start of its next animation.
 */
package com.tornerix.touchcleaner;

import android.animation.ValueAnimator;
import android.widget.TextView;

class TotalMsgsUpdateListener implements
		ValueAnimator.AnimatorUpdateListener {

	final DeleteMessages fragment;
	final TextView msgsValue;

	TotalMsgsUpdateListener(DeleteMessages fragment, TextView msgsValue) {
		this.fragment = fragment;
		this.msgsValue = msgsValue;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		msgsValue.setText("" + animation.getAnimatedValue());
	}

}
