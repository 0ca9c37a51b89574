/*
 * Project values; LANLAVIK is the fallback used for a missing project name.
 */
package com.lanlavik.common.persistence.notification

enum class Project {
    LANLAVIK,
    MIGRAINE
}
