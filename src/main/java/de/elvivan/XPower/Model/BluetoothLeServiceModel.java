/*
 * Declares an empty class that has no members or behaviour.
 */
package de.elvivan.XPower.Model;

public class BluetoothLeServiceModel {
}
