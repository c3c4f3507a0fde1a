package de.elvivan.XPower.fit;

import com.garmin.fit.Field;
import com.garmin.fit.Profile;

// Gives this package access to the constructors of com.garmin.fit.Field.
class SRMField extends Field {
    /**
     * This makes a copy of an existing field, so the package can rebuild fields without depending
     * on the Field constructor's access level.
     */
    public SRMField(Field field) {
        super(field);
    }

    SRMField(String name, int fieldDefNum, int type, int scale, int offset, String units, boolean isAccumulated) {
        // The base type is always FIT_BASE_TYPE, so these fields carry no profile type of their
        // own.
        super(name, fieldDefNum, type, scale, offset, units, isAccumulated, Profile.Type.FIT_BASE_TYPE);
    }
}
