package com.lanlavik.android.content

import android.content.SharedPreferences
import com.lanlavik.common.persistence.sharedPrefs.toSharedPrefLongArray
import com.lanlavik.common.persistence.sharedPrefs.toSharedPrefString
import com.lanlavik.rxjava.BallisticSubject
import com.lanlavik.util.fold
import java.util.Optional
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

inline fun <reified T : Any> SharedPreferences.getBehaviorSubject(key: String) =
        BallisticSubject.create<Optional<T>>({ get(key) }, { set(key, it) })

/**
 * Delegate a [SharedPreferences] value to an object member. Changes to the member value will be persisted
 * immediately. Null values in the set() will be persisted as a removal; get() will return [defaultValue] if the
 * property is unset.
 *
 * Not threadsafe.
 */
@Deprecated(message = "Replace with optionalDelegates. Defaults should be defined at the repository layer and above.",
        replaceWith = ReplaceWith("this.optionalDelegate<T>(key)", "java.util.Optional"))
inline fun <reified T : Any> SharedPreferences.delegate(key: String, defaultValue: T) =
        object : ReadWriteProperty<Any, T> {
            // An absent key yields defaultValue; the default itself is never written.
            override fun getValue(thisRef: Any, property: KProperty<*>): T = get<T>(key).orElse(defaultValue)

            override fun setValue(thisRef: Any, property: KProperty<*>, value: T) =
                    set(key, Optional.ofNullable(value))
        }

/**
 * Delegate a [SharedPreferences] value to an object member. Changes to the member value will be persisted
 * immediately. Null values in the set() will be persisted as a removal.
 *
 * Not threadsafe.
 */
inline fun <reified T : Any> SharedPreferences.optionalDelegate(key: String): ReadWriteProperty<Any, Optional<T>> =
        object : ReadWriteProperty<Any, Optional<T>> {
            override fun getValue(thisRef: Any, property: KProperty<*>) = get<T>(key)

            override fun setValue(thisRef: Any, property: KProperty<*>, value: Optional<T>) =
                    set(key, value)
        }

fun <T : Any> SharedPreferences.set(key: String, optional: Optional<T>) {
    // This local operator lets `this[key] = it` below pick the typed putter; any other type throws
    // UnsupportedOperationException before anything is written.
    operator fun SharedPreferences.set(key: String, value: T) {
        when (value) {
            is Boolean -> editAndApply { putBoolean(key, value) }
            is Float -> editAndApply { putFloat(key, value) }
            is Int -> editAndApply { putInt(key, value) }
            is Long -> editAndApply { putLong(key, value) }
            is String -> editAndApply { putString(key, value) }
            is LongArray -> editAndApply { putString(key, value.toSharedPrefString()) }
            else -> throw UnsupportedOperationException("Invalid SharedPrefs value type")
        }
    }

    // A present value is written; an empty Optional removes the key, so get() then returns empty.
    optional.fold(
            { this[key] = it },
            { removeAndApply(key) }
    )
}

/**
 * @throws ClassCastException if the stored value is not a "T"
 */
inline fun <reified T : Any> SharedPreferences.get(key: String): Optional<T> {
    // Checking presence first makes the fallback values below unreachable, so a stored -1 or false
    // is never confused with a missing key.
    if (key !in this) return Optional.empty()

    @Suppress("UNCHECKED_CAST")
    return Optional.ofNullable(when (T::class) {
        Boolean::class -> getBoolean(key, false)
        Float::class -> getFloat(key, -1F)
        Int::class -> getInt(key, -1)
        Long::class -> getLong(key, -1L)
        String::class -> getString(key, null)
        // LongArray is stored as a String, so this must stay the inverse of toSharedPrefString in
        // set().
        LongArray::class -> getString(key, "").toSharedPrefLongArray()
        else -> throw UnsupportedOperationException("Invalid SharedPrefs value type")
    } as T)
}

fun SharedPreferences.removeAndApply(key: String) = editAndApply { remove(key) }

fun SharedPreferences.clearAndApply() = editAndApply { clear() }

fun SharedPreferences.editAndApply(operation: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    operation(editor)
    // apply() updates memory at once and writes to disk asynchronously, so reads right after see
    // the new value.
    editor.apply()
}
