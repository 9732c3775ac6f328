package com.ads.sdk.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.ads.sdk.video.VideoConstants;

import java.util.ArrayList;

/**
 * Holds the ad display settings. Unset integer fields are -1, and the type starts as
 * VideoConstants.BASE.
 */
public class AdConfig {
    private int type = VideoConstants.BASE;
    private Context context;
    private boolean autoPlay = false;
    private int maxWidth = -1;
    private int maxHeight = -1;
    private int position = -1;
    private int duration = -1;
    private boolean fullscreen = false;
    private float volume = 0;
    private ArrayList<Pair<String, String>> params = new ArrayList<>();
    private int height = -1;
    private int width = -1;
    private boolean muted = false;
    private int timeout = -1;
    private boolean optOut = false;

    /**
     * Constructor
     *
     * @param context
     */
    public AdConfig(Context context) {
        this.context = context;
    }

    int getType() {
        return type;
    }

    /**
     * Set spot type
     *
     * @param type spot type
     */
    public void setType(int type) {
        this.type = type;
    }


    Context getContext() {
        return context;
    }

    /**
     * Set context
     *
     * @param context
     */
    void setContext(Context context) {
        this.context = context;
    }

    /**
     * Set max width
     *
     * @param maxWidth
     */
    void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    int getMaxWidth() {
        return -1;
    }

    /**
     * Set max height
     *
     * @param maxHeight
     */
    void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    int getMaxHeight() {
        return -1;
    }

    /**
     * Set muted
     *
     * @param muted
     */
    void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Get sound configuration
     */
    boolean isMuted() {
        return false;
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getPosition() {
        return position;
    }

    int getDuration() {
        return duration;
    }

    int getTimeout() {
        return timeout;
    }

    boolean isOptOut() {
        return optOut;
    }

    /**
     * Set position
     *
     * @param position
     */
    void setPosition(int position) {
        this.position = position;
    }

    /**
     * Returns the same field as getPosition.
     */
    int getPositionValue() {
        return position;
    }

    /**
     * Set duration
     *
     * @param duration
     */
    void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Returns the same field as getDuration.
     */
    int getDurationValue() {
        return duration;
    }

    /**
     * Set auto play
     *
     * @param autoPlay
     */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Get auto play
     *
     * @return
     */
    boolean isAutoPlay() {
        return autoPlay;
    }

    /**
     * Set volume value
     *
     * @param volume
     */
    void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * Get volume value
     *
     * @return
     */
    float getVolume() {
        return volume;
    }

    /**
     * Add one param to param list
     *
     * @param key
     * @param value
     */
    void addParam(String key, String value) {
        // An empty or null key and a null value are ignored. Duplicates are kept, so one key can
        // appear more than once.
        if (!TextUtils.isEmpty(key) && value != null) {
            params.add(new Pair<String, String>(key, value));
        }
    }

    /**
     * Delete one param from param list
     *
     * @param key
     */
    void removeParam(String key) {
        // Removes only the first pair with this key, so a key added twice needs two calls.
        if (!TextUtils.isEmpty(key)) {
            for (int i = 0; i < params.size(); i++) {
                if (params.get(i).first.equals(key)) {
                    params.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Clear params
     */
    void clearParams() {
        params.clear();
    }

    /**
     * Returns the live list, so changes made by the caller change this config.
     */
    ArrayList<Pair<String, String>> getParams() {
        return params;
    }

    void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }
}
