// Stand-in of the platform's function interface.
package kd.bos.dataentity;

public interface IFunction<T, R> {
    R apply(T t);
}
