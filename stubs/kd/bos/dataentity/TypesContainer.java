// Stand-in of the platform's type registry: a class by its name; a name that loads no class throws.
package kd.bos.dataentity;

public class TypesContainer {
    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new IllegalArgumentException("class " + className + " is not found", e);
        }
    }

    /** A new instance of the class with this name. */
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        return (T) createInstance(getOrRegister(className));
    }

    /** A new instance of the class, through its no-argument constructor. */
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(Class<?> type) {
        try {
            return (T) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + type.getName(), e);
        }
    }
}
