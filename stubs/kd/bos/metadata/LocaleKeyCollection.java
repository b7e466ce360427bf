// Stand-in of the platform's collection of a metadata's texts by resource id.
package kd.bos.metadata;

import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.LocaleValue;

public class LocaleKeyCollection extends LinkedHashMap<String, LocaleValue<?>> {
    private static final long serialVersionUID = 1L;
}
