package layout.helper;

import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.constraintlayout.widget.ConstraintHelper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.R;

/**
 * A helper that mirrors its own visibility and elevation onto the referenced Views
 * of its parent ConstraintLayout.
 */
public abstract class ElevationVisibilityHelper extends ConstraintHelper {

    public boolean applyVisibility;
    public boolean applyElevation;

    @Override
    public void setElevation(float elevation){
        super.setElevation(elevation);

        ViewParent parent = getParent();
        // Only a ConstraintLayout parent is passed to applyLayoutFeatures; a helper with no parent
        // or inside another layout changes only itself.
        if(parent != null && parent instanceof ConstraintLayout){
            applyLayoutFeatures((ConstraintLayout)parent);
        }
    }

    @Override
    public void setVisibility(int visibility){
        super.setVisibility(visibility);

        ViewParent parent = getParent();
        // Same rule as setElevation: the parent is passed to applyLayoutFeatures only when it is a
        // ConstraintLayout.
        if(parent != null && parent instanceof ConstraintLayout){
            applyLayoutFeatures((ConstraintLayout)parent);
        }
    }

    @Override
    public void applyLayoutFeaturesInConstraintSet(ConstraintLayout container){
        applyLayoutFeatures(container);
    }

    @Override
    public void init(AttributeSet attrs) {
        super.init(attrs);
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ConstraintLayout_Layout);
            final int count = typedArray.getIndexCount();
            for (int i = 0; i < count; i++) {
                int attribute = typedArray.getIndex(i);
                // Index 6 requests mirroring the visibility, index 22 the elevation
                if(attribute == 6){
                    applyVisibility = true;
                } else if(attribute == 22){
                    applyElevation = true;
                }
            }
            // The TypedArray goes back to the shared pool and must not be read after this.
            typedArray.recycle();
        }
    }

    /**
     * When attached to window, we need to make sure visibility and elevation are synced.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Nothing happens on attach unless the attributes set at least one of the two flags.
        if(applyVisibility || applyElevation){
            ViewParent parent = getParent();
            if(parent instanceof ConstraintLayout){

                final ConstraintLayout layout = (ConstraintLayout) parent;
                final int visibility = getVisibility();
                // Elevation does not exist before Lollipop, so it counts as 0 there and the
                // elevation branch below never runs.
                final float elevation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getElevation() : 0f;

                // Visits the first mCount entries of mIds; ids with no matching child in this layout are
                // skipped.
                for (int i = 0; i < mCount; i++) {
                    View view = layout.getViewById(mIds[i]);
                    if(view != null){
                        if(applyVisibility){
                            view.setVisibility(visibility);
                        }
                        // The helper's elevation is added on top of the view's current
                        // translationZ on each attach, not assigned; zero or negative elevation
                        // leaves views untouched.
                        if(applyElevation && elevation > 0){
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                view.setTranslationZ(view.getTranslationZ() + elevation);
                            }
                        }
                    }
                }

            }
        }
    }

    protected ElevationVisibilityHelper() {
        super(null);
    }
}
