// Stand-in of the platform's serialization binder: which types a serializer knows.
package kd.bos.dataentity.serialization;

public abstract class DcBinder {
}
