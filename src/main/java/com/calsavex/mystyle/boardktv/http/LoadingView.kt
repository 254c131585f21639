package com.calsavex.mystyle.boardktv.http

import com.calsavex.mystyle.boardktv.widget.loading.LoadingLayout

/**
 * A screen whose loading state is shown by a LoadingLayout.
 */
interface LoadingView {
    fun getLoadStatus(): Int?

    fun setLoadStatus(status: Int)

    fun getLoadingView(): LoadingLayout?

    fun setLoadingView(view: LoadingLayout?)
}
