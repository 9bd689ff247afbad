package ws.cysano.im.model.applockmanager;

/**
 * A row of the "appLock" table (LockAppTable): one app locked by a local account.
 * authorityId is the account, isLockOn 1 while the app is locked, imageType 1 when a lock screen
 * was chosen, imgPath that screen's type number as text, showPwdInput 1 when the lock screen asks
 * for the password.
 */
public class LockAppData {
	private int id;
	private String packageName;
	private String appName;
	private String imgPath;
	private int resId;
	private int imageType;
	private int isLockOn;
	private int authorityId;
	private int showPwdInput;

	public void setId(int id) {
		this.id = id;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public int getImageType() {
		return imageType;
	}

	public void setImageType(int imageType) {
		this.imageType = imageType;
	}

	public int getIsLockOn() {
		return isLockOn;
	}

	public void setIsLockOn(int isLockOn) {
		this.isLockOn = isLockOn;
	}

	public int getAuthorityId() {
		return authorityId;
	}

	public void setAuthorityId(int authorityId) {
		this.authorityId = authorityId;
	}

	public int getShowPwdInput() {
		return showPwdInput;
	}

	public void setShowPwdInput(int showPwdInput) {
		this.showPwdInput = showPwdInput;
	}
}
