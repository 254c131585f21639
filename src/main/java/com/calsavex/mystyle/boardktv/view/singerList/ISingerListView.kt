package com.calsavex.mystyle.boardktv.view.singerList

import com.calsavex.mystyle.boardktv.bean.CategoryBean
import com.calsavex.mystyle.boardktv.bean.SingleInfoBean
import com.calsavex.mystyle.ukids.base.basemvp.IBaseView

/**
 * The calls the singer list presenter makes into its screen: the categories, a page of singers
 * with its start index, and a separate error for singer requests.
 */
interface ISingerListView : IBaseView {
    fun updateOneCategoryData(data: List<CategoryBean>)
    fun updateUI(data: List<SingleInfoBean>, start: Int)
    fun onRequestErrorToSingerList(throwable: Throwable)
}
