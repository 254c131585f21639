/*
 * Status values that an update check reports through UpdateListener.
 */
package com.calsavex.checkupdate;

/**
 * 更新检查的各个结果
 */
public enum UpdateStatus {
    NEED,
    NO_NEED,
    START,
    FINISHED,
    FAILED,
    CANCEL,
    FILE_DOWNLOAD_CANCEL,
    INSTALL_FIAL
}
