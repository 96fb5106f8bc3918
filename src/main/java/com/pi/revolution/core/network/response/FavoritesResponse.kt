/*
 * Favorites reply: the ids are nested under data.favorites, and unlike the others it carries no
 * message.
 */
package com.pi.revolution.core.network.response

data class FavoritesResponse(
        val data: FavoritesList) {
    class FavoritesList(val favorites: List<String>)
}
