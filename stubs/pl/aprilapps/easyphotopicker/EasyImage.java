// Stand-in for EasyImage (pl.aprilapps.easyphotopicker): starts the platform's gallery and camera intents
// and turns their results into an image file in the cache directory.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class EasyImage {
	public static final int REQUEST_GALLERY = 0x3e71;
	public static final int REQUEST_CAMERA = 0x3e72;
	/**
	 * Both values live only in static fields, so they are lost if the process restarts while the
	 * picker is open. cameraFile is then null, and the result falls back to the intent's data Uri.
	 * EasyImage keeps these values in shared preferences instead.
	 */
	private static int lastType;
	private static File cameraFile;

	public enum ImageSource { GALLERY, CAMERA }

	public interface Callbacks {
		void onImagePickerError(Exception e, ImageSource source, int type);

		void onImagePicked(File imageFile, ImageSource source, int type);

		void onCanceled(ImageSource source, int type);
	}

	private static File newFile(Context context) {
		File dir = new File(context.getCacheDir(), "EasyImage");
		dir.mkdirs();
		return new File(dir, UUID.randomUUID() + ".jpg");
	}

	public static void openGallery(Activity activity, int type) {
		lastType = type;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
		activity.startActivityForResult(intent, REQUEST_GALLERY);
	}

	public static void openCamera(Activity activity, int type) {
		lastType = type;
		cameraFile = newFile(activity);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
				FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", cameraFile))
				.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, REQUEST_CAMERA);
	}

	/**
	 * Gallery: copies data's Uri through the ContentResolver. Camera: the EXTRA_OUTPUT file, or data's Uri
	 * when the camera left that file empty. Results for other request codes are ignored.
	 */
	public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
		if (requestCode != REQUEST_GALLERY && requestCode != REQUEST_CAMERA) return;
		ImageSource source = requestCode == REQUEST_GALLERY ? ImageSource.GALLERY : ImageSource.CAMERA;
		if (resultCode != Activity.RESULT_OK) {
			callbacks.onCanceled(source, lastType);
			return;
		}
		File file = source == ImageSource.CAMERA ? cameraFile : null;
		try {
			if (file == null || file.length() == 0) {
				Uri uri = data == null ? null : data.getData();
				if (uri == null) throw new IOException("No image was returned");
				file = newFile(activity);
				try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
					if (in == null) throw new IOException("Cannot open " + uri);
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
				}
			}
		} catch (Exception e) {
			callbacks.onImagePickerError(e, source, lastType);
			return;
		}
		callbacks.onImagePicked(file, source, lastType);
	}
}
