/*
 * Declares a single integer error-code constant in a shared object.
 */
package com.pi.revolution.core.messaging

object ErrorCodes {
    const val SYNC_MANAGER_FETCH_IN_PROGRESS = 810200
}
