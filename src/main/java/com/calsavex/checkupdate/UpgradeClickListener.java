/*
 * Callbacks for the update dialog's two buttons, fired by UpdateBuilder.
 */
package com.calsavex.checkupdate;

public interface UpgradeClickListener {
    void onUpdateCick();

    void onIgnoreClick();
}
