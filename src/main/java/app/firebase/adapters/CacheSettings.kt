/*
 * Cache setting types: a base class, a persistent subclass and a config alias for that subclass.
 */
package app.firebase.adapters

/** Cache configuration: this base is the memory cache; [PersistentCache] keeps it on disk. */
open class CacheSettings

class PersistentCache : CacheSettings()

typealias PersistentCacheConfig = PersistentCache
