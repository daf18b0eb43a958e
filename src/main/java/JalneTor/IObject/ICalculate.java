/*
 * Evaluates arithmetic expressions written as strings. Get first calls ShortValue, which replaces
 * function calls, random ranges and parentheses with their numeric results. It then splits on the
 * operator with the lowest precedence and recurses into each piece, so "+" is handled first, then
 * "-", then "*", "/" and "%". Pieces with no operator left go to the getVar callback, which
 * supplies numbers for literals and variable names. Integer arithmetic is kept only while both
 * operands are Integer.
 */
package JalneTor.IObject;

import app.assets.AppUtils;
import app.assets.StringHelper;

import com.badlogic.gdx.math.MathUtils;

public class ICalculate {
    /**
     * Every leaf token, whether a literal or a name, is turned into a Number here; the class does
     * no leaf parsing of its own.
     */
    private AppUtils.Function<Number, String> getVar;

    public ICalculate(AppUtils.Function<Number, String> getVar) {
        this.getVar = getVar;
    }

    /**
     * The pieces are folded from the left: "10-3-2" splits into 10, 3 and 2 and gives (10-3)-2 =
     * 5.
     */
    private Number Get(String num, String s, AppUtils.BiFunction<Number, Number, Number> run) {
        String[] str = num.split(s);
        Number value = Get(str[0]);

        for (int i = 1; i < str.length; i++) {
            value = run.function(value, Get(str[i]));
        }

        return value;
    }

    /**
     * "[1,6]" gives an int from 1 to 6 inclusive, while "[0.5,2]" gives a float; the decision
     * rests only on whether the first bound contains a dot.
     */
    private Number GetRandom(String str) {
        String[] value = str.replace("[", "").replace("]", "").split(",");
        Number min = Get(value[0]);
        Number max = Get(value[1]);
        if (value[0].contains(".")) {
            return MathUtils.random(min.floatValue(), max.floatValue());
        } else {
            return MathUtils.random(min.intValue(), max.intValue());
        }
    }

    /**
     * Both numbers become float when the first contains a dot, and int otherwise: "min(3,2.5)"
     * truncates 2.5 to 2 and gives 2.
     */
    private Number PairNumber(String str, AppUtils.BiFunction<Number, Number, Number> run) {
        String[] str1 = str.split(",");
        Number value = Get(str1[0]);
        Number value1 = Get(str1[1]);
        Number num1;
        Number num2;
        if (str1[0].contains(".")) {
            num1 = value.floatValue();
            num2 = value1.floatValue();
        } else {
            num1 = value.intValue();
            num2 = value1.intValue();
        }
        return run.function(num1, num2);
    }

    public Number Get(String value) {
        value = ShortValue(value);
        // "5--3" becomes "5+3", which gives 8.
        value = value.replace("--", "+");
        // A leading sign gets a zero in front so the split has a left operand
        if (value.charAt(0) == '-' || value.charAt(0) == '+') value = "0" + value;

        // Addition binds loosest, so "2+3*4" splits into "2" and "3*4" and gives 2 + 12 = 14.
        if (value.contains("+")) return Get(value, "\\+", (n1, n2) -> {
            if (n1 instanceof Integer && n2 instanceof Integer)
                return n1.intValue() + n2.intValue();
            else return n1.floatValue() + n2.floatValue();
        });
        // Integer results are kept only when both sides are Integer; int division truncates, so
        // "7/2" gives 3 while "7.0/2" gives 3.5.
        // A minus right after "*", "/" or "%", or inside a number such as "1.0E-5", is a sign.
        if (value.matches(".*(?<![*/%]|\\dE)-.*")) return Get(value, "(?<![*/%]|\\dE)-", (n1, n2) -> {
            if (n1 instanceof Integer && n2 instanceof Integer)
                return n1.intValue() - n2.intValue();
            else return n1.floatValue() - n2.floatValue();
        });
        // "*", "/" and "%" bind alike: the last of them is split first, so "6*4/8" gives 24/8 = 3.
        if (value.matches(".*\\*[^/%]*")) return Get(value, "\\*(?=[^*/%]*$)", (n1, n2) -> {
            if (n1 instanceof Integer && n2 instanceof Integer)
                return n1.intValue() * n2.intValue();
            else return n1.floatValue() * n2.floatValue();
        });
        // This branch is reached only when the last of "*", "/" and "%" is a slash.
        if (value.matches(".*\\/[^*%]*")) return Get(value, "\\/(?=[^*/%]*$)", (n1, n2) -> {
            if (n1 instanceof Integer && n2 instanceof Integer)
                return n1.intValue() / n2.intValue();
            else return n1.floatValue() / n2.floatValue();
        });
        // "%" is split only when it is the last of the three operators; "7%4" with two Integers
        // gives 3.
        if (value.matches(".*%[^*/]*")) return Get(value, "%(?=[^*/%]*$)", (n1, n2) -> {
            if (n1 instanceof Integer && n2 instanceof Integer)
                return n1.intValue() % n2.intValue();
            else return n1.floatValue() % n2.floatValue();
        });

        // Only text with no operator left gets here, such as "x" or "3.5".
        return getVar.function(value);
    }

    /**
     * Functions are replaced before plain parentheses so their opening bracket is not taken as a
     * group. Each inner expression is evaluated by Get and spliced back as text, so "abs(-2)*3"
     * becomes "2.0*3" and then the float 6.0. The trig functions work in radians.
     */
    public String ShortValue(String value) {
        value = StringHelper.replaceSegments(value, "sin(", ")", s -> {
            s = s.replace("sin(", "").replace(")", "");
            return "" + MathUtils.sin(Get(s).floatValue());
        });
        value = StringHelper.replaceSegments(value, "cos(", ")", s -> {
            s = s.replace("cos(", "").replace(")", "");
            return "" + MathUtils.cos(Get(s).floatValue());
        });
        value = StringHelper.replaceSegments(value, "tan(", ")", s -> {
            s = s.replace("tan(", "").replace(")", "");
            return "" + MathUtils.tan(Get(s).floatValue());
        });
        value = StringHelper.replaceSegments(value, "abs(", ")", s -> {
            return "" + Math.abs(Get(s.replace("abs(", "").replace(")", "")).floatValue());
        });

        value = StringHelper.replaceSegments(value, "[", "]", s -> {
            return "" + GetRandom(s);
        });
        value = StringHelper.replaceSegments(value, "min(", ")", s -> {
            return "" + PairNumber(s.replace("min(", "").replace(")", ""), (n1, n2) -> {
                // When both numbers are equal, n2 is returned.
                return n1.floatValue() < (n2.floatValue()) ? n1 : n2;
            });
        });
        value = StringHelper.replaceSegments(value, "max(", ")", s -> {
            return "" + PairNumber(s.replace("max(", "").replace(")", ""), (n1, n2) -> {
                return n1.floatValue() > (n2.floatValue()) ? n1 : n2;
            });
        });
        value = StringHelper.replaceSegments(value, "(", ")", s -> {
            return "" + Get(s.replace("(", "").replace(")", ""));
        });

        return value;
    }
}
