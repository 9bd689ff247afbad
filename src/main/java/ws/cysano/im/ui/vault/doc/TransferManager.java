/*
 * Holds the app-wide queues of Dropbox download and upload tasks and runs each direction one task
 * at a time. Each queue is a FIFO in which only the head is executed. addUploadTask and
 * addDownloadTask execute a task only when it makes the queue size 1.
 * DropboxUploadTask.onPostExecute then calls removeFirstUpload and startNextUpload to move on, and
 * the download queue offers the same pair of calls. Beside each queue, a set of registered doc ids
 * keeps a document from being queued twice. When startNextUpload or startNextDownload finds its
 * queue empty, it broadcasts action_privatedoc_updownload_msg.
 */
package ws.cysano.im.ui.vault.doc;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import ws.cysano.im.model.AppDataManager;
import ws.cysano.im.service.BroadcastActions;

public class TransferManager {

    /**
     * Created lazily under the class lock by getInstance.
     */
    static private TransferManager instance;

    private Vector<DropboxDownloadTask> downloadTasks;
    private Vector<DropboxUploadTask> uploadTasks;

    // 已登记的下载、上传任务的id
    private Set<String> downloadingIds;
    /**
     * An id stays here from addUploadTask until removeFirstUpload, cancelUpload or cancelAll
     * removes it.
     */
    private Set<String> uploadingIds;

    private TransferManager() {
        downloadTasks = new Vector<DropboxDownloadTask>();
        uploadTasks = new Vector<DropboxUploadTask>();

        downloadingIds = new HashSet<String>();
        uploadingIds = new HashSet<String>();
    }

    public static synchronized TransferManager getInstance() {
        if (instance == null) {
            instance = new TransferManager();
        }
        return instance;
    }

    public void addUploadTask(DropboxUploadTask docUploadTask) {
        synchronized (uploadTasks) {
            // isUploadRegistered also registers the id, so this check-and-add runs under the
            // uploadTasks lock. A second task for an id that is already queued is dropped without
            // notice.
            if (isUploadRegistered(docUploadTask.getDocId()) == false) {
                uploadTasks.add(docUploadTask);
                // Size 1 means nothing was queued before, so this task becomes the head and starts
                // at once. Otherwise it waits until the tasks ahead of it finish and
                // startNextUpload reaches it.
                if (uploadTasks.size() == 1) {
                    docUploadTask.execute();
                }
            }
        }
    }

    // 添加下载任务
    public void addDownloadTask(DropboxDownloadTask downloadTask) {
        synchronized (downloadTasks) {
            if (isDownloadRegistered(downloadTask.getDocId()) == false) {

                downloadTasks.add(downloadTask);
                if (downloadTasks.size() == 1) {
                    downloadTask.execute();
                }
            } else {
                // An already-registered id is still queued when the task resumes from a positive
                // offset, so the same document can appear in the queue more than once.
                if (downloadTask.offset > 0) {
                    downloadTasks.add(downloadTask);
                    if (downloadTasks.size() == 1) {
                        downloadTask.execute();
                    }
                }
            }
        }
    }

    // 取消下载
    public void cancelDownload(String docId) {
        synchronized (downloadTasks) {
            // Every queued task with a matching id (compared case-insensitively) is stopped and
            // removed; unregistered ids are ignored.
            if (downloadingIds.contains(docId)) {
                Iterator<DropboxDownloadTask> it = downloadTasks.iterator();
                while (it.hasNext()) {
                    DropboxDownloadTask downloadTask = it.next();
                    if (downloadTask.getDocId().equalsIgnoreCase(docId)) {
                        downloadTask.cancelDownload();
                        it.remove();
                    }
                }
                downloadingIds.remove(docId);
            }
        }
    }

    // 取消上传
    public void cancelUpload(String docId) {
        synchronized (uploadTasks) {
            if (uploadingIds.contains(docId)) {
                Iterator<DropboxUploadTask> it = uploadTasks.iterator();
                while (it.hasNext()) {
                    DropboxUploadTask uploadTask = it.next();
                    if (uploadTask.getDocId().equalsIgnoreCase(docId)) {
                        // cancel(true) may also interrupt the thread of a task that is already
                        // running.
                        uploadTask.cancel(true);
                        it.remove();
                    }
                }
                uploadingIds.remove(docId);
            }
        }
    }

