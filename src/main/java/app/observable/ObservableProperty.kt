/*
 * Stores one value of any type behind Kotlin property delegation. setValue asks beforeChange first
 * and, only if it returns true, stores the new value and then calls afterChange with the old and
 * new values.
 */
package app.observable

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Delegated property that lets subclasses veto and react to value changes.
 */
abstract class ObservableProperty(initialValue: Any?) :
    ReadWriteProperty<Any?, Any?> {

    private var value: Any? = initialValue

    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        return value
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
        val oldValue = this.value
        if (!beforeChange(property, oldValue, value)) {
            return
        }
        // Storing before afterChange means getValue called inside afterChange already sees the new
        // value.
        this.value = value
        afterChange(property, oldValue, value)
    }

    protected open fun beforeChange(property: KProperty<*>, oldValue: Any?, newValue: Any?): Boolean {
        return true
    }

    protected abstract fun afterChange(property: KProperty<*>, oldValue: Any?, newValue: Any?)
}
