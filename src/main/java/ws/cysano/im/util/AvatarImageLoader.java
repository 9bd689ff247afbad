/*
 * Shows a contact's avatar in an ImageView. loadAvatar reads the photo bytes from
 * HiddenContactDao, writes them to the avatar file path if no file exists there yet, decodes them
 * and sets a rounded bitmap. loadCachedImage gets the bitmap from the Contact itself instead. Both
 * fall back to the placeholder drawable given at construction when no bitmap results, while
 * decodeAvatar only decodes and touches neither files nor a view.
 */
package ws.cysano.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;

import ws.cysano.im.database3.HiddenContactDao;
import ws.cysano.im.model.contact.Contact;

public class AvatarImageLoader {
	private int placeholderRes = 0;
	private Context context;

	public AvatarImageLoader(Context context, int placeholderRes) {
		this.context = context;
		this.placeholderRes = placeholderRes;
	}

	public void loadAvatar(ImageView avatarImgView, long contactId) {
		Bitmap bitmap = null;

		if (bitmap == null) {
			byte[] image = HiddenContactDao.loadPhoto(contactId, context);
			if (image != null) {
				String path = AvatarFiles.getAvatarPath(contactId + "");
				File file = new File(path);
				// The file is written only when it is absent, so a later photo for the same id
				// leaves the old file unchanged.
				if (!file.exists()) {
					AvatarFiles.saveAvatarFile(image, path, context);
				}

				try {
					// decodeByteArray returns null for bytes it cannot decode, and a null bitmap
					// leads to the placeholder below.
					bitmap = BitmapFactory.decodeByteArray(image, 0,
							image.length);
				} catch (Exception e) {
					e.printStackTrace();
					bitmap = null;
				}
			}
		}

		if (bitmap != null) {
			avatarImgView.setImageBitmap(BitmapUtil.toRoundedBitmap(bitmap,
					2000));
		} else {
			avatarImgView.setImageDrawable(context.getResources().getDrawable(
					placeholderRes));
		}
	}

	public void loadCachedImage(ImageView avatarImgView, Contact contact) {
		Bitmap bitmap = null;
		if (bitmap == null) {
			bitmap = contact.loadBitmap(contact.contactId + "");
		}

		if (bitmap != null) {
			avatarImgView.setImageBitmap(BitmapUtil.toRoundedBitmap(bitmap,
					2000));
		} else {
			avatarImgView.setImageDrawable(context.getResources().getDrawable(
					placeholderRes));
		}
	}

	public static final Bitmap decodeAvatar(Context context, long contactId) {
		Bitmap bitmap = null;

		byte[] image = HiddenContactDao.loadPhoto(contactId, context);
		if (image != null) {
			try {
				bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
			} catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			}
		}
		// Null when no photo is stored or the bytes do not decode, so callers must check before
		// use.
		return bitmap;
	}
}
