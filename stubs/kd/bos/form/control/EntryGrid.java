// Stand-in of the platform's entry grid, showing the rows of the entry with the same key.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
}
