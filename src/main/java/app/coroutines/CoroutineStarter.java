/*
 * Starts continuations and receiver blocks through b_2 and k_2. Any failure during start-up goes
 * to the completion's g first and is then rethrown to the caller, so both of them see it.
 */
package app.coroutines;

import a8.k_2;

import b7.m_2;
import b7.n_2;
import b7.s_2;

import d7.d_2;

import e7.b_2;

import l7.l_2;
import l7.p_2;

public final class CoroutineStarter {
   // Resumes the continuation with the failure, then rethrows it to the caller.
   private static final void resumeWithException(d_2<?> $this$resumeWithException, Throwable exception) {
      m_2.a_2 companion = m_2.m;
      $this$resumeWithException.g(m_2.a(n_2.a(exception)));
      throw sneakyThrow(exception);
   }

   /**
    * The resume passes null and 2 for the remaining k_2.c parameters, so this path installs no
    * cancellation callback, unlike startCoroutineWithReceiver.
    */
   public static final void startCoroutine(d_2<? super s_2> $this$startCoroutine, d_2<?> completion) {
      try {
         d_2 intercepted = b_2.b($this$startCoroutine);
         m_2.a_2 companion = m_2.m;
         k_2.c(intercepted, m_2.a(s_2.a), (l_2)null, 2, (Object)null);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }

   }

   public static final <R, T> void startCoroutineWithReceiver(p_2<? super R, ? super d_2<? super T>, ? extends Object> $this$startCoroutineWithReceiver, R receiver, d_2<? super T> completion, l_2<? super Throwable, s_2> onCancellation) {
      try {
         // The block, receiver and completion are combined before interception, so a throw from
         // either step reaches the catch below.
         d_2 intercepted = b_2.b(b_2.a($this$startCoroutineWithReceiver, receiver, completion));
         m_2.a_2 companion = m_2.m;
         k_2.b(intercepted, m_2.a(s_2.a), onCancellation);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }

   }

   public static void startCoroutineWithReceiverDefault(p_2 block, Object receiver, d_2 completion, l_2 onCancellation, int mask, Object marker) {
      // Bit 4 of mask selects the default for onCancellation: mask 4 replaces it with null, while
      // mask 0 keeps the caller's callback.
      if ((mask & 4) != 0) {
         onCancellation = (l_2)null;
      }

      startCoroutineWithReceiver(block, receiver, completion, onCancellation);
   }

   // Throws any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is erased, so checked throwables pass through undeclared; the RuntimeException
      // return type only lets callers write throw before the call.
      throw (T) thrown;
   }
}
