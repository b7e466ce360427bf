// Stand-in of the platform's mobile person list control.
package kd.bos.list;

public class UserList extends MobileList {
}
