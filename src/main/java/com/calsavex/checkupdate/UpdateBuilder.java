/*
 * Builds the update prompt from dialog_check_update and wires its two buttons to an
 * UpgradeClickListener. isForceUpdate is read only inside build, so setIsForceUpdate takes effect
 * only if it is called before build. The listener, by contrast, is read at click time.
 * setTvMessage and setTvVersion do nothing until build has found the text views.
 */
package com.calsavex.checkupdate;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calsavex.mystyle.boardktv.R;

/**
 * 更新提示框: 更新说明、版本号、更新与忽略按钮。build之后调用的setter直接修改已建好的控件
 */
public class UpdateBuilder {

    private boolean isForceUpdate;
    private UpgradeClickListener upgradeClickListener;
    private Dialog dialog;
    private TextView tvMessage;
    private TextView tvVersion;

    public UpdateBuilder setIsForceUpdate(boolean isForceUpdate) {
        this.isForceUpdate = isForceUpdate;
        return this;
    }

    public UpdateBuilder setUpgrageClickListener(UpgradeClickListener upgradeClickListener) {
        this.upgradeClickListener = upgradeClickListener;
        return this;
    }

    public Dialog build(Activity activity) {
        dialog = new Dialog(activity);
        dialog.setOwnerActivity(activity);
        dialog.setContentView(R.layout.dialog_check_update);
        tvMessage = dialog.findViewById(R.id.tvUpdateMessage);
        tvVersion = dialog.findViewById(R.id.tvUpdateVersion);
        Button btnIgnore = dialog.findViewById(R.id.btnUpdateIgnore);
        Button btnUpdate = dialog.findViewById(R.id.btnUpdateNow);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (upgradeClickListener != null) {
                    // The update button does not dismiss the dialog, unlike the ignore button.
                    upgradeClickListener.onUpdateCick();
                }
            }
        });
        btnIgnore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback, so the listener finds it already
                // closed.
                dialog.dismiss();
                if (upgradeClickListener != null) {
                    upgradeClickListener.onIgnoreClick();
                }
            }
        });
        // 强制更新时不能按返回键取消
        dialog.setCancelable(!isForceUpdate);
        // Focus starts on the update button, so pressing OK picks update by default.
        btnUpdate.requestFocus();
        return dialog;
    }

    public void setTvMessage(String message) {
        if (tvMessage != null) {
            tvMessage.setText(message);
        }
    }

    public void setTvVersion(String version) {
        if (tvVersion != null) {
            tvVersion.setText(version);
        }
    }
}
