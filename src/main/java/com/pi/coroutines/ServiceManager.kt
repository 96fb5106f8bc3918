/*
 * Process-wide registry mapping each class to one instance; registering again replaces it, and get
 * on an unregistered class throws.
 */
package com.pi.coroutines

object ServiceManager {
    private val registeredServices: HashMap<Class<*>, Any> = hashMapOf()

    operator fun <T> get(clazz: Class<T>): T {
        return registeredServices[clazz] as? T
            ?: throw IllegalArgumentException("No service registered for type ${clazz.simpleName}")
    }

    fun <T> register(clazz: Class<T>, instance: T) {
        registeredServices[clazz] = instance as Any
    }
}
