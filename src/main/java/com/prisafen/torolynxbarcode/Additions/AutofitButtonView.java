/*
 * A Button whose text shrinks or grows to fit, with the sizing delegated to an AutofitHelper built
 * in every constructor. The overridden setTextSize, setLines and setMaxLines pass each value first
 * to the Button and then to the helper, so the helper's limits follow the view. The remaining
 * methods read or set the helper's minimum and maximum size, its precision and whether it is
 * enabled.
 */
package com.prisafen.torolynxbarcode.Additions;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import me.grantland.widget.AutofitHelper;

public class AutofitButtonView extends Button implements AutofitHelper.OnTextSizeChangeListener {

    /**
     * Created once per view by setupAutofit; it stays null while the Button superclass constructor
     * is still running.
     */
    private AutofitHelper autofitHelper;

    public AutofitButtonView(Context context) {
        super(context);
        setupAutofit(context, null, 0);
    }

    public AutofitButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAutofit(context, attrs, 0);
    }

    public AutofitButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupAutofit(context, attrs, defStyleAttr);
    }

    private void setupAutofit(Context context, AttributeSet attrs, int defStyleAttr) {
        // The helper reads its settings from the same attrs and defStyleAttr as the Button, and
        // reports size changes back to this view.
        autofitHelper = AutofitHelper.create(this, attrs, defStyleAttr).addOnTextSizeChangeListener(this);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Any of these setters called from the superclass constructor runs before the helper
        // exists, so without the null check it would throw.
        if (autofitHelper != null) {
            autofitHelper.setTextSize(unit, size);
        }
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        // A fixed line count is passed to the helper as its maximum line count.
        if (autofitHelper != null) {
            autofitHelper.setMaxLines(lines);
        }
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        if (autofitHelper != null) {
            autofitHelper.setMaxLines(maxlines);
        }
    }

    public AutofitHelper getAutofitHelper() {return autofitHelper;}

    /**
     * These delegates have no null check, so they are only usable once a constructor has finished.
     */
    public void setSizeToFit(boolean sizeToFit) {autofitHelper.setEnabled(sizeToFit);}
    public float getMaxTextSize() {return autofitHelper.getMaxTextSize();}
    public void setMaxTextSize(float maxTextSize) {autofitHelper.setMaxTextSize(maxTextSize);}
    public float getMinTextSize() {return autofitHelper.getMinTextSize();}
    /**
     * The value is always read as sp, so 12 means 12sp.
     */
    public void setMinTextSize(int minTextSize) {autofitHelper.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, minTextSize);}
    public float getPrecision() {return autofitHelper.getPrecision();}
    public void setPrecision(float precision) {autofitHelper.setPrecision(precision);}

    @Override
    public void onTextSizeChange(float textSize, float oldTextSize) {

    }
}
