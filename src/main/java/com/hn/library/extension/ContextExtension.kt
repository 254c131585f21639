package com.hn.library.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Starts an activity of this app; from a context that is not an activity it starts in a new task.
 */
fun Context.startAppActivity(clazz: Class<*>) {
    startAppActivity(this, clazz, null)
}

fun startAppActivity(context: Context, clazz: Class<*>, bundle: Bundle?) {
    val intent = Intent(context, clazz)
    if (bundle != null) {
        intent.putExtras(bundle)
    }
    if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}
