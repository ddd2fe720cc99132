/*
 * Static entry points that each forward their arguments unchanged to one method of n_2, g, k_2,
 * i_2, l_2, h, j_2, m_2 or o_2 and return that method's result. Most take or return a d; a and q
 * return a t, and h, i, d, f and k take an l.y.d continuation and return Object. No state is kept,
 * so calls may come in any order.
 */
package m.a.d3;

import coroutines.core.o0;
import coroutines.core.y1;

public final class f {
   /**
    * a and q are the only methods returning a t; q takes a t as well.
    */
   public static final <T> t<T> a(p_2<T> source) {
      return n_2.a(source);
   }

   /**
    * b, e and l each turn a block into a d through g.a, g.b and g.c in turn; the blocks of b and e
    * take an m.a.c3.t, while l's takes an e.
    */
   public static final <T> d<T> b(l.b0.c.p_2<? super m.a.c3.t<? super T>, ? super l.y.d<? super l.u>, ? extends Object> block) {
      return g.a(block);
   }

   public static final <T> d<T> c(d<? extends T> flow, l.b0.c.q<? super e<? super T>, ? super Throwable, ? super l.y.d<? super l.u>, ? extends Object> action) {
      return k_2.a(flow, action);
   }

   /**
    * Unlike the other continuation methods, its continuation is typed on Throwable; the Object
    * result comes straight from k_2.b.
    */
   public static final <T> Object d(d<? extends T> flow, e<? super T> collector, l.y.d<? super Throwable> continuation) {
      return k_2.b(flow, collector, continuation);
   }

   public static final <T> d<T> e(l.b0.c.p_2<? super m.a.c3.t<? super T>, ? super l.y.d<? super l.u>, ? extends Object> block) {
      return g.b(block);
   }

   /**
    * f, i and m all forward to i_2, as a, b and c in turn.
    */
   public static final Object f(d<?> flow, l.y.d<? super l.u> continuation) {
      return i_2.a(flow, continuation);
   }

   public static final <T> d<T> g(d<? extends T> flow, l.b0.c.p_2<? super T, ? super l.y.d<? super Boolean>, ? extends Object> predicate) {
      return l_2.b(flow, predicate);
   }

   public static final <T> Object h(e<? super T> collector, m.a.c3.v<? extends T> channel, l.y.d<? super l.u> continuation) {
      return h.b(collector, channel, continuation);
   }

   public static final <T> Object i(e<? super T> collector, d<? extends T> flow, l.y.d<? super l.u> continuation) {
      return i_2.b(collector, flow, continuation);
   }

   /**
    * Returns nothing; its only effect is what j_2.b does with the collector.
    */
   public static final void j(e<?> collector) {
      j_2.b(collector);
   }

   public static final <T> Object k(d<? extends T> flow, l.y.d<? super T> continuation) {
      return m_2.a(flow, continuation);
   }

   public static final <T> d<T> l(l.b0.c.p_2<? super e<? super T>, ? super l.y.d<? super l.u>, ? extends Object> block) {
      return g.c(block);
   }

   /**
    * The only method that takes an o0 scope and returns a y1.
    */
   public static final <T> y1 m(d<? extends T> flow, o0 scope) {
      return i_2.c(flow, scope);
   }

   public static final <T> d<T> n(d<? extends T> flow, l.b0.c.q<? super e<? super T>, ? super Throwable, ? super l.y.d<? super l.u>, ? extends Object> action) {
      return j_2.d(flow, action);
   }

   public static final <T> d<T> o(d<? extends T> flow, l.b0.c.p_2<? super T, ? super l.y.d<? super l.u>, ? extends Object> action) {
      return o_2.a(flow, action);
   }

   public static final <T> d<T> p(d<? extends T> flow, l.b0.c.p_2<? super e<? super T>, ? super l.y.d<? super l.u>, ? extends Object> action) {
      return j_2.e(flow, action);
   }

   public static final <T> t<T> q(t<? extends T> flow, l.b0.c.p_2<? super e<? super T>, ? super l.y.d<? super l.u>, ? extends Object> action) {
      return n_2.b(flow, action);
   }

   /**
    * count reaches l_2.d as given, without any check here.
    */
   public static final <T> d<T> r(d<? extends T> flow, int count) {
      return l_2.d(flow, count);
   }

   public static final <T, R> d<R> s(d<? extends T> flow, l.b0.c.q<? super e<? super R>, ? super T, ? super l.y.d<? super Boolean>, ? extends Object> transform) {
      return l_2.e(flow, transform);
   }
}
