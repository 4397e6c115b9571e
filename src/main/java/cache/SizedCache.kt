package cache

import android.util.LruCache

/** A cache that keeps at most [maxSize] entries, dropping the least recently used. */
class SizedCache(maxSize: Int) : LruCache<Any, Any>(maxSize)
