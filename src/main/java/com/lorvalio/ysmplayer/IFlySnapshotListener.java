package com.lorvalio.ysmplayer;

import android.graphics.YuvImage;

import java.nio.ByteBuffer;

/**
 * Receives a snapshot of the preview image, as RGBA pixels or as a camera YUV image.
 */
public interface IFlySnapshotListener {
	void onImageArrived(ByteBuffer image, int width, int height);

	void onImageArrived(YuvImage image, int rotation, int cropRight, int cropBottom);
}
