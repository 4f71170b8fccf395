/*
 * Abstract NetworkDevice subtype that declares no members of its own.
 */
package de.meldalor.rcoidpro;

abstract class Esp extends NetworkDevice{


}
