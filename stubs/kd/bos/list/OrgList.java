// Stand-in of the platform's mobile organization list control.
package kd.bos.list;

public class OrgList extends MobileList {
}
