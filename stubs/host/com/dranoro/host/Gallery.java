// Stands in for the phone's gallery: answers an image picker (ACTION_PICK / ACTION_GET_CONTENT) that
// an activity started for result with a small PNG at a content Uri that openInputStream reads.
package com.dranoro.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.shadows.ShadowActivity;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Gallery {

	public static final Uri IMAGE = Uri.parse("content://media/external/images/media/1");

	/** Picks the image: answers the picker that activity started, RESULT_OK with IMAGE as data. */
	public static void pick(Activity activity) {
		byte[] png = png();
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(IMAGE, () -> new ByteArrayInputStream(png));
		shadowOf(activity).receiveResult(picker(activity), Activity.RESULT_OK, new Intent().setData(IMAGE));
	}

	/** Leaves the picker without choosing: RESULT_CANCELED, no data. */
	public static void cancel(Activity activity) {
		shadowOf(activity).receiveResult(picker(activity), Activity.RESULT_CANCELED, null);
	}

	private static Intent picker(Activity activity) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		if (started == null || !(Intent.ACTION_PICK.equals(started.intent.getAction())
				|| Intent.ACTION_GET_CONTENT.equals(started.intent.getAction()))) {
			throw new IllegalStateException("no image picker started");
		}
		return started.intent;
	}

	// A 96x96 PNG in one colour.
	private static byte[] png() {
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 96; x++) {
			for (int y = 0; y < 96; y++) {
				image.setRGB(x, y, new Color(200, 80, 120).getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}
}
