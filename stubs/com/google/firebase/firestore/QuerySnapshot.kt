// Stand-in for the Firestore SDK's query snapshot: f is its metadata, f.b "from cache".
package com.google.firebase.firestore

class QuerySnapshot(fromCache: Boolean) {
    @JvmField val f = Metadata(fromCache)

    class Metadata(@JvmField val b: Boolean)
}
