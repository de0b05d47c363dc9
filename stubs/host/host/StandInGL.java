/*
 * Each create() builds its own state object behind a dynamic proxy, so two contexts never share
 * names or flags. Any method not handled below returns 0, false or null, chosen by its return
 * type.
 */
package host;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * A stand-in for the device's OpenGL ES 1.1 driver (GL10, GL11, GL11ExtensionPack) in the
 * Robolectric host, which has none. It draws nothing; it hands out texture, framebuffer and
 * renderbuffer names, keeps the enabled capabilities and the viewport for the glGet calls, reports
 * framebuffers complete and names itself in glGetString. Every other call is accepted and ignored.
 */
public final class StandInGL {
    private final Set<Integer> enabled = new HashSet<>();
    private final int[] viewport = new int[4];
    private int lastName;

    public static GL10 create() {
        StandInGL state = new StandInGL();
        return (GL10) Proxy.newProxyInstance(StandInGL.class.getClassLoader(),
                new Class<?>[] {GL11.class, GL11ExtensionPack.class},
                (proxy, method, args) -> state.call(method.getName(), args, method.getReturnType()));
    }

    private Object call(String name, Object[] args, Class<?> returns) {
        switch (name) {
            case "glGenTextures":
            case "glGenFramebuffersOES":
            case "glGenRenderbuffersOES":
                for (int i = 0; i < (Integer) args[0]; i++)
                    ((int[]) args[1])[(Integer) args[2] + i] = ++lastName;
                return null;
            case "glEnable":
                enabled.add((Integer) args[0]);
                return null;
            case "glDisable":
                enabled.remove(args[0]);
                return null;
            case "glIsEnabled":
                return enabled.contains(args[0]);
            case "glGetBooleanv":
                ((boolean[]) args[1])[(Integer) args[2]] = enabled.contains(args[0]);
                return null;
            case "glViewport":
                for (int i = 0; i < 4; i++)
                    viewport[i] = (Integer) args[i];
                return null;
            case "glGetIntegerv":
                if ((Integer) args[0] == GL11.GL_VIEWPORT)
                    System.arraycopy(viewport, 0, (int[]) args[1], (Integer) args[2], 4);
                return null;
            // A real driver reports an incomplete status when attachments are missing or do not
            // match. This stub reports complete for every framebuffer, bound or not.
            case "glCheckFramebufferStatusOES":
                return GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES;
            case "glGetString":
                switch ((Integer) args[0]) {
                    case GL10.GL_VENDOR: return "Robolectric host";
                    case GL10.GL_RENDERER: return "GL stand-in (draws nothing)";
                    case GL10.GL_VERSION: return "OpenGL ES-CM 1.1";
                    default: return "GL_OES_framebuffer_object";
                }
            case "toString":
                return "StandInGL";
            case "hashCode":
                return System.identityHashCode(this);
            case "equals":
                return false;
        }
        if (returns == int.class) return 0;
        if (returns == boolean.class) return false;
        return null;
    }
}
