package com.weltaren.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.StateSet;
import android.widget.ImageView;

import com.weltaren.AssetCache;
import com.weltaren.BitmapListener;

public class ImageDrawables {

    /**
     * flipHorizontally - horizontally flips a bitmap
     * @param image the image to flip
     * @return the flipped image
     */
    public static Bitmap flipHorizontally(Bitmap image) {
        Matrix m = new Matrix();
        // createBitmap moves the mirrored bounds back into place, so the result keeps the input's
        // width and height. The input bitmap is left unchanged.
        m.preScale(-1, 1);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, false);
    }

    /**
     * createRoundedLayerDrawable - create a filled rounded box with a border
     * @param borderColor color to paint the border
     * @param borderWidth number of pixels of the border
     * @param fillColor fill color of the box
     * @param radius corner radius in pixels
     * @return a layer drawable
     */
    public static LayerDrawable createRoundedLayerDrawable(int borderColor, int borderWidth, int fillColor, int radius) {
        Drawable[] layers = new Drawable[2];

        // RoundRectShape takes eight radii, an x and y pair for each corner. With all eight equal,
        // every corner is the same circular arc. Null inset and inner radii make a solid shape.
        float[] outerRadii = {radius, radius, radius, radius, radius, radius, radius, radius};

        ShapeDrawable borderDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        borderDrawable.getPaint().setColor(borderColor);
        borderDrawable.getPaint().setStyle(Paint.Style.STROKE);
        // A stroke is centred on the shape's edge, so half of borderWidth falls outside the
        // bounds. For example, with a width of 4, 2 pixels lie outside.
        borderDrawable.getPaint().setStrokeWidth(borderWidth);

        ShapeDrawable fillDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        fillDrawable.getPaint().setColor(fillColor);
        fillDrawable.getPaint().setStyle(Paint.Style.FILL);

        // Layers draw in array order, so the fill goes first and the border is painted over it.
        layers[0] = fillDrawable;
        layers[1] = borderDrawable;

        return new LayerDrawable(layers);
    }

    /**
     * createStateListDrawable - create a drawable that changes according to a state (e.g. pressed state)
     * @param context the context of the caller
     * @param normalDrawableFileName the asset filename for the idle state
     * @param pressedDrawableFileName the asset filename for the pressed state
     * @return the loaded drawable asset
     */
    public static StateListDrawable createStateListDrawable(Context context,
                                                            String normalDrawableFileName,
                                                            String pressedDrawableFileName) {
        // States are added from the asset callbacks. If AssetLoader answers later, the returned
        // drawable is still empty and gets its states afterwards.
        StateListDrawable stateListDrawable = new StateListDrawable();

        //load pressed drawable
        AssetCache.loadAsset(context, pressedDrawableFileName, new BitmapListener() {
            @Override
            public void onBitmapLoaded(Bitmap responseBitmap) {
                Drawable secondDrawable = new BitmapDrawable(responseBitmap);
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, secondDrawable);       //set pressed state
            }

            @Override
            public void onBitmapError() {

            }
        });

        //load default drawable
        AssetCache.loadAsset(context, normalDrawableFileName, new BitmapListener() {
            @Override
            public void onBitmapLoaded(Bitmap responseBitmap) {
                Drawable firstDrawable = new BitmapDrawable(responseBitmap);
                // StateListDrawable picks the first matching state, and WILD_CARD matches
                // everything. The pressed state is selected only if it was added before this one.
                stateListDrawable.addState(StateSet.WILD_CARD, firstDrawable);      //default state
            }

            @Override
            public void onBitmapError() {

            }
        });

        return stateListDrawable;
    }

    /**
     * setLoadingPlaceholder - create a drawable for a loading placeholder. Will be shown in an
     *                         ImageView, while the image is still downloading.
     * @param context the context of the caller
     */
    public static void setLoadingPlaceholder(final Context context, final ImageView imageView){
        // The array is read when the LayerDrawable is built below. The icon is included only if
        // the load callback has already run by then.
        final Drawable[] drawableLayers = new Drawable[2];

        // Solid background layer drawn under the loading icon.
        int BACKGROUND_COLOR = 0xff075687;
        drawableLayers[0] = new ColorDrawable(BACKGROUND_COLOR);

        AssetCache.loadAsset(context, "ic_loading.png", new BitmapListener() {
            @Override
            public void onBitmapLoaded(Bitmap responseBitmap) {
                drawableLayers[1] = new BitmapDrawable(responseBitmap);
            }

            @Override
            public void onBitmapError() {

            }
        });

        LayerDrawable layeredDrawable = new LayerDrawable(drawableLayers);
        // With a null imageView the drawable is built and then dropped.
        if(imageView != null) {
            imageView.setImageDrawable(layeredDrawable);
        }
    }
}
