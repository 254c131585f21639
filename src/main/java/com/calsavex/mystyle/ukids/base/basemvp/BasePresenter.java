package com.calsavex.mystyle.ukids.base.basemvp;

import android.os.Bundle;

import androidx.lifecycle.LifecycleOwner;

/**
 * Base of the screens' presenters. The screen hands in its lifecycle owner (the models bind their
 * requests to it) and marks the presenter as needing a refresh when it shows an error or empty
 * page; a refresh clears the mark.
 */
public class BasePresenter<V extends IBaseView> {

    private V view;

    private LifecycleOwner lifecycleOwner;

    private boolean needRefresh = false;

    public BasePresenter(V view) {
        this.view = view;
    }

    public V getView() {
        return view;
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    public boolean getNeedRefresh() {
        return needRefresh;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    /**
     * Receives the screen's extras (or the fragment's arguments) once the screen has loaded.
     */
    public void initData(Bundle bundle) {
    }

    /**
     * Reloads the screen's data; subclasses call super and then request again.
     */
    public void doRefresh() {
        needRefresh = false;
    }

    /**
     * Drops the screen when it is destroyed, so late replies find no view.
     */
    public void resetView() {
        view = null;
    }
}
