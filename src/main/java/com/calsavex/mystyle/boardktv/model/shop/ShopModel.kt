/*
 * Fetches pages of shop items and the shop's QR images through HnRetrofit's shared api and the
 * request extension. Each call runs on the IO scheduler, answers on the main thread and is bound
 * to owner's lifecycle when owner is non-null.
 */
package com.calsavex.mystyle.boardktv.model.shop

import androidx.lifecycle.LifecycleOwner
import com.calsavex.mystyle.boardktv.application.Constants
import com.calsavex.mystyle.boardktv.bean.ShopInfoBean
import com.calsavex.mystyle.boardktv.bean.ShopQrInfoBean
import com.calsavex.mystyle.boardktv.http.HnRetrofit
import com.calsavex.mystyle.boardktv.http.request

class ShopModel {

    /** One page, from start, of the shop's items. */
    fun requestToShopInfo(owner: LifecycleOwner?, start: Int, onError: (Throwable) -> Unit, onOk: (List<ShopInfoBean>) -> Unit) {
        // start goes to the server unchanged as the page offset, next to the app id.
        HnRetrofit.api.shopList(Constants.app_id, start).request(owner, onError, onOk)
    }

    /** The shop's QR images. */
    fun requestToQrCodeInfo(owner: LifecycleOwner?, onError: (Throwable) -> Unit, onOk: (ShopQrInfoBean) -> Unit) {
        HnRetrofit.api.shopQr(Constants.app_id).request(owner, onError, onOk)
    }
}
