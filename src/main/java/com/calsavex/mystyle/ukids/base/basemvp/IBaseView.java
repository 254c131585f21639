package com.calsavex.mystyle.ukids.base.basemvp;

/**
 * The view side of a presenter: every screen takes the errors of its requests.
 */
public interface IBaseView {
    void onRequestError(Throwable throwable);
}
