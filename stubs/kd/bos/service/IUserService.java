// Stand-in of the platform's user service of a view.
package kd.bos.service;

public interface IUserService {
}
