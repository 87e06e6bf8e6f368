package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Stand-in for the device's GPU, which can't be had here: a GL10, with the framebuffer extension
 * that the renderer casts to, that takes every call and otherwise does nothing. glGen* calls hand
 * out names as a driver does (1, 2, 3 ... for each kind); calls keeps each call, its name and
 * arguments, so that a run or a test can read what was drawn.
 */
public class GLStandIn implements InvocationHandler {
	public final GL10 gl;
	public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	private final Map<String, Integer> lastNames = new HashMap<String, Integer>();

	public GLStandIn() {
		gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11ExtensionPack.class }, this);
	}

	public synchronized Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class) {
			return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? hashCode() : "GLStandIn";
		}
		if (name.startsWith("glGen") && args.length == 3 && args[1] instanceof int[]) {
			int[] names = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) {
				int next = lastNames.getOrDefault(name, 0) + 1;
				lastNames.put(name, next);
				names[(Integer) args[2] + i] = next;
			}
		}
		calls.add(new Call(name, args == null ? new Object[0] : args));
		Class<?> type = method.getReturnType();
		if (type == int.class) {
			return 0;
		}
		return type == boolean.class ? Boolean.FALSE : null;
	}

	public static class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		// the name and arguments, as "glViewport [0, 0, 320, 470]"
		public String toString() {
			return name + " " + Arrays.deepToString(args);
		}
	}
}
