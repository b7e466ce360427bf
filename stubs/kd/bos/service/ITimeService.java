// Stand-in of the platform's time service of a view.
package kd.bos.service;

public interface ITimeService {
}
