/*
 * Builds and reads a custom FIT message of pedal torque data on top of the FIT SDK's Mesg. Every
 * setter follows one pattern. It looks up the field by its definition number from MesgField. If
 * the field is absent, it creates it through SRMField with that number, its base type, scale 1 and
 * offset 0, then adds it; otherwise it overwrites the value. The getters read by the same
 * definition numbers, so MesgField is the one place where numbers and base types are kept.
 */
package de.elvivan.XPower.fit;

import com.garmin.fit.DateTime;
import com.garmin.fit.Field;
import com.garmin.fit.Fit;
import com.garmin.fit.Mesg;

/**
 * SRMMesg message for saving pedal torque offset specific entries to .fit file.
 * Torque is stored per pedal (right or left) or combined, see {@link Type}.
 */
public class TorqueMesg extends Mesg {
    /**
     * Stored as the ordinal, so 0 is combined, 1 is right_pedal and 2 is left_pedal; reordering or
     * inserting constants changes what stored values mean.
     */
    public enum Type {
        combined,
        right_pedal,
        left_pedal
    }

    /**
     * Each constant's name() becomes the field name, and its two values become the FIT definition
     * number and base type.
     */
    public enum MesgField {
        timestamp(Fit.FIELD_NUM_TIMESTAMP, Fit.BASE_TYPE_UINT32),
        rev_time(5, Fit.BASE_TYPE_UINT16),
        part_index(250, Fit.BASE_TYPE_UINT32),
        storage_interval(0, Fit.BASE_TYPE_BYTE),
        type(1, Fit.BASE_TYPE_BYTE),
        refTorque(2, Fit.BASE_TYPE_SINT32),
        torque(3, Fit.BASE_TYPE_SINT8),
        angle(4, Fit.BASE_TYPE_BYTE);

        private final int fieldDefNum;
        private final int fieldType;

        MesgField(int fieldDefNum, int fieldType) {
            this.fieldDefNum = fieldDefNum;
            this.fieldType = fieldType;
        }
    }


    public TorqueMesg() {
        // Starts with no fields under the name srm_torque_mesg and number SRM_TORQUE_MSG; fields
        // appear only as setters add them.
        super("srm_torque_mesg", SRMMesgNum.SRM_TORQUE_MSG);
    }

    public TorqueMesg(final Mesg mesg) {
        // Builds this typed message from a generic Mesg so the getters below can read its fields.
        super(mesg);
    }

    public DateTime getTimestamp() {
        // Reads element 0 of the main field, then converts the raw FIT count with the SDK's
        // timestampToDateTime.
        Long timestamp = getFieldLongValue(MesgField.timestamp.fieldDefNum, 0, Fit.SUBFIELD_INDEX_MAIN_FIELD);
        return timestampToDateTime(timestamp);
    }

    public void setTimestamp(DateTime timestamp) {
        MesgField mesgField = MesgField.timestamp;
        Field field = getField(mesgField.fieldDefNum);
        if (field == null) {
            field = new SRMField(mesgField.name(), mesgField.fieldDefNum, mesgField.fieldType, 1, 0, "", false);
            field.setValue(timestamp.getTimestamp());
            addField(field);
        } else
            field.setValue(timestamp.getTimestamp());
    }

    public void setTimestamp(long timestamp) {
        MesgField mesgField = MesgField.timestamp;
        Field field = getField(mesgField.fieldDefNum);
        if (field == null) {
            field = new SRMField(mesgField.name(), mesgField.fieldDefNum, mesgField.fieldType, 1, 0, "", false);
            field.setValue(timestamp);
            addField(field);
        } else
            field.setValue(timestamp);
    }

    /**
     * The field's base type is UINT16, which is why 0xFFFF is the largest value kept.
     */
    public void setRevTime(int revTime) {
        MesgField rev_time = MesgField.rev_time;
        Field field = getField(rev_time.fieldDefNum);
        if (field == null) {
            field = new SRMField(rev_time.name(), rev_time.fieldDefNum, rev_time.fieldType, 1, 0, "", false);
            // A value above 0xFFFF is replaced with 0, here and when the field already exists.
            field.setValue(revTime > 0xFFFF ? 0 : revTime);
            addField(field);
        } else
            field.setValue(revTime > 0xFFFF ? 0 : revTime);
    }

    public void setPartIndex(int partIndex) {
        MesgField part_index = MesgField.part_index;
        Field field = getField(part_index.fieldDefNum);
        if (field == null) {
            field = new SRMField(part_index.name(), part_index.fieldDefNum, part_index.fieldType, 1, 0, "", false);
            field.setValue(partIndex);
            addField(field);
        } else
            field.setValue(partIndex);
    }

    public int getPartIndex() {
        // The Integer is unboxed into an int, so part_index must have been set first.
        return getFieldIntegerValue(MesgField.part_index.fieldDefNum);
    }

    public void setRefTorque(int refTorque) {
        MesgField mesgField = MesgField.refTorque;
        Field field = getField(mesgField.fieldDefNum);
        if (field == null) {
            // The Nm units are given only when the field is created; for an existing field only
            // the value is replaced.
            field = new SRMField(mesgField.name(), mesgField.fieldDefNum, mesgField.fieldType, 1, 0, "Nm", false);
            field.setValue(refTorque);
            addField(field);
        } else
            field.setValue(refTorque);
    }

    /**
     * Writes one slot of the torque array field, so index 3 sets the fourth offset. A missing
     * field is first created and added empty, so both paths end in the same indexed setValue.
     */
    public void setTorqueOffset(int index, byte offset) {
        MesgField offset_message = MesgField.torque;
        Field field = getField(offset_message.fieldDefNum);
        if (field == null) {
            field = new SRMField(offset_message.name(), offset_message.fieldDefNum, offset_message.fieldType, 1, 0, "Nm", false);
            addField(field);
        }

        field.setValue(index, offset, Fit.SUBFIELD_INDEX_MAIN_FIELD);
    }

    public Byte[] getTorqueOffset() {
        return getFieldByteValues(MesgField.torque.fieldDefNum);
    }

    public Byte getTorqueOffset(int index) {
        return getFieldByteValue(MesgField.torque.fieldDefNum, index);
    }

    public void setType(Type type) {
        MesgField mesgField = MesgField.type;
        Field field = getField(mesgField.fieldDefNum);
        if (field == null) {
            field = new SRMField(mesgField.name(), mesgField.fieldDefNum, mesgField.fieldType, 1, 0, "", false);
            field.setValue(type.ordinal());
            addField(field);
        } else
            field.setValue(type.ordinal());
    }

    public Type getType() {
        Field field = getField(MesgField.type.fieldDefNum);
        // Maps the stored number back through Type.values(), so 1 gives right_pedal. The type
        // field must already have been set to 0, 1 or 2; otherwise the lookup or the array index
        // fails.
        return Type.values()[field.getIntegerValue()];
    }
}
