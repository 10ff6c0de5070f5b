// Stand-in for the Firestore SDK's obfuscated query wrapper: a is the core query.
package com.google.firebase.firestore

import sync.QuerySpec

open class i(@JvmField val a: QuerySpec) {
    val coreQuery get() = a
}
