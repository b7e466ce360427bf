// Stand-in of the platform's date column of a list.
package kd.bos.metadata.list;

public class DateListColumnAp extends ListColumnAp {
}
