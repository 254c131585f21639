package com.calsavex.mystyle.ukids.extension

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * The app-wide event stream: remote commands, media events and the like are published here and
 * the screens subscribe to it. Serialized, so any thread may publish.
 */
val mPublish: Subject<Any> = PublishSubject.create<Any>().toSerialized()

/**
 * Screens to reload, by simple class name (or a fragment's refresh key): a true entry makes the
 * screen reload the next time it starts.
 */
val refreshMap = HashMap<String, Boolean>()
