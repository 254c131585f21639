package com.calsavex.mystyle.boardktv.utils.PInP.bean;

/**
 * A recording of the singer made in the floating window: one stored row per video file.
 */
public class VideoCopysModel {

    public String userId;

    public String coverPath;

    public int width;

    public int height;

    public String songName;

    public int type;

    private String videoPath;

    public long createTime;

    /** true once the recording is finished and the file closed */
    public boolean complete;

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    @Override
    public String toString() {
        return "VideoCopysModel{songName=" + songName + ", videoPath=" + videoPath + ", type=" + type
                + ", createTime=" + createTime + ", complete=" + complete + "}";
    }
}
