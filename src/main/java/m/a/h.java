/*
 * Static forwarders: a and b go to j_2.a and j_2.b, c and d to i_2.a and i_2.b, and e to j_2.c,
 * each with its arguments unchanged. c returns its T directly, while e takes a continuation and
 * returns Object.
 */
package m.a;

public final class h {
   public static final y1 a(o0 scope, l.y.g context, q0 start, l.b0.c.p_2<? super o0, ? super l.y.d<? super l.u>, ? extends Object> block) {
      return j_2.a(scope, context, start, block);
   }

   /**
    * b and d are raw-typed variants that also pass mask and marker through unchanged.
    */
   public static y1 b(o0 scope, l.y.g context, q0 start, l.b0.c.p_2 block, int mask, Object marker) {
      return j_2.b(scope, context, start, block, mask, marker);
   }

   public static final <T> T c(l.y.g context, l.b0.c.p_2<? super o0, ? super l.y.d<? super T>, ? extends Object> block) {
      return i_2.a(context, block);
   }

   public static Object d(l.y.g context, l.b0.c.p_2 block, int mask, Object marker) {
      return i_2.b(context, block, mask, marker);
   }

   public static final <T> Object e(l.y.g context, l.b0.c.p_2<? super o0, ? super l.y.d<? super T>, ? extends Object> block, l.y.d<? super T> continuation) {
      return j_2.c(context, block, continuation);
   }
}
