// Stand-in of the platform's parameter of the filter columns of entity metadata.
package kd.bos.metadata.dao;

public class GetFilterColumnsParameter {
}
