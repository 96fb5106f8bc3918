package com.pi.rxvalidation

object StringFormatUtils {

    /**
     * Normalises a phone number towards E.164: digits only, keeping a leading '+'
     * ("+31 (6) 123-456" gives "+316123456"). A null number gives "".
     */
    fun formatPhoneNumberAsE164(number: String?): String {
        val trimmed = number?.trim().orEmpty()
        val digits = trimmed.filter { it.isDigit() }
        return if (trimmed.startsWith("+")) "+$digits" else digits
    }
}
