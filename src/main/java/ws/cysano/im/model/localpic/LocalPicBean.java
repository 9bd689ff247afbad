/*
 * Holds one local picture's id, path, thumbnail path, processing flag and type; only the id and
 * path can be set here, and toString prints all five fields.
 */
package ws.cysano.im.model.localpic;

public class LocalPicBean {
	private int imgId;
	private String imgPath;
	private String thumbnailsPath;
	// 处理标记
	private int flag = 0;
	private String type;

	public void setImgId(int imgId) {
		this.imgId = imgId;
	}

	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	@Override
	public String toString() {
		return "LocalPicBean [imgId=" + imgId + ", imgPath=" + imgPath
				+ ", thumbnailsPath=" + thumbnailsPath + ", flag=" + flag
				+ ", type=" + type + "]";
	}

}
