/*
 * Reports deletions in three app storage directories as analytics error events. Its constructor
 * builds three FileObservers, each for DELETE and DELETE_SELF, and startWatching and stopWatching
 * switch all three together. An event with a null path is reported at once for any of the three.
 * Only the hidden images observer also counts deletions of files inside it and reports a burst.
 */
package ws.cysano.im.service;

import android.os.FileObserver;

import ws.cysano.im.analytics.AnalyticsReporter;
import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.model.paths.StoragePaths;
import ws.cysano.im.model.profile.UserProfile;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.util.DateUtil;

public class PhotoDeleteWatcher {
	private static PhotoDeleteWatcher instance;
	private FileObserver cysaNoDirObserver;
	private FileObserver photoDirObserver;
	private FileObserver imagesDirObserver;

	private String userIdString;
	private int deleteCount;
	private long lastDeleteTime;
	/**
	 * Creates the shared instance on first call; the constructor is public as well, so other
	 * instances can be made directly.
	 */
	public static PhotoDeleteWatcher getInstance(){
		if(instance == null){
			instance = new PhotoDeleteWatcher();
		}
		return instance;
	}
	public PhotoDeleteWatcher(){
		AppDataManager userData = AppDataManager.peekInstance();
		// Without an AppDataManager instance userIdString stays null, and every event is then sent
		// with a null label.
		if(userData!=null){
			UserProfile userSettings = userData.getOrCreateUserSettings();
			userIdString = String.valueOf(userSettings.kexinId);
		}
		createObservers();
	}
	public void createObservers(){
		photoDirObserver = new FileObserver(StoragePaths.hiddenImagesDir,FileObserver.DELETE_SELF|FileObserver.DELETE) {
			
			public void onEvent(int event, String path) {
				switch (event) {
				case FileObserver.DELETE:
				case FileObserver.DELETE_SELF:
					long deleteTime = DateUtil.currentTimeMillis();
					// A null path is sent as its own event and does not touch the burst counter.
					if(path == null)
					{
						AnalyticsReporter.sendEvent(KexinApp.getInstance(), "error", "photo_continuous_delete_hidden_directory_delete", userIdString, deleteTime);
					}else{
						// Math.abs also counts a clock step backwards as close. Example: the first
						// deletion finds lastDeleteTime 0, so the count resets to 0; each of the
						// next 20 within 5000 ms of the one before adds 1, so the 21st reaches 20.
						// A gap of 5 s or more resets the count.
						if((Math.abs(deleteTime-lastDeleteTime))<1000*5){
							deleteCount++;
						}else{
							deleteCount = 0;
						}
						lastDeleteTime = deleteTime;
						// After a report the count restarts at 0, so a long burst is reported
						// again after every further 20 close deletions.
						if(deleteCount>=20){
							AnalyticsReporter.sendEvent(KexinApp.getInstance(), "error", "photo_continuous_delete", userIdString, deleteTime);
							deleteCount = 0;
						}
					}
					
					break;

				default:
					break;
				}
			}
		};
		
		imagesDirObserver = new FileObserver(StoragePaths.imagesDir,FileObserver.DELETE_SELF|FileObserver.DELETE) {
			public void onEvent(int event, String path) {
				switch (event) {
				case FileObserver.DELETE:
				case FileObserver.DELETE_SELF:
					// This observer and the root one report only events with a null path and
					// ignore single file deletions.
					if(path == null)
					{
						long deleteTime = DateUtil.currentTimeMillis();
						AnalyticsReporter.sendEvent(KexinApp.getInstance(), "error", "photo_continuous_delete_images_directory_delete", userIdString, deleteTime);
					}
					
					break;

				default:
					break;
				}
			}
		};
		
		cysaNoDirObserver = new FileObserver(StoragePaths.rootDir,FileObserver.DELETE_SELF|FileObserver.DELETE) {
			public void onEvent(int event, String path) {
				switch (event) {
				case FileObserver.DELETE:
				case FileObserver.DELETE_SELF:
					if(path == null)
					{
						long deleteTime = DateUtil.currentTimeMillis();
						AnalyticsReporter.sendEvent(KexinApp.getInstance(), "error", "photo_continuous_delete_cysano_directory_delete", userIdString, deleteTime);
					}
					
					break;

				default:
					break;
				}
			}
		};
		
	}
	
	/**
	 * Each observer is null-checked before it is started, and stopWatching below does the same.
	 */
	public void startWatching(){
		if(photoDirObserver != null){
			photoDirObserver.startWatching();
		}
		if(imagesDirObserver != null){
			imagesDirObserver.startWatching();
		}
		if(cysaNoDirObserver != null){
			cysaNoDirObserver.startWatching();
		}
	}
	public void stopWatching(){
		if(photoDirObserver != null){
			photoDirObserver.stopWatching();
		}
		if(imagesDirObserver != null){
			imagesDirObserver.stopWatching();
		}
		if(cysaNoDirObserver != null){
			cysaNoDirObserver.stopWatching();
		}
	}
 	
}
