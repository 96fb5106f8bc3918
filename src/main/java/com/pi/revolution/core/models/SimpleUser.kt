/*
 * Holds a user's id and name. Equality and hashing use the id alone, so two instances with
 * different names can be equal.
 */
package com.pi.revolution.core.models

class SimpleUser(val userId: String, val userName: String) {
    override fun equals(other: Any?): Boolean {
        return other is SimpleUser && userId == other.userId
    }

    override fun hashCode(): Int {
        return userId.hashCode()
    }
}
