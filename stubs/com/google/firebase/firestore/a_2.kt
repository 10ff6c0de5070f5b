// Stand-in for the Firestore SDK's obfuscated aggregate field: count, or sum / average of a field.
package com.google.firebase.firestore

class a_2(@JvmField val operator: String, @JvmField val fieldPath: String?) {
    /** The key of this aggregate's value in a result, such as "count" or "sum_price". */
    val alias: String get() = if (fieldPath == null) operator else "${operator}_$fieldPath"
}
