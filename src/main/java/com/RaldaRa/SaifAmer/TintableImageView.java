package com.RaldaRa.SaifAmer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff.Mode;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    private ColorStateList tint;
    private Mode tintMode = Mode.SRC_IN;

    /**
     * This constructor reads no attributes, so no tint is applied until setImageTint is called.
     */
    public TintableImageView(Context context)
    {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        loadTintAttributes(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        // Only a stateful list can change color with the view state. A single color is applied
        // once and needs no refresh.
        if(tint != null && tint.isStateful())
        {
            applyTint();
        }
    }

    //---------------[ private helper functions ] ---------------

    /**
     * Loads image tint attributes from the given attribute set and styleable.
     *
     * @param context   Context.
     * @param attrs     Styleable attributes.
     * @param defStyle  Default styleable values.
     */
    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        // Without a context no attributes can be read, and the view stays untinted.
        if(context == null) {
            return;
        }

        try
        {
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

            // A resource id is tried first so AppCompatResources can resolve a color state list
            // resource. Otherwise the inline color value is read.
            int tintId = a.getResourceId(R.styleable.TintableImageView_tint, 0);

            if(tintId != 0) {
                tint = AppCompatResources.getColorStateList(context, tintId);
            }
            else {
                tint = a.getColorStateList(R.styleable.TintableImageView_tint);
            }

            a.recycle();

            // A missing resource is caught below and leaves tint unchanged, which is null for a
            // new view.
            applyTint();
        }
        catch (Resources.NotFoundException ex) {

        }
    }

    /**
     * Applies the tint to the current image set.
     */
    private void applyTint()
    {
        if(tint != null) {
            // States absent from the list fall back to color 0. With SRC_IN, that makes the image
            // fully transparent.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    //---------------[ public tint set methods ] ---------------

    /**
     * Set target image for tint.
     *
     * @param targetImageView Target image view. If this is {@code null} then an {@link IllegalArgumentException}
     * is thrown.
     *
     * @param targetImageResource Target image resource ID. If this is 0, the resource will not be applied and the image will be cleared instead.
     *
     * @param targetTintList	{@link android.content.res.ColorStateList} object for setting a tint color for each state of the view.
     */
    public static void setImageTint(TintableImageView targetImageView, int targetImageResource, ColorStateList targetTintList) {

        if(targetImageView == null) {
            throw new IllegalArgumentException("target tintableImageView is null");
        }

        // Resource id 0 clears the image instead of loading it.
        if(targetImageResource != 0) {
            targetImageView.setImageResource(targetImageResource);
        }
        else {
            targetImageView.setImageDrawable(null);
        }

        // The mode is always reset to SRC_IN, replacing any earlier mode.
        Mode targetTintMode = Mode.SRC_IN;

        targetImageView.tint = targetTintList;
        targetImageView.tintMode = targetTintMode;

        // A null list also sets tint to null, so later state changes stop reapplying a filter.
        if(targetTintList != null)
        {
            targetImageView.setColorFilter(targetTintList.getColorForState(targetImageView.getDrawableState(), 0), targetTintMode);
            targetImageView.invalidate();
        }
        else {
            targetImageView.clearColorFilter();
        }
    }
}
