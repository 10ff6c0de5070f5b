// Stand-in for androidx.fragment.app's transition state, under the obfuscated names read.
package androidx.fragment.app

class r0_2 {
  class c_2(val c: Any?)
}

class f_2 {
  class g_2(val n: Any?)
}

object i0_2 {
  val a = Any()
}
