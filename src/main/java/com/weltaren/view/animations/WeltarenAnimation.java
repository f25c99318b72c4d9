package com.weltaren.view.animations;

import android.os.Parcelable;

/**
 * Base of the animations an offer screen can open with. It travels to the screen as the
 * Parcelable extra "ANIMATION_EXTRA", and the screen picks the animation by its concrete type.
 */
public abstract class WeltarenAnimation implements Parcelable {
}
