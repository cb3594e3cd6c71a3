// Stand-in for the app's type helpers: the null check Gson makes on a type.
package types;

import com.google.gson.internal.$Gson$Preconditions;

import java.lang.reflect.Type;

public class TypeWrapper {
    public static Type validate(Type type) {
        return $Gson$Preconditions.checkNotNull(type);
    }
}
