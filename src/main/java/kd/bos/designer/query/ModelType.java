/*
 * Enumerates two model kinds, Form and List, each carrying a fixed integer code that getValue
 * returns.
 */
package kd.bos.designer.query;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic()
@ScriptDeprecated
public enum ModelType {
    Form(0),
    List(1);

    private int intValue;

    private ModelType(int value) {this.intValue = value;}

    public int getValue() {return intValue;}
}
