/*
 * Runs a two-argument block with a receiver and a continuation, then routes the outcome.
 * startCoroutineUndispatched reports through a wrapper of the completion, and invokeCoroutine
 * reports through the d0_2 object it is called on.
 */
package app.coroutines;

import a8.d0_2;
import a8.l0_2;

import b7.m_2;
import b7.n_2;

import d7.d_2;
import d7.g;

import e7.b_2;

import f7.h_2;

import l7.p_2;

import m7.v_2;

import v7.z1_2;
import v7.z_2;

public final class CoroutineBuilders {
   public static final <R, T> void startCoroutineUndispatched(p_2<? super R, ? super d_2<? super T>, ? extends Object> $this$startCoroutineUndispatched, R receiver, d_2<? super T> completion) {
      d_2 completionWrapper = h_2.a(completion);
      Object result;
      try {
         g context = completion.getContext();
         Object countOrElement = l0_2.c(context, (Object)null);

         try {
            result = ((p_2)v_2.a($this$startCoroutineUndispatched, 2)).j(receiver, completionWrapper);
         } finally {
            // This runs even when the block throws, so the value saved by l0_2.c before the call
            // is always handed back.
            l0_2.a(context, countOrElement);
         }
      } catch (Throwable e) {
         // A throw is passed to the wrapper and the method returns at once, so the marker check
         // below is skipped.
         m_2.a_2 companion = m_2.m;
         result = n_2.a(e);
         completionWrapper.g(m_2.a(result));
         return;
      }

      Object suspended = b_2.c();
      // Any result other than the marker from b_2.c() is reported at once; the marker itself is
      // not reported here.
      if (result != suspended) {
         completionWrapper.g(m_2.a(result));
      }

   }

   public static final <T, R> Object invokeCoroutine(d0_2<? super T> $this$invokeCoroutine, R receiver, p_2<? super R, ? super d_2<? super T>, ? extends Object> block) {
      Object result;
      try {
         result = ((p_2)v_2.a(block, 2)).j(receiver, $this$invokeCoroutine);
      } catch (Throwable e) {
         result = new z_2(e, false, 2, null);
      }

      Object suspended = b_2.c();
      if (result != suspended) {
         Object state = $this$invokeCoroutine.o0(result);
         // There are three outcomes: the z1_2.b state falls through to the marker return, a z_2
         // state rethrows its stored throwable, and any other state is returned after z1_2.h.
         if (state != z1_2.b) {
            if (state instanceof z_2) {
               throw sneakyThrow(((z_2)state).a);
            } else {
               return z1_2.h(state);
            }
         }
      }

      return b_2.c();
   }

   // Throws any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is unchecked and erased, so any Throwable, checked or not, leaves unchanged; the
      // RuntimeException return type only lets callers write throw before the call.
      throw (T) thrown;
   }
}
