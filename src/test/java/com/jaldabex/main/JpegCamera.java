/*
 * This Robolectric shadow for Camera passes null as the JPEG callback to ShadowCamera, so that
 * class cannot also answer it. It then calls that callback itself with the static picture bytes a
 * test has set.
 */
package com.jaldabex.main;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's camera, whose pictures are the JPEG bytes a test gives it (its own are empty). */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {
	public static byte[] picture = new byte[0];
	@RealObject
	private Camera camera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		super.takePicture(shutter, raw, null);
		if (jpeg != null)
			jpeg.onPictureTaken(picture, camera);
	}
}
