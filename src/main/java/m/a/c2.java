/*
 * Seven static methods, each passing its arguments unchanged to the d2 method of the same name and
 * returning its result where one exists.
 */
package m.a;

import java.util.concurrent.CancellationException;

public final class c2 {
   public static final y a(y1 parent) {
      return d2.a(parent);
   }

   /**
    * b and d, like their d2 targets, take extra mask and marker arguments that are passed through
    * as given.
    */
   public static y b(y1 parent, int mask, Object marker) {
      return d2.b(parent, mask, marker);
   }

   public static final void c(l.y.g context, CancellationException cause) {
      d2.c(context, cause);
   }

   public static void d(l.y.g context, CancellationException cause, int mask, Object marker) {
      d2.d(context, cause, mask, marker);
   }

   public static final f1 e(y1 job, f1 handle) {
      return d2.e(job, handle);
   }

   public static final void f(l.y.g context) {
      d2.f(context);
   }

   public static final void g(y1 job) {
      d2.g(job);
   }
}
