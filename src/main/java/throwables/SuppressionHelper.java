/*
 * Adds one throwable to another as suppressed by calling Throwable.addSuppressed through
 * reflection. The method lookup sits in a nested holder class whose static block runs once, on
 * first access to its fields. If no match is found the field stays null and addSuppressed does
 * nothing.
 */
package throwables;

import c7.e_2;

import java.lang.reflect.Method;

import m7.i_2;

public class SuppressionHelper {
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            i_2.e(cause, "cause");
            i_2.e(exception, "exception");
            Method addSuppressedMethod = SuppressionHelper.SuppressionMethods.addSuppressedMethod;
            if (addSuppressedMethod != null) {
                // Method.invoke wraps anything the target throws in InvocationTargetException, and
                // that wrapper is rethrown unchanged.
                addSuppressedMethod.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public o7.c_2 createStrategy() {
        return new o7.b_2();
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates as is. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    // Looks up Throwable's suppression methods by reflection
    private static final class SuppressionMethods {
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;
        public static final SuppressionMethods INSTANCE;

        static {
            INSTANCE = new SuppressionMethods();
            // getMethods returns public methods, inherited ones included, and the first match
            // wins.
            Method[] throwableMethods = Throwable.class.getMethods();
            i_2.d(throwableMethods, "throwableMethods");

            Method addSuppressed = null;
            for (Method method : throwableMethods) {
                if (i_2.a(method.getName(), "addSuppressed")) {
                    Class[] parameterTypes = method.getParameterTypes();
                    i_2.d(parameterTypes, "it.parameterTypes");
                    // A method is accepted only if its parameter types, passed through e_2.j,
                    // equal Throwable.class.
                    if (i_2.a(e_2.j(parameterTypes), Throwable.class)) {
                        addSuppressed = method;
                        break;
                    }
                }
            }

            addSuppressedMethod = addSuppressed;

            Method getSuppressed = null;
            for (Method method : throwableMethods) {
                // getSuppressed is matched by name alone.
                if (i_2.a(method.getName(), "getSuppressed")) {
                    getSuppressed = method;
                    break;
                }
            }

            getSuppressedMethod = getSuppressed;
        }
    }
}
