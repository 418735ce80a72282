/*
 * Gives views alpha, pivot, rotation, scale and translation properties through an Animation. The
 * proxy attaches itself to the view as a zero-duration, fill-after animation and applies its
 * stored values as alpha and a matrix each time the view is transformed. obtain keeps one proxy
 * per view in a weak map. Each geometric setter first captures the old bounds, then stores the
 * value, then invalidates the parent over the union of the old and new bounds.
 */
package com.view.transform;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ViewAnimationProxy extends Animation {
    public static final boolean isPreHoneycomb;

    static {
        // Build.VERSION.SDK is a string and is parsed to an int before the comparison.
        isPreHoneycomb = Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB;
    }

    private final Camera camera = new Camera();
    private float alpha = 1f;
    private float pivotX, pivotY;
    /**
     * Until a pivot setter runs, applyMatrix uses the view's current centre, recomputed from its
     * size each time.
     */
    private boolean hasPivot;
    private float rotation, rotationX, rotationY;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float translationX, translationY;

    /**
     * bounds keeps the region from before a change, and tempBounds is scratch space for the region
     * after it. Both are reused so setters do not allocate.
     */
    private final RectF bounds = new RectF(),
            tempBounds = new RectF();
    private final Matrix matrix = new Matrix();
    /**
     * A weak reference, so the proxy does not keep the view alive. Every method copes with the
     * view having been cleared.
     */
    private final WeakReference<View> view;

    private ViewAnimationProxy(View view) {
        setDuration(0);
        // Zero duration with fill-after keeps the final transformation in force, so the stored
        // values persist.
        setFillAfter(true);
        view.setAnimation(this);
        this.view = new WeakReference<>(view);
    }

    //
    // Static factories.
    //

    private static final WeakHashMap<View, ViewAnimationProxy> proxies = new WeakHashMap<>();

    public static ViewAnimationProxy obtain(View view) {
        ViewAnimationProxy proxy = proxies.get(view);

        // A cached proxy is reused only while it is still the view's animation. If another
        // animation replaced it, a fresh proxy with default values is created.
        if (proxy == null || proxy != view.getAnimation()) {
            proxy = new ViewAnimationProxy(view);
            proxies.put(view, proxy);
        }

        return proxy;
    }

    //
    // View properties.
    //

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        // Alpha does not change the geometry, so only the view itself is invalidated.
        if (this.alpha != alpha) {
            this.alpha = alpha;

            View view = this.view.get();
            if (view != null)
                view.invalidate();
        }
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float pivotX) {
        // The first pivot call always runs so that hasPivot gets set, even for an equal value.
        // After setPivotX(10) on a 100x100 view, the pivot is (10, 0), not (10, 50).
        if (!hasPivot || this.pivotX != pivotX) {
            captureBounds();
            this.hasPivot = true;
            this.pivotX = pivotX;
            invalidateParent();
        }
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float pivotY) {
        if (!hasPivot || this.pivotY != pivotY) {
            captureBounds();
            this.hasPivot = true;
            this.pivotY = pivotY;
            invalidateParent();
        }
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        if (this.rotation != rotation) {
            // The old bounds must be captured before the value changes, or the vacated area would
            // not be redrawn.
            captureBounds();
            this.rotation = rotation;
            invalidateParent();
        }
    }

    public float getRotationX() {
        return rotationX;
    }

    public void setRotationX(float rotationX) {
        if (this.rotationX != rotationX) {
            captureBounds();
            this.rotationX = rotationX;
            invalidateParent();
        }
    }

    public float getRotationY() {
        return rotationY;
    }

    public void setRotationY(float rotationY) {
        if (this.rotationY != rotationY) {
            captureBounds();
            this.rotationY = rotationY;
            invalidateParent();
        }
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        if (this.scaleX != scaleX) {
            captureBounds();
            this.scaleX = scaleX;
            invalidateParent();
        }
    }

    public float getScaleY() {
        return this.scaleY;
    }

    public void setScaleY(float scaleY) {
        if (this.scaleY != scaleY) {
            captureBounds();
            this.scaleY = scaleY;
            invalidateParent();
        }
    }

    public int getScrollX() {
        View view = this.view.get();
        return view == null ? 0 : view.getScrollX();
    }

    public int getScrollY() {
        View view = this.view.get();
        return view == null ? 0 : view.getScrollY();
    }

    public float getTranslationX() {
        return translationX;
    }

    public void setTranslationX(float translationX) {
        if (this.translationX != translationX) {
            captureBounds();
            this.translationX = translationX;
            invalidateParent();
        }
    }

    public float getTranslationY() {
        return translationY;
    }

    public void setTranslationY(float translationY) {
        if (this.translationY != translationY) {
            captureBounds();
            this.translationY = translationY;
            invalidateParent();
        }
    }

    public float getX() {
        View view = this.view.get();
        // For example, left 20 with translationX 5 gives 25. setX(40) on that view sets
        // translationX to 20.
        return view == null ? 0 : view.getLeft() + translationX;
    }

    public void setX(float value) {
        View view = this.view.get();
        if (view != null) {
            setTranslationX(value - view.getLeft());
        }
    }

    public float getY() {
        View view = this.view.get();
        return view == null ? 0 : view.getTop() + translationY;
    }

    public void setY(float value) {
        View view = this.view.get();
        if (view != null) {
            setTranslationY(value - view.getTop());
        }
    }

    //
    // Animation.
    //

    private void captureBounds() {
        View view = this.view.get();
        if (view != null) {
            computeBounds(bounds, view);
        }
    }

    private void invalidateParent() {
        View view = this.view.get();
        // With no parent there is nothing to invalidate, but the value has already been stored.
        if (view == null || view.getParent() == null)
            return;

        RectF after = tempBounds;
        computeBounds(after, view);
        // The union covers both the area the view leaves and the area it moves into.
        after.union(bounds);

        ((View) view.getParent()).invalidate(
                (int) Math.floor(after.left),
                (int) Math.floor(after.top),
                (int) Math.ceil(after.right),
                (int) Math.ceil(after.bottom));
    }

    /**
     * Maps the view's local rectangle through the current transform and then shifts it into parent
     * coordinates.
     */
    private void computeBounds(RectF r, View view) {
        final float w = view.getWidth();
        final float h = view.getHeight();

        r.set(0, 0, w, h);

        final Matrix m = matrix;
        m.reset();
        applyMatrix(m, view);
        m.mapRect(r);

        r.offset(view.getLeft(), view.getTop());

        // A negative scale can flip the mapped rectangle, so its edges are swapped back into
        // order.
        if (r.right < r.left) {
            final float f = r.right;
            r.right = r.left;
            r.left = f;
        }

        if (r.bottom < r.top) {
            final float f = r.top;
            r.top = r.bottom;
            r.bottom = f;
        }
    }

    private void applyMatrix(Matrix m, View view) {
        final float w = view.getWidth();
        final float h = view.getHeight();

        float pX = hasPivot ? pivotX : w / 2;
        float pY = hasPivot ? pivotY : h / 2;

        final float rX = this.rotationX;
        final float rY = this.rotationY;
        final float rZ = this.rotation;

        if (rX != 0 || rY != 0 || rZ != 0) {
            final Camera camera = this.camera;
            camera.save();
            camera.rotateX(rX);
            camera.rotateY(rY);
            camera.rotateZ(-rZ);
            camera.getMatrix(m);
            camera.restore();

            // Moving the pivot to the origin and back makes the rotation turn about the pivot.
            m.preTranslate(-pX, -pY);
            m.postTranslate(pX, pY);
        }

        final float sX = scaleX;
        final float sY = this.scaleY;

        if (sX != 1.0f || sY != 1.0f) {
            m.postScale(sX, sY);

            // postScale scales about the origin, and this shift restores the pivot. With w 100, pX
            // 50 and sX 2, sPX is -50, so point 50 goes to 100 and then back to 50.
            float sPX = -(pX / w) * ((w * sX) - w);
            float sPY = -(pY / h) * ((h * sY) - h);

            m.postTranslate(sPX, sPY);
        }

        // Translation is applied last, so scale and rotation do not affect it.
        m.postTranslate(translationX, translationY);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        View view = this.view.get();
        if (view != null) {
            t.setAlpha(alpha);
            applyMatrix(t.getMatrix(), view);
        }
    }
}
