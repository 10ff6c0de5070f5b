// Stand-in for the obfuscated AndroidX lifecycle Observer: one callback per observed value.
package androidx.lifecycle;

public interface u_2 {
    void d(Object value);
}
