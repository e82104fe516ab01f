/*
 * Stand-in for the GPU's GL10. Under Robolectric GLSurfaceView's GL thread never gets a surface,
 * so the start and the tests hand this to ViewRenderer's onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame. Every call does nothing, but glGenTextures hands out distinct names and
 * glGetString answers an empty string.
 */
package selmeno.apps.comics;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class GLStandIn {
	public static GL10 create() {
		final int[] lastName = {0};
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				// Names count up from 1 across all calls on this proxy and are written from the
				// given offset onward; a real GL driver picks its own unused names.
				if (method.getName().equals("glGenTextures") && args.length == 3) {
					int[] names = (int[]) args[1];
					for (int i = 0; i < (Integer) args[0]; i++)
						names[(Integer) args[2] + i] = ++lastName[0];
				}
				if (method.getReturnType() == String.class) return "";
				if (method.getReturnType() == int.class) return 0;
				return null;
			}
		});
	}
}
