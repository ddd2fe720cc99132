/*
 * Static forwarders: a and b hand their arguments to c's methods of the same name, and c returns
 * the inherited d.c() result unchanged.
 */
package l.y.j;

import l.b0.c.p_2;
import l.u;

public final class b extends d {
   public static <R, T> l.y.d<u> a(p_2<? super R, ? super l.y.d<? super T>, ? extends Object> block, R receiver, l.y.d<? super T> completion) {
      return c.a(block, receiver, completion);
   }

   public static <T> l.y.d<T> b(l.y.d<? super T> continuation) {
      return c.b(continuation);
   }

   public static Object c() {
      return d.c();
   }
}
