// Stand-in of the platform's ORM property annotation: the column alias and SQL type of a getter.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SimplePropertyAttribute {
    String name() default "";

    String alias() default "";

    int dbType() default java.sql.Types.VARCHAR;

    boolean isPrimaryKey() default false;

    boolean isDbIgnore() default false;
}
