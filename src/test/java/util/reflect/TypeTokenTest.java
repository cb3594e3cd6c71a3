/*
 * Checks that an anonymous TypeToken subclass keeps its full generic argument: its raw class, its
 * printed name, and equality and hash that match a token rebuilt from its Type.
 */
package util.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TypeTokenTest {
	@Test
	public void genericTypeIsKeptPastErasure() {
		TypeToken<Map<String, List<Integer>>> token = new TypeToken<Map<String, List<Integer>>>() {};
		assertEquals(Map.class, token.getRawType());
		assertEquals("java.util.Map<java.lang.String, java.util.List<java.lang.Integer>>", token.toString());
		assertEquals(token, TypeToken.ofType(token.getType()));
		assertEquals(token.hashCode(), TypeToken.ofType(token.getType()).hashCode());
		assertNotEquals(token, new TypeToken<Map<String, List<Long>>>() {});
		// A raw subclass gives no type argument to capture, so building one is expected to throw.
		assertThrows(RuntimeException.class, () -> new TypeToken() {});
	}
}
