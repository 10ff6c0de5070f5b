// Stand-in for androidx.fragment.app's transition state, under the obfuscated names cast to.
package androidx.fragment.app

class r0_2 {
  class c_2
}

class f_2 {
  class g_2
}
