/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package aladin888.dessin;

abstract public class PlaceholderTypeW {
}
