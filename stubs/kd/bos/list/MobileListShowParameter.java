// Stand-in of the platform's mobile list show parameter.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
