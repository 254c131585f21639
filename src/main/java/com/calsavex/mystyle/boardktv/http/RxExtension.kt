package com.calsavex.mystyle.boardktv.http

import com.calsavex.mystyle.boardktv.utils.LogUtils
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/**
 * Subscribes with [onNext]; an error of the stream, or one thrown by [onNext], ends the
 * subscription and is logged instead of crashing the app.
 */
fun <T> Observable<T>.subscribeSafe(onNext: (T) -> Unit): Disposable =
        subscribe({ onNext(it) }, { LogUtils.e("subscribeSafe", "stream error: $it") })
