/*
 * Callback for an update check's status, with the server's version reply.
 */
package com.calsavex.checkupdate;

public interface UpdateListener {
    void onUpdateReturned(UpdateStatus status, GetLastVersionMsgResult result);
}
