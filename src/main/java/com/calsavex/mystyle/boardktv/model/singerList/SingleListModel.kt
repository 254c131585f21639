/*
 * Fetches the app's singer categories and, for one category, pages of its singers. Both go through
 * HnRetrofit's shared api and the request extension, so results arrive on the main thread and are
 * bound to owner's lifecycle when owner is non-null.
 */
package com.calsavex.mystyle.boardktv.model.singerList

import androidx.lifecycle.LifecycleOwner
import com.calsavex.mystyle.boardktv.application.Constants
import com.calsavex.mystyle.boardktv.bean.CategoryBean
import com.calsavex.mystyle.boardktv.bean.SingleInfoBean
import com.calsavex.mystyle.boardktv.http.HnRetrofit
import com.calsavex.mystyle.boardktv.http.request

class SingleListModel {

    /** The singer categories of this app. */
    fun requestOneCategoryData(owner: LifecycleOwner?, onError: (Throwable) -> Unit, onOk: (List<CategoryBean>) -> Unit) {
        HnRetrofit.api.categoryList(Constants.app_id).request(owner, onError, onOk)
    }

    /** One page, from start, of the singers of the category uid. */
    fun requestToSingleList(owner: LifecycleOwner?, uid: String, start: Int, onError: (Throwable) -> Unit, onOk: (List<SingleInfoBean>) -> Unit) {
        // Only the category uid and offset are sent here; the app id is not added.
        HnRetrofit.api.singerList(uid, start).request(owner, onError, onOk)
    }
}
