/*
 * Exposes the class loader that loaded this class through a single static, non-instantiable
 * helper.
 */
package galravio.calendar.util;

public final class ClassLoaderUtil {
    private ClassLoaderUtil() {
    }

    public static ClassLoader getCurrentPluginClassLoader() {
        return ClassLoaderUtil.class.getClassLoader();
    }
}
