// Stand-in of the platform's custom (system) parameter query.
package kd.bos.entity.param;

public class CustomParam {
}
