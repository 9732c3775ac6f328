/*
 * Process-wide event bus keyed by int event type that holds listeners through weak references, so
 * registering does not keep a listener alive. addListener skips a listener already present for
 * that type, and removeListener drops matching entries. dispatch posts delivery to the main
 * looper, so callbacks run on the main thread after the caller returns. clear drops every
 * registration at once.
 */
package com.ads.sdk.video;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventCenter {

    public static final int EVENT_PREPARED = 3;

    public static final int EVENT_PLAY = 4;

    public static final int EVENT_COMPLETE = 5;

    public static final int EVENT_CLOSE = 13;

    private static EventCenter instance = null;
    private SparseArray<List<WeakReference<EventListener>>> listeners = null;
    private Handler handler;
    public EventCenter() {
        listeners = new SparseArray<List<WeakReference<EventListener>>>();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Created on the first call and shared afterwards.
     */
    public static EventCenter getInstance() {
        if(instance == null){
            instance = new EventCenter();
        }
        return instance;
    }

    /**
     * Duplicates are found by identity; entries whose referent was collected are skipped but not
     * pruned, so they stay in the list.
     */
    public void addListener(EventListener listener, int type) {
        List<WeakReference<EventListener>> refs = listeners.get(type);
        if(refs != null) {
            boolean exist = false;
            for(WeakReference<EventListener> ref: refs) {
                if(ref != null && ref.get() != null && ref.get() == listener) {
                    exist = true;
                    break;
                }
            }

            if(!exist) {
                refs.add(new WeakReference<EventListener>(listener));
            }

        } else {
            refs = new ArrayList<WeakReference<EventListener>>();
            refs.add(new WeakReference<EventListener>(listener));
            listeners.put(type, refs);
        }
    }

    /**
     * Removes every entry that refers to this same listener object; collected entries stay.
     */
    public void removeListener(EventListener listener, int type) {
        List<WeakReference<EventListener>> refs = listeners.get(type);
        if(refs != null) {
            Iterator<WeakReference<EventListener>> iter = refs.iterator();
            while(iter.hasNext()) {
                WeakReference<EventListener> l = iter.next();
                if(l.get() != null && l.get() == listener) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Event types with no list are ignored. Delivery iterates a copy, so a callback may add or
     * remove listeners for the same event without breaking the loop.
     */
    public void dispatch(final int event, final Object data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<WeakReference<EventListener>> refs = listeners.get(event);
                if(refs != null) {
                    for(WeakReference<EventListener> listener: new ArrayList<WeakReference<EventListener>>(refs)) {
                        if(listener != null) {
                            if(listener.get() != null)
                                listener.get().onEvent(event, data);
                        }
                    }
                }
            }
        });

    }

    /**
     * Drops registrations for all event types; listeners must register again afterwards.
     */
    public void clear() {
        listeners.clear();
    }

    public interface EventListener {
        public void onEvent(int event, Object data);
    }
}
