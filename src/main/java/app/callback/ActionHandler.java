/*
 * Declares a two-argument test, a value handler and a Context accessor.
 */
package app.callback;

import context.Context;

public interface ActionHandler<R>
{
    boolean test(Object first, Object second);
    void handle(Object value);
    Context getContext();
}
