/*
 * Declares an empty class with no fields or methods.
 */
package info.torlalin.ndr.model;

public class testmodel {
}
