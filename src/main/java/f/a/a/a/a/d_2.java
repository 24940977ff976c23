/*
 * Builds a c_2 from a context and a set of components, creating any component that is still null.
 * In a, the three b0.a fields come from static factories and i from its nested builder. c, d and e
 * are then built from values read from i, h is built from the context, and b is built from e, h,
 * g, f_4, two new b0.a values and the flag o. That order matters: i must exist before c, d and e,
 * and b must come last. m, set through b, is wrapped in a new l_2 on each call.
 */
package f.a.a.a.a;

import android.content.Context;

import f.a.a.a.a.o.l_2;

import java.util.Map;

public final class d_2 {
    private f.a.a.a.a.n.o.j_2 b;
    private f.a.a.a.a.n.o.z.e_2 c;
    private f.a.a.a.a.n.o.z.b_2 d;
    private f.a.a.a.a.n.o.a0.h_2 e;
    private f.a.a.a.a.n.o.b0.a f_4;
    private f.a.a.a.a.n.o.b0.a g;
    private f.a.a.a.a.n.o.a0.a.a_2 h;
    private f.a.a.a.a.n.o.a0.i_2 i;
    private f.a.a.a.a.o.d_2 j;
    private l_2.b_2 m;
    private f.a.a.a.a.n.o.b0.a n;
    /**
     * Created once and passed to every c_2 this builder makes.
     */
    private final Map<Class<?>, k_2<?, ?>> a_4 = new c.f.a<>();
    /**
     * Starts at 4 and is passed to c_2 unchanged.
     */
    private int k = 4;
    private f.a.a.a.a.r.g_2 l = new f.a.a.a.a.r.g_2();
    private boolean o = true;

    public c_2 a(Context context) {
        // Each component is filled only when null, so values set earlier or made by a previous
        // call are kept.
        if (this.f_4 == null) {
            this.f_4 = f.a.a.a.a.n.o.b0.a.f();
        }
        if (g == null) {
            g = f.a.a.a.a.n.o.b0.a.d();
        }
        if (n == null) {
            n = f.a.a.a.a.n.o.b0.a.b();
        }
        if (i == null) {
            // i is created before c, d and e because their constructor arguments are read from it.
            i = new f.a.a.a.a.n.o.a0.i_2.a(context).i();
        }
        if (j == null) {
            j = new f.a.a.a.a.o.f_2();
        }
        if (c == null) {
            int cSize = i.c();
            // A result of 0 or below selects f_2, and no value from i is passed.
            if (cSize > 0) {
                c = new f.a.a.a.a.n.o.z.k_2(cSize);
            } else {
                c = new f.a.a.a.a.n.o.z.f_2();
            }
        }
        if (d == null) {
            int dSize = i.b();
            d = new f.a.a.a.a.n.o.z.j_2(dSize);
        }
        if (e == null) {
            long eSize = i.e();
            e = new f.a.a.a.a.n.o.a0.g_2(eSize);
        }
        if (h == null) {
            h = new f.a.a.a.a.n.o.a0.f_2(context);
        }
        // Built last, because it needs e, h, g and f_4 to be set already.
        if (b == null) {
            f.a.a.a.a.n.o.a0.h_2 eValue = e;
            f.a.a.a.a.n.o.a0.a.a_2 hValue = h;
            f.a.a.a.a.n.o.b0.a gValue = g;
            f.a.a.a.a.n.o.b0.a fValue = this.f_4;
            f.a.a.a.a.n.o.b0.a hResult = f.a.a.a.a.n.o.b0.a.h();
            f.a.a.a.a.n.o.b0.a bResult = f.a.a.a.a.n.o.b0.a.b();
            boolean oValue = this.o;
            b = new f.a.a.a.a.n.o.j_2(eValue, hValue, gValue, fValue, hResult, bResult, oValue);
        }
        l_2.b_2 mValue = this.m;
        // m is still null here unless b(m) was called first.
        l_2 lInstance = new l_2(mValue);
        f.a.a.a.a.n.o.j_2 bValue = b;
        f.a.a.a.a.n.o.a0.h_2 eValue = e;
        f.a.a.a.a.n.o.z.e_2 cValue = c;
        f.a.a.a.a.n.o.z.b_2 dValue = d;
        f.a.a.a.a.o.d_2 jValue = j;
        int kValue = this.k;
        f.a.a.a.a.r.g_2 lValue = l;
        ee.almemex.R();
        Map aValue = this.a_4;
        return new c_2(context, bValue, eValue, cValue, dValue, lInstance, jValue, kValue, lValue, aValue);
    }

    /**
     * Takes effect only for calls to a made after it.
     */
    void b(l_2.b_2 m) {
        this.m = m;
    }
}
