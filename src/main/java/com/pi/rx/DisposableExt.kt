package com.pi.rx

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Adds this to the composite, so it is disposed together with it; with no composite nothing is
 * kept.
 */
fun Disposable.disposeWith(compositeDisposable: CompositeDisposable?) {
    compositeDisposable?.add(this)
}
