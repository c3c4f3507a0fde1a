/*
 * Carries one service notification: the value, the kind of data, and one of the four operation
 * codes below that DeviceItem.update branches on.
 */
package de.elvivan.XPower.Model;

public class ObservableValue {
    public final static byte OP_WRITE = 1;
    public final static byte OP_READ = 2;
    public final static byte OP_WRITE_ERROR = 3;
    public final static byte OP_READ_ERROR = 4;

    public final Object value;
    public final byte operation;
    public final DeviceData type;
    ObservableValue(Object value, byte operation, DeviceData type) {
        this.value = value;
        this.operation = operation;
        this.type = type;
    }
}
