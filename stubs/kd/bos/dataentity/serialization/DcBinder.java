// Stand-in of the platform's serialization binder: which types a serializer knows.
package kd.bos.dataentity.serialization;

public abstract class DcBinder {
    /** The bean class a map without _Type_ becomes; none by default. */
    public Class<?> getDefaultClass() {
        return null;
    }
}
