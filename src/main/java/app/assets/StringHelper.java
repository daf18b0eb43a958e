/*
 * Holds static helpers for strings, iteration and polygon geometry. The string helpers locate
 * delimited segments with substringBetween and then replace, protect or extract them;
 * protectSegments and replaceSegments loop until no segment is left. The iteration helpers feed
 * indices or elements to AppUtils callbacks. forEachTriangle flattens polygon points, triangulates
 * them with libGDX's ear clipper and hands back each triangle that has area.
 */
package app.assets;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;

import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.GeometryUtils;

import i2.PixelPos;

public class StringHelper
{
    public static String substringBetween(String content, String startStr, String endStr)
    {
        // With equal delimiters, the first pair is taken; with different ones, the last start and
        // the first end after it, which gives the innermost segment. Example: "a(b(c)d)" with "("
        // and ")" returns "(c)", delimiters included.
        int startIndex = startStr.equals(endStr) ? content.indexOf(startStr) : content.lastIndexOf(startStr);
        int endIndex = content.indexOf(endStr, startIndex + 1);

        // Null when either delimiter is missing; the looping callers stop on this.
        if (startIndex == -1 || endIndex == -1)
        {
            return null;
        }
        return content.substring(startIndex, endIndex + endStr.length());
    }

    // replaces every segment with a "\0" + index placeholder and stores the original in subs
    public static String protectSegments(String content, String start, String end, ObjectMap<String, String> subs)
    {
        String result = content;
        String segment;

        while (true)
        {
            segment = substringBetween(result, start, end);
            if (segment == null) break;

            // Placeholders are "\0" plus the map's size, e.g. "\00" then "\01", so they are unique
            // within one map and contain no quote characters for a later pass to find.
            String index = "\0"+subs.size;
            subs.put(index, segment);
            // replace swaps every identical copy of the segment, so repeated segments share one
            // placeholder.
            result = result.replace(segment, index);
        }
        return result;
    }

    // replaces each segment, innermost first, with what compute returns for it; the segment passed
    // to compute keeps both delimiters, as substringBetween returns it
    public static String replaceSegments(String content, String start, String end, AppUtils.Function<String, String> compute)
    {
        String result = content;
        String segment;

        while (true)
        {
            segment = substringBetween(result, start, end);
            if (segment == null) break;

            // Only the first occurrence of the segment is replaced in each pass.
            int index = result.indexOf(segment);
            result = result.substring(0, index) + compute.function(segment) + result.substring(index + segment.length());
        }
        return result;
    }

    public static String extractBetween(String content, String start, String end)
    {
        String segment = substringBetween(content, start, end);

        // Every copy of both delimiters is removed, not just the outer pair; "x[a]y" with "[" and
        // "]" gives "a".
        return segment == null ? null : segment.replace(start, "").replace(end, "");
    }

    public static double roundTo(float value, int places)
    {
        int v = (int) Math.pow(10, places);

        // Truncates toward zero rather than rounding: roundTo(1.239f, 2) multiplies by 100 to get
        // 123.9, cuts it to 123 and returns 1.23.
        return ((int) (value * v) * 1d) / v;
    }

    // runs from begin to end, both inclusive, counting up or down
    public static void forRange(int begin, int end, AppUtils.Consumer<Integer> init)
    {
        int dif = end - begin;

        // The step is 1 upward and -1 otherwise; when begin equals end the loop is skipped and the
        // callback runs once. forRange(3, 1) yields 3, 2, 1.
        dif = dif > 0 ? 1 : -1;

        while (begin != end)
        {
            init.accept(begin);
            begin += dif;
        }

        init.accept(begin);
    }

    public static void forEachNode(JsonValue root, AppUtils.Consumer<JsonValue> callback)
    {
        for(JsonValue entry : root)
        {
            callback.accept(entry);
        }
    }

    public static <T> void forEachItem(Iterable<T> iter, AppUtils.Consumer<T> callback)
    {
        for(T entry : iter)
        {
            callback.accept(entry);
        }
    }

    public static void forEachIndex(Array list, AppUtils.Consumer<Integer> callback)
    {
        for(int i = 0; i < list.size; i++)
        {
            callback.accept(i);
        }
    }

    public static void forEachTriangle(Array<PixelPos> points, AppUtils.Consumer<PixelPos[]> callback)
    {
        // The triangulator returns point indices, three per triangle, so they index points
        // directly rather than the flattened array.
        short[] triangles = triangulate(flattenPoints(points));

        for (int i = 0; i < triangles.length; i += 3)
        {
            PixelPos[] triangle = new PixelPos[]
                    {
                            points.get(triangles[i]),
                            points.get(triangles[i + 1]),
                            points.get(triangles[i + 2])
                    };

            // Skips triangles with no area, such as those made of three collinear points.
            if(GeometryUtils.triangleArea(triangle[0].x, triangle[0].y, triangle[1].x, triangle[1].y, triangle[2].x, triangle[2].y) > 0)
            {
                callback.accept(triangle);
            }
        }
    }

    public static float[] flattenPoints(Array<PixelPos> points)
    {
        // Two floats per point, laid out as x0, y0, x1, y1 and so on.
        float[] flatPositions = new float[points.size * 2];

        forEachIndex(points, (i) ->
        {
            flatPositions[i * 2] = points.get(i).x;
            flatPositions[i * 2 + 1] = points.get(i).y;
        });

        return flatPositions;
    }

    public static short[] triangulate(float[] vertices)
    {
        return new EarClippingTriangulator().computeTriangles(vertices).toArray();
    }

    public static int parseDigits(String source)
    {
        source = source.replaceAll("[^0-9]", "");
        // Keeps only digits, so "v12b3" gives 123; a string with no digits gives -1, and too many
        // digits make parseInt throw NumberFormatException.
        return Integer.parseInt(source.equals("") ? "-1" : source);
    }

    public static void repeat(int times, AppUtils.Action action)
    {
        // A count of zero or less runs nothing.
        if(times <= 0) return;

        for(int i = 0; i < times; i++)
        {
            action.Run();
        }
    }
}
