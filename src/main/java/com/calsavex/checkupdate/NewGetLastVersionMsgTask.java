/*
 * Asks the update server, method api/app/lastVersion, for the latest version and parses the JSON
 * reply into a GetLastVersionMsgResult.
 */
package com.calsavex.checkupdate;

import android.content.Context;

import com.obtazo.library.abs.AbsRequest;
import com.obtazo.library.abs.AbsTask;
import com.obtazo.library.listener.OnTaskCompleteListener;

import org.json.JSONObject;

/**
 * 向更新服务器查询最新版本
 */
public class NewGetLastVersionMsgTask extends AbsTask<GetLastVersionMsgResult> {

    public NewGetLastVersionMsgTask(Context context, NewGetLastVersionMsgRequest request,
                                    OnTaskCompleteListener<GetLastVersionMsgResult> listener) {
        super(context, request, listener);
    }

    @Override
    protected String getApiMethodName() {
        return "api/app/lastVersion";
    }

    @Override
    protected String getRequesturl() {
        // The base URL is read from the static NewUpdateManager.server on each call rather than
        // stored in the task.
        return NewUpdateManager.server;
    }

    @Override
    protected GetLastVersionMsgResult praseJson(JSONObject params) throws Throwable {
        GetLastVersionMsgResult result = new GetLastVersionMsgResult();
        result.forceUpdate = params.optInt("forceUpdate");
        result.version_code = params.getInt("version_code");
        result.version_name = params.optString("version_name");
        result.version_note = params.optString("version_note");
        result.file_name = params.getString("file_name");
        result.md5 = params.getString("md5");
        return result;
    }

    /**
     * 请求参数: 服务器类型, 播放器id, 当前版本号
     */
    public static class NewGetLastVersionMsgRequest extends AbsRequest {
        public int type;
        public String playerId;
        public String clientVersion;

        public NewGetLastVersionMsgRequest(int type, String playerId, String clientVersion) {
            this.type = type;
            this.playerId = playerId;
            this.clientVersion = clientVersion;
        }
    }
}
