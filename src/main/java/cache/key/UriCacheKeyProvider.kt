/*
 * Turns a Uri into a cache key; android.resource Uris get a suffix derived from the current
 * resource configuration so each configuration caches apart, while other Uris use their plain
 * text.
 */
package cache.key

import android.content.ContentResolver
import android.net.Uri
import config.ConfigUtils
import request.RequestContext

class UriCacheKeyProvider : CacheKeyProvider<Uri> {
    override fun cacheKey(key: Uri, request: RequestContext): String {
        return key.let { uri ->
            if (uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
                uri.toString() + "-" + ConfigUtils.configKey(request.context.resources.configuration)
            } else {
                uri.toString()
            }
        }
    }
}
