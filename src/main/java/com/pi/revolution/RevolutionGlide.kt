/*
 * Marks the app's Glide module so Glide generates its API.
 */
package com.pi.revolution

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class RevolutionGlide : AppGlideModule()
