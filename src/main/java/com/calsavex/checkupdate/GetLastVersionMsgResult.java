/*
 * Holds the update server's latest-version reply as NewGetLastVersionMsgTask parses it;
 * version_code, file_name and md5 must be present.
 */
package com.calsavex.checkupdate;

import java.io.Serializable;

/**
 * 服务器返回的最新版本信息
 */
public class GetLastVersionMsgResult implements Serializable {
    /**
     * 1为强制更新
     */
    public int forceUpdate;
    public int version_code;
    public String version_name;
    public String version_note;
    /**
     * apk的下载地址
     */
    public String file_name;
    public String md5;
}
