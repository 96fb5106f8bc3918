package com.pi.rxvalidation

import android.text.Editable
import android.widget.TextView
import com.pi.general.adapters.TextWatcherAdapter
import io.reactivex.Observable
import io.reactivex.functions.Function

object RxValidation {

    /**
     * Whether the field holds more than blanks: emitted at once, then on every text change,
     * until disposed.
     */
    fun isFieldFilled(field: TextView): Observable<Boolean> = Observable.create<Boolean> { emitter ->
        val watcher = object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable?) {
                emitter.onNext(!s.isNullOrBlank())
            }
        }
        emitter.onNext(!field.text.isNullOrBlank())
        field.addTextChangedListener(watcher)
        emitter.setCancellable { field.removeTextChangedListener(watcher) }
    }.distinctUntilChanged()

    /**
     * True while the latest value of every entry is true.
     */
    fun areAllEntriesValid(vararg entries: Observable<Boolean>): Observable<Boolean> =
        Observable.combineLatest<Boolean, Boolean>(entries.asList(), Function { values ->
            values.all { it == true }
        }).distinctUntilChanged()
}
