/*
 * Tracks running download tasks and the listeners waiting on each URL, so callers asking for the
 * same URL share one task. startDownload starts a task only when none is listed for its URL, then
 * adds the caller as a listener in either case. The task later calls onTaskFinished, which drops
 * the task, sends each listener of that URL a Boolean result and then forgets those listeners.
 * Most methods guard the listener map and task list with one lock, and callers reach them through
 * the lazily created shared instance.
 */
package com.ads.sdk.download;

import android.text.TextUtils;

import com.ads.sdk.tool.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DownloadManager {
    private static DownloadManager instance = null;

    /**
     * Maps a download URL to the listeners to notify when it finishes; a list holds a given
     * listener object at most once.
     */
    private HashMap<String, List<DownloadListener>> listeners = new HashMap<>();
    /**
     * Tasks that have started and not yet finished; startDownload adds at most one per URL.
     */
    private List<DownloadTask> tasks = new ArrayList<>();

    private Object lock = new Object();

    public interface DownloadListener {
        void onDownloadNotify(String url, Object message);
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * A listener already in the URL's list, compared by identity, is not added again; the first
     * listener for a URL creates its list.
     */
    public void addListener(DownloadListener listener, String url){
        synchronized (lock) {
            List<DownloadListener> list = listeners.get(url);
            if (list != null) {
                for (DownloadListener l : list) {
                    if (l != null) {
                        if (l == listener) {
                            return;
                        }
                    }
                }

                list.add(listener);
            } else {
                // 新建列表
                list = new ArrayList<>();
                list.add(listener);
                listeners.put(url, list);
            }
        }
    }

    @Deprecated
    private void removeListener(DownloadListener listener, String url){
        synchronized (lock) {
            List<DownloadListener> list = listeners.get(url);
            if (list != null) {
                Iterator<DownloadListener> iterator = list.iterator();
                while (iterator.hasNext()) {
                    DownloadListener l = iterator.next();
                    if (l != null) {
                        if (l == listener) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    public void removeListeners(String url) {
        listeners.remove(url);
    }

    /**
     * Returns without effect if the listener is null or the URL or name is empty. The listener's
     * type picks the task: an ApkDownloadTask listener gets a ResumableDownloadTask, any other
     * listener a FileDownloadTask.
     */
    public void startDownload(DownloadListener listener, String url, String name) {
        if (listener == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(name)) {
            Tool.logInfo("add downloadtask is null");
            return;
        }

        DownloadTask task;
        if (listener instanceof ApkDownloadTask) {
            task = new ResumableDownloadTask(url, name);
        } else {
            task = new FileDownloadTask(url, name);
        }

        // True means a task for this URL is already listed, so no second task starts and the
        // running one keeps its file.
        if (!getInstance().hasTask(task)) {
            Tool.logInfo("开始下载  " + url);
            tasks.add(task);
            task.start();
        } else {
            Tool.logInfo("已有相同的任务在下载中  " + url);
        }

        // Runs in both branches, so a second caller for a URL that is already downloading still
        // receives the running task's result.
        getInstance().addListener(listener, url);
    }

    /**
     * The task's boolean result is the message sent to every listener, so listeners test the
     * message for a Boolean.
     */
    public void onTaskFinished(DownloadTask task){
        boolean isSuccess = task.getResult();
        if (isSuccess) {
            Tool.logInfo("下载成功：" + task.getUrl());
        } else {
            Tool.logInfo("下载失败：" + task.getUrl());
        }
        removeTask(task);
        getInstance().notifyListeners(task.getUrl(), isSuccess);
        // Listeners are dropped after being notified, so a later download of the same URL starts
        // with an empty listener list.
        removeListeners(task.getUrl());
    }

    public boolean removeTask(DownloadTask task) {
        synchronized (lock) {
            Iterator<DownloadTask> iterator = tasks.iterator();
            while(iterator.hasNext()) {
                DownloadTask t = iterator.next();
                // Matches by identity, not by URL, so only this exact task object is removed.
                if (t == task) {
                    iterator.remove();
                    return true;
                }
            }
            return false;
        }
    }

    public boolean hasTask(DownloadTask task) {
        return task != null && hasTaskForUrl(task.getUrl());
    }

    /**
     * Compares URLs with equals; a null or empty URL never matches any task.
     */
    public boolean hasTaskForUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            Iterator<DownloadTask> iterator = tasks.iterator();
            while(iterator.hasNext()) {
                DownloadTask task = iterator.next();
                if (url.equals(task.getUrl())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasTasks() {
        return !tasks.isEmpty();
    }

    public void notifyListeners(String url, Object result) {
        synchronized (lock) {
            List<DownloadListener> list = listeners.get(url);
            if (list != null) {
                // Listeners run while the lock is held, on the thread that called notifyListeners.
                for (DownloadListener listener : list) {
                    if (listener != null) {
                        listener.onDownloadNotify(url, result);
                    }
                }
            }
        }
    }

    public void clearAll() {
        listeners.clear();
        tasks.clear();
    }
}
