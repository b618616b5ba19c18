/*
 * Declares an empty final class that holds no fields or methods.
 */
package ph.pririvia.grade1pace;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
}
