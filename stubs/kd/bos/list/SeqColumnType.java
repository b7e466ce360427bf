// Stand-in of the platform's sequence column types.
package kd.bos.list;

public enum SeqColumnType {
    NotSeq, EntitySeq, BillSeq
}
