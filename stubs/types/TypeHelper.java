// Stand-in for the app's type helpers: hands on to Gson's.
package types;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

public class TypeHelper {
    public static Class<?> getRawType(Type type) {
        return $Gson$Types.getRawType(type);
    }

    public static Type canonicalize(Type type) {
        return $Gson$Types.canonicalize(type);
    }

    public static boolean typesEqual(Type a, Type b) {
        return $Gson$Types.equals(a, b);
    }

    public static String typeToString(Type type) {
        return $Gson$Types.typeToString(type);
    }
}
