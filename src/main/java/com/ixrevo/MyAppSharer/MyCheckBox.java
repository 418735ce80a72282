package com.ixrevo.MyAppSharer;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.view.transform.ViewAnimationProxy;

/**
 * A check box that toggles when tapped, tells its OnCheckListener and pops the new state in.
 */
public class MyCheckBox extends ImageView implements View.OnClickListener {
    public interface OnCheckListener {
        void onCheck(boolean checked);
    }

    private boolean checked = false;
    private OnCheckListener oncheckListener = null;

    public MyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.checkbox_off);
        setOnClickListener(this);
    }

    public void setOncheckListener(OnCheckListener oncheckListener) {
        this.oncheckListener = oncheckListener;
    }

    public void setCheckedNoAnimation(boolean checked) {
        this.checked = checked;
        setImageResource(checked ? R.drawable.checkbox_on : R.drawable.checkbox_off);
    }

    @Override
    public void onClick(View view) {
        setCheckedNoAnimation(!checked);
        // The new state grows from half size
        ObjectAnimator.ofPropertyValuesHolder(ViewAnimationProxy.obtain(this),
                PropertyValuesHolder.ofFloat("scaleX", 0.5f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 0.5f, 1f)).setDuration(200).start();
        if (oncheckListener != null) {
            oncheckListener.onCheck(checked);
        }
    }
}
