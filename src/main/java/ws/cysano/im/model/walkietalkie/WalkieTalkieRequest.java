/*
 * Bundles the inputs for one createWalkieTalkie call; each constructor fills startMode, time and
 * the fields one kind of start reads, leaving the rest null or false.
 */
package ws.cysano.im.model.walkietalkie;

import ws.cysano.im.model.download.DownloadTask;
import ws.cysano.im.model.download.UploadTask;

public class WalkieTalkieRequest {
	public int startMode;
	public long time;
	public DownloadTask downloadTask;
	public UploadTask session;
	public String path;
	public boolean isPublic;

	/**
	 * Fits modes 1 and 3, which read downloadTask.
	 */
	public WalkieTalkieRequest(int startMode, long time, boolean isPublic,
			DownloadTask task) {
		this.downloadTask = task;
		this.startMode = startMode;
		this.time = time;
		this.isPublic = isPublic;
	}

	/**
	 * Fits mode 0, which reads the upload session.
	 */
	public WalkieTalkieRequest(UploadTask session, int startMode, long time) {
		this.session = session;
		this.startMode = startMode;
		this.time = time;
	}

	/**
	 * Fits mode 2, whose path becomes the first native path.
	 */
	public WalkieTalkieRequest(int startMode, String path, long time) {
		this.startMode = startMode;
		this.path = path;
		this.time = time;
	}
}
