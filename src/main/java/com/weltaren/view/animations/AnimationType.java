package com.weltaren.view.animations;

/**
 * Enum indicating animation types.
 * 
 */
public enum AnimationType {
	/**
	 * Rotation Animation
	 */
	ROTATE,
	/**
	 * Scale Animation
	 */
	SCALE,
	/**
	 * Slide Animation
	 */
	SLIDE
}
