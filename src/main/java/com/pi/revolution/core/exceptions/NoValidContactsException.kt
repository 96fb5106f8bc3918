/*
 * Signals that a contacts lookup produced no usable contacts.
 */
package com.pi.revolution.core.exceptions

class NoValidContactsException : Exception("There were no contacts found.")
