/*
 * Base of the preference holders: keeps the listeners to tell when a stored value changes and
 * calls them after each write. Listeners are held weakly so a screen that forgets to leave is not
 * kept alive; the list is synchronized.
 */
package com.dortevo.smartyoutubetv2.common.prefs.common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class DataChangeBase {
    private final List<WeakReference<OnDataChange>> mListeners = new ArrayList<>();

    public interface OnDataChange {
        void onDataChange();
    }

    /**
     * Adds a listener; one already added is not added twice.
     */
    public void setOnChange(OnDataChange listener) {
        synchronized (mListeners) {
            for (WeakReference<OnDataChange> reference : mListeners) {
                if (reference.get() == listener) {
                    return;
                }
            }
            mListeners.add(new WeakReference<>(listener));
        }
    }

    protected void onDataChange() {
        List<OnDataChange> listeners = new ArrayList<>();
        synchronized (mListeners) {
            Iterator<WeakReference<OnDataChange>> iterator = mListeners.iterator();
            while (iterator.hasNext()) {
                OnDataChange listener = iterator.next().get();
                if (listener == null) {
                    iterator.remove();
                } else {
                    listeners.add(listener);
                }
            }
        }
        for (OnDataChange listener : listeners) {
            listener.onDataChange();
        }
    }
}
