/*
 * Declares an empty final class with no members.
 */
package app.drawing;

public final class ReservedHolder {
}