    // 判断下载任务是否已经在，不在则登记
    public boolean isDownloadRegistered(String docId) {
        boolean registered = false;
        // Returns true if the id is present. Otherwise it registers the id and returns false, so a
        // single call both tests and claims it.
        synchronized (downloadingIds) {
            if (downloadingIds.contains(docId)) {
                registered = true;

            } else {
                registered = false;
                System.out.println("下载管理器增加下载任务：" + docId);
                downloadingIds.add(docId);
            }
        }
        return registered;
    }

    // 判断上传任务是否已经在，不在则登记
    public boolean isUploadRegistered(String docId) {
        boolean registered = false;
        synchronized (uploadingIds) {
            if (uploadingIds.contains(docId)) {
                registered = true;
            } else {
                System.out.println("上传管理器增加上传任务：" + docId);
                registered = false;
                uploadingIds.add(docId);
            }
        }
        return registered;
    }

    // 执行下一个下载任务
    public DropboxDownloadTask startNextDownload() {
        synchronized (downloadTasks) {
            DropboxDownloadTask downloadTask = null;
            if (downloadTasks.size() > 0) {
                System.out.println("下载管理器：开始任务");
                downloadTask = downloadTasks.firstElement();
                // Executes the head without removing it. The finished task must already have been
                // removed, because executing the same AsyncTask twice throws.
                downloadTask.execute();
            } else {
                // An empty queue means no download is left, which listeners learn through this
                // broadcast.
                BroadcastActions.sendBroadcast(
                        "action_privatedoc_updownload_msg", AppDataManager
                                .peekInstance().getContext());
            }
            return downloadTask;
        }
    }

    // 删除下载任务
    public void removeFirstDownload() {
        synchronized (downloadTasks) {
            if (downloadTasks.size() > 0) {
                System.out.println("下载管理器：删除任务");
                DropboxDownloadTask downloadTask = downloadTasks.remove(0);
                // Removing the head also frees its id, so the document can be queued again.
                downloadingIds.remove(downloadTask.getDocId());
            }
        }
    }

    // 返回一个下载任务
    public DropboxDownloadTask peekDownload() {
        synchronized (downloadTasks) {
            DropboxDownloadTask downloadTask = null;
            if (downloadTasks.size() > 0) {
                System.out.println("下载管理器：获取任务");
                downloadTask = downloadTasks.firstElement();
            }
            return downloadTask;
        }
    }

    public int getDownloadCount() {
        return downloadTasks.size();
    }

    // 执行下一个上传任务
    public DropboxUploadTask startNextUpload() {
        synchronized (uploadTasks) {

            DropboxUploadTask u = null;
            if (uploadTasks.size() > 0) {
                System.out.println("上传管理器：开始任务");
                u = uploadTasks.firstElement();
                // As with downloads, the previous head must already be gone, or this would execute
                // a finished task again.
                u.execute();
            } else {
                BroadcastActions.sendBroadcast(
                        "action_privatedoc_updownload_msg", AppDataManager
                                .peekInstance().getContext());
            }
            return u;
        }
    }

    // 删除上传任务
    public void removeFirstUpload() {
        synchronized (uploadTasks) {
            if (uploadTasks.size() > 0) {
                System.out.println("上传管理器：删除任务");
                DropboxUploadTask u = uploadTasks.remove(0);
                uploadingIds.remove(u.getDocId());
            }
        }
    }

    // 返回一个上传任务
    public DropboxUploadTask peekUpload() {
        synchronized (uploadTasks) {
            DropboxUploadTask u = null;
            if (uploadTasks.size() > 0) {
                System.out.println("上传管理器：获取任务");
                u = uploadTasks.firstElement();
            }
            return u;

        }
    }

    // 取消全部
    public void cancelAll() {
        synchronized (uploadTasks) {
            if (uploadTasks.size() > 0) {
                // Queued tasks are executed only once they reach the head, so only the head is
                // aborted; the others are dropped before they start.
                DropboxUploadTask u = uploadTasks.firstElement();
                u.cancelUpload();
                uploadTasks.clear();
                uploadingIds.clear();
            }
        }
        synchronized (downloadTasks) {
            if (downloadTasks.size() > 0) {
                // Same for downloads, using the download task's own cancelDownload.
                DropboxDownloadTask downloadTask = downloadTasks.firstElement();
                downloadTask.cancelDownload();
                downloadTasks.clear();
                downloadingIds.clear();
            }
        }
    }

}
