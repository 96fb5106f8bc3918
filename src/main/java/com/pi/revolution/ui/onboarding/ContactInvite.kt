/*
 * Holds one phone contact and whether it is picked for an invite.
 */
package com.pi.revolution.ui.onboarding

data class ContactInvite(val name: String, val phoneNumber: String, var invite: Boolean = true)
