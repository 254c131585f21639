/*
 * The calls the shop presenter makes into its screen: a page of items with its start index, and
 * the shop's QR images.
 */
package com.calsavex.mystyle.boardktv.view.shop

import com.calsavex.mystyle.boardktv.bean.ShopInfoBean
import com.calsavex.mystyle.boardktv.bean.ShopQrInfoBean
import com.calsavex.mystyle.ukids.base.basemvp.IBaseView

interface IShopView : IBaseView {
    fun updateUI(data: List<ShopInfoBean>, start: Int)
    fun updateQRUI(data: ShopQrInfoBean)
}
