package util.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

/**
 * Represents a generic type {@code T}. Java doesn't yet provide a way to
 * represent generic types, so this class does. Forces clients to create a
 * subclass of this class which enables retrieval the type information even at
 * runtime.
 *
 * <p>
 * For example, to create a type literal for {@code List<String>}, you can
 * create an empty anonymous inner class:
 *
 * <p>
 * {@code TypeToken<List<String>> list = new TypeToken<List<String>>() {};}
 */
public class TypeToken<T> {

	final Type type;

	final Class<? super T> rawType;

	final int hash;

	/**
	 * Constructs a new type literal. Derives represented class from type
	 * parameter.
	 *
	 * <p>
	 * Clients create an empty anonymous subclass. Doing so embeds the type
	 * parameter in the anonymous class's type hierarchy so we can reconstitute
	 * it at runtime despite erasure.
	 */
	@SuppressWarnings("unchecked")
	protected TypeToken() {
		// The type is read from getClass(), so this constructor only works through a subclass that
		// names a type argument, such as an anonymous class.
		this.type = resolveSuperType(getClass());
		this.rawType = (Class<? super T>) $Gson$Types.getRawType(type);
		// The hash is computed once from the canonical type, because the fields never change after
		// construction.
		this.hash = type.hashCode();
	}

	static Type resolveSuperType(Class<?> subclass) {
		Type superclass = subclass.getGenericSuperclass();
		// A subclass declared without a type argument has a plain Class as its generic superclass,
		// which holds nothing to read.
		if (superclass instanceof Class) {
			throw new RuntimeException("Missing type parameter.");
		}

		ParameterizedType parameterized = (ParameterizedType) superclass;

		// TypeToken has exactly one type parameter, so the first actual argument is the
		// represented type.
		return $Gson$Types.canonicalize(parameterized
				.getActualTypeArguments()[0]);
	}

	@Override
	public final boolean equals(Object o) {
		return o instanceof TypeToken<?>
				&& $Gson$Types.equals(type,
						((TypeToken<?>) o).type);
	}

	/**
	 * Constructs a new type literal from the given type.
	 *
	 * <p>
	 * This constructor is for internal use.
	 */
	TypeToken(Type type) {
		// Validated and then canonicalized, so both constructors store the same form that equals,
		// hashCode and toString work on.
		this.type = $Gson$Types.canonicalize($Gson$Preconditions
				.checkNotNull(type));
		this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
		this.hash = this.type.hashCode();
	}

	/**
	 * Gets type literal from specified {@code Class} instance.
	 */
	public static <T> TypeToken<T> of(Class<T> type) {
		return new TypeToken<T>(type);
	}

	/**
	 * Gets type literal from specified {@link Type} instance. Use this factory
	 * if only an instance of {@code Type} is available. If the type is known at
	 * compile time, use the type literal syntax instead, as in:
	 *
	 * <pre>
	 * {
	 * 	&#64;code
	 * 	TypeToken<List<String>> list = new TypeToken<List<String>>() {
	 * 	};
	 * }
	 * </pre>
	 */
	public static TypeToken<?> ofType(Type type) {
		// The static type is lost for a runtime Type, so the result is typed as a wildcard.
		return new TypeToken<Object>(
				type);
	}

	/**
	 * Gets represented class.
	 */
	public final Class<? super T> getRawType() {
		return rawType;
	}

	/**
	 * Gets underlying {@code Type} instance.
	 */
	public final Type getType() {
		return type;
	}

	/**
	 * Gets hash code.
	 */
	@Override
	public final int hashCode() {
		return this.hash;
	}

	/**
	 * Gets string representation of this type: {@code java.util.Map<java.lang.String, java.lang.Integer>}.
	 */
	@Override
	public final String toString() {
		return $Gson$Types.typeToString(type);
	}
}
