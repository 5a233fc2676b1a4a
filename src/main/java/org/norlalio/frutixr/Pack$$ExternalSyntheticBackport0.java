/*
 * Declares an empty public final class that has no fields or methods.
 */
package org.norlalio.frutixr;

public final class Pack$$ExternalSyntheticBackport0 {
}
