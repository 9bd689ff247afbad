package ws.cysano.im.ui.others;

/**
 * One app of the recommended-apps list: its name, one-line description, icon, the address its
 * apk is downloaded from and the file name (without ".apk") it is saved under.
 */
public class RecommendApp {
	public String name;
	public String description;
	public String downloadUrl;
	public int iconResId;
	public String fileName;
}
